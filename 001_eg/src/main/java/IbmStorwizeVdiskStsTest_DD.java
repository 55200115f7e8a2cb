/*
 * Feeds the detail lines stored by IbmStorwizeVdiskStsTest for one volume into the upload and
 * sends them. status_dd reads the test object's vDiskDDHashtable and looks it up by the volume id
 * taken from the object name. It adds each line through addLine, then calls uploadResults.
 */
import java.util.ArrayList;
import java.util.Hashtable;

public class IbmStorwizeVdiskStsTest_DD extends EgTest_DD{

	boolean uploadStatus = false;
	Hashtable vDiskDDHashtable = null;

	public IbmStorwizeVdiskStsTest_DD(String modelName){
		super(modelName);
	}

	public  void status_dd(String dateNow,
				String fromServer,
				String appName,
                                String mgName,
                                String cycleCount,
                                String group,
                                String mgObjectName,
                                String appVersion,
                                String behaviour,
                                String javaVersion,
				EgTest testobj
				) {

		try {
			// testobj must be an IbmStorwizeVdiskStsTest; any other type throws here, is caught,
			// and the upload below still runs.
			vDiskDDHashtable = ((IbmStorwizeVdiskStsTest)testobj).vDiskDDHashtable;
			String vDiskId = "";
			// The object name arrives as "+<vdisk id>". Without the prefix the id stays empty
			// and no lines are found.
			if( mgObjectName.startsWith("+") ){
			  vDiskId = mgObjectName.substring(1,mgObjectName.length());
			}

			ArrayList ddLines = (ArrayList)vDiskDDHashtable.get(vDiskId);
		
			// No stored lines for this id returns before uploading anything.
			if( ddLines == null || ddLines.size() < 1)  return;

			for( int i = 0; i < ddLines.size(); i++ ){
				addLine((String)ddLines.get(i));
			}  
		}catch(Exception e) {
			System.out.println("Exception in IbmStorwizeVdiskStsTest_DD.status_dd():"+e.toString());
			e.printStackTrace();
		}
		// Runs even when building the lines failed, so an upload goes out with whatever lines were
		// added.
		try{
			 uploadStatus = uploadResults(dateNow,
							 fromServer,
		                                         mgName,
		                                         cycleCount,
		                                         group,
		                                         mgObjectName,
		                                         appVersion,
		                                         behaviour,
		                                         javaVersion);
			 if(uploadStatus == true)  return;
		}catch(Exception e) {
			 logToErrorFile("Error","Exception while uploading IbmStorwizeVdiskStsTest_DD");
		}

	}
}
