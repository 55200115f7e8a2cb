/*
 * Formats one storage disk's details for upload. The instance name, with a leading "+" dropped, is
 * the key into the storageDiskDDHash of the UCSStoraLocDiskTest passed in. The first eight stored
 * fields are joined with fieldSep into one line via addLine. uploadResults then sends the results
 * under the given monitor and instance identifiers.
 */
import java.util.ArrayList;
import java.util.Hashtable;

public class UCSStoraLocDiskTest_DD extends EgTest_DD {
	
	boolean uploadStatus = false;

	public UCSStoraLocDiskTest_DD(String pathPrefix) {
		super(pathPrefix);
	}

	public void Operability_dd( String monName, String tab_Topic, String domain, String dipName, String targetType, String target, String instance, 
			String monId, String instanceId, String domainId, EgTest testObj )
	{
		try
		{
			UCSStoraLocDiskTest test = (UCSStoraLocDiskTest) testObj;
			String diskId = instance ;
			// Example: instance "+3" looks up key "3", and "3" is used as is.
			if(instance.startsWith("+")){
				diskId = instance.substring(1, instance.length());
			}
			Hashtable diskHash = test.storageDiskDDHash;
			
			// These early returns leave Operability_dd before the upload block, so nothing is
			// uploaded when no disk data exists.
			if( diskHash == null || diskHash.size() == 0) return ;
			
			ArrayList diskFields = (ArrayList) diskHash.get(diskId);
			
			if(diskFields == null || diskFields.size() < 8) return ;
			
			String slotId = (String) diskFields.get(0);
			String expansionModule = (String) diskFields.get(1);
			String physicalBlkSize = (String) diskFields.get(2);
			String diskState = (String) diskFields.get(3);
			String fsm = (String) diskFields.get(4);
			String numberOfBlk = (String) diskFields.get(5);
			String partialDiskState = (String) diskFields.get(6);
			String vendor = (String) diskFields.get(7);
			
			String line = slotId+fieldSep+expansionModule+fieldSep+physicalBlkSize+
						  fieldSep+diskState+fieldSep+fsm+fieldSep+numberOfBlk+fieldSep+
						  partialDiskState+fieldSep+vendor;
			
			addLine(line);
		}
		catch( Exception e ) { System.out.println( "[UCSStoraLocDiskTest_DD] Exception occured :" + e.getMessage() ); logToErrorFile( "Error", "Exception while uploading" );}
		// Runs even when the formatting block above threw, since that exception is only logged.
		try
		{
			uploadStatus = this.uploadResults( monName, tab_Topic, dipName, targetType, target, instance, monId, instanceId, domainId );
			if( uploadStatus  )
			{
				
			}
			else
			{
				
			}
		}
		catch( Exception e ) { e.printStackTrace(); logToErrorFile( "Error", "Exception while uploading" );}
	}
}
