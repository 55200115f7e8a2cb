/*
 * Runs /usr/sbin/vdf, with an optional sudo command in front, and turns each filesystem line into
 * capacity, used, free and percent-used values keyed by mount point. The constructor reads the
 * target host and the -useSudo and -sudocmd options. executeTest parses the first list returned by
 * getExecOutputLines, records each mount point's device in htDiskIdDetails, then scans the second
 * list for lines containing those device names and overwrites their values with -5. round formats
 * the percentage to four decimals.
 */
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class VmhDiskSpaceTest extends EgTest
{

		// Constants used for indexing into result sets
	public static int diskCapacityIndex  = 0;
	public static int diskUsedIndex      = 1;
	public static int diskFreeIndex      = 2;
	public static int diskPctUsedIndex   = 3;
	
	private static int availabilityIndex = 4;
	/**
	 * Maps mount point to the device name read from vdf; the second pass in executeTest relies on
	 * it.
	 */
	public Hashtable  htDiskIdDetails     = new Hashtable ();  
    boolean   useSudo = false;
    private String  sudoCmdStr = "sudo";

    
	public VmhDiskSpaceTest(String[] args)
	{
		super(args);
		
		// args[1], when present, names the target host; otherwise measurementHost is used.
		if ( args.length >= 2 )
        {
        	targetHost  = new  String ( args[1]);
        }
        else
        {
        	targetHost  = new  String ( measurementHost );
        }
		htDiskIdDetails = new  Hashtable ();
		for (int i=0; i < args.length; i++)
        {
            if ( args[i].equalsIgnoreCase("-useSudo") )
            {
            	// The option's value is the next argument; i++ consumes it so it is not read again
            	// as a flag. Only "yes" or "true", in any case, turn sudo on.
            	i++;
            	String value = null;
                if (i < args.length) 
                {
                	value = args[i];
                	if (value != null && (value.equalsIgnoreCase ("yes") || value.equalsIgnoreCase ("true")))
                	{
                		useSudo = true;
                	}
                }
            }
            else
            	if ( args[i].equalsIgnoreCase("-sudocmd") )
                {
                	i++;
                	String value = null;
                    if (i < args.length) 
                    {
                    	value = args[i];
                    	// An empty value or "none" keeps the default "sudo".
                    	if (value != null && value.length () > 0 && !value.equalsIgnoreCase ("none"))
                    	{
                    		sudoCmdStr = value;
                    	}
                    }
                }
        }
	}

	public boolean executeTest()
	{
		String command = null;
		if (!useSudo)
			command = "/usr/sbin/vdf";
		else
			command = sudoCmdStr+" /usr/sbin/vdf";

		initTest ();
		// Rebuilt on every run so mount points from an earlier run are not matched against the
		// device list again.
		htDiskIdDetails = new  Hashtable ();
		
		ArrayList outputs = new ArrayList();
		ArrayList rdmDevices = new ArrayList ();
		outputs = EgUtilities.createInstance().getExecOutputLines(command);

		// Fewer than two lists means the device list is missing too; result sets are still updated
		// before returning false.
		if (outputs == null || outputs.size () < 2)
		{
			updateAllResultSets() ;
			errorMsg = new String ("VmhDiskSpaceTest could not be executed");
			return false;
		}
		

		ArrayList output = (ArrayList)outputs.get (0);
		rdmDevices = (ArrayList)outputs.get (1);

		
		if( output == null )
		{
			updateAllResultSets() ;
			errorMsg = new String ("VmhDiskSpaceTest could not be executed");
			return false;
		}
		
		for (int i = 0; i < output.size (); i++)
		{
			String line = "";
			long used = 0;
			String mountedOn = "";
			double pctUsedDouble = 0;
			String pctUsedString = "";
			long available = 0;
	        line = (String)output.get( i );
	        if (line.startsWith ("Filesystem"))
	        {
	        	continue;
	        }
	        	StringTokenizer st1 = new StringTokenizer(line);
	        	String diskId = "";
	        	
	        	// Six tokens mean device, size, used, available, percent and mount on one line.
	        	// Five tokens mean the device name wrapped onto the previous line, which is used
	        	// only when it holds a single token. Shorter lines are skipped.
	        	if (st1.countTokens () < 5)
	        		continue;
	        	else
        			if (st1.countTokens () == 6)
	        			diskId = st1.nextToken();
	        		else
	        			if (st1.countTokens () == 5)
				        	{
			        			// the disk id is on the previous line when the entry wraps
			        			String lastLine = (String)output.get (i-1);
			        			StringTokenizer st = new StringTokenizer(lastLine);
			        			if (st.countTokens ()== 1)
			        				diskId = lastLine;
			        				
			        		}
		        // Skips the size column; capacity is rebuilt later as used plus available.
		        st1.nextToken();
		        try
		        {
			        used = Long.parseLong (st1.nextToken().trim());
			        available = Long.parseLong (st1.nextToken().trim());
		        }
		        catch (Exception e)
		        {
		        	// A non-numeric used or available value drops the whole line.
		        	continue;
		        }
		        st1.nextToken();
		        mountedOn = st1.nextToken();
		        // CD-ROM and floppy mounts are not reported.
		        if (mountedOn.indexOf ("cdrom") >= 0 || mountedOn.indexOf ("/dev/fd") >= 0 || mountedOn.indexOf ("/mnt/floppy") >= 0 )
		        	continue;
		        // Prevents division by zero for an empty filesystem.
		        if (used+available == 0)
		        	continue;
		        // Example: used 300 and available 700 give 30.0; round turns it into "30.0000",
		        // which parses back to 30.0.
		        pctUsedDouble = (used * 100.0)/(used+available);
		        pctUsedString = round (pctUsedDouble, 4);
		        pctUsedDouble = Double.parseDouble (pctUsedString);
		        String key = siteName + siteAndInfoSeparator + infoFieldSeparator + mountedOn;
		        htDiskIdDetails.put (mountedOn, diskId);
				// Integer division, so 2047 becomes 1.
				addValueToResultSet(key, diskCapacityIndex, (used+available)/1024);
				addValueToResultSet(key, diskUsedIndex, used/1024); 
				addValueToResultSet(key, diskFreeIndex, available/1024);
				addValueToResultSet(key, diskPctUsedIndex, pctUsedDouble);
				if (numOutputFields > availabilityIndex)
				{
					addValueToResultSet(key, availabilityIndex, 100.0);
				}

		}
		
		// Any mount whose device name occurs inside a line of the second list gets -5 for all four
		// size values and 0 availability.
		if (rdmDevices != null && rdmDevices.size () > 0 && htDiskIdDetails != null && htDiskIdDetails.size () > 0)
		{
			Enumeration enuMountedOn = htDiskIdDetails.keys();
			while (enuMountedOn.hasMoreElements())
			{
				String mountedOn = (String)enuMountedOn.nextElement();
				String diskId = (String)htDiskIdDetails.get (mountedOn);
				if (diskId != null && diskId.length () > 0)
				{
					if (rdmDevices != null && rdmDevices.size () > 0)
					{
						int size  =  rdmDevices.size ();
						String  deviceProcLine  =  "";
						for (int i = 0; i < size; i++)
                    	{
							deviceProcLine = (String) rdmDevices.get (i);
	                        if ( deviceProcLine != null)
	                        {
	                        	if (deviceProcLine.indexOf (diskId) >= 0)
	                        	{
	                        		String key = siteName + siteAndInfoSeparator + infoFieldSeparator + mountedOn;
	                        		
	                    			double pctUsedDouble = 0;
	                    			addValueToResultSet(key, diskCapacityIndex, -5.0);
	                    			addValueToResultSet(key, diskUsedIndex, -5.0); 
	                    			addValueToResultSet(key, diskFreeIndex, -5.0);
	                    			addValueToResultSet(key, diskPctUsedIndex, -5.0 );
	                    			if (numOutputFields > availabilityIndex)
	                    				addValueToResultSet(key, availabilityIndex, pctUsedDouble);
	                    				
	                        	}
	                        }
                    	}
					}
				}
			}
		}
		// Passing true happens only after a full parse, unlike the failure paths above.
		updateAllResultSets(true);
		return  true;
	}

	public static void main(String args[]){
		VmhDiskSpaceTest test = new VmhDiskSpaceTest(args);
		
		// Three runs, one minute apart.
		for(int i= 0; i < 3 ; i++ ){
			boolean result = test.executeTest();
			System.out.println("Result :"+ result);
			try{
				Thread.sleep( 60 * 1000 ) ; 
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * For places of 0 or less, rounds half away from zero to an integer. Otherwise it adds half a
	 * unit in the last place, writes the integer part, then the fraction digits. Example: 12.34567
	 * at 4 places becomes 12.34572, which gives "12" then "3457", that is "12.3457".
	 */
	public String round(double value, int places) 
	{
        if (places <= 0) {
            return (int)(value + (value > 0 ? 0.5 : -0.5)) + "";
        }
        String result = "";
    	
        if (value < 0) {
            result += "-";
            value = -value;
        }
    	
        value = value + 0.5 * Math.pow(10.0, -places);
        if (value > 1) {
            int integerPart = (int)value;
            result += integerPart + "";
            value -= integerPart;
        } else result += "0";
    	
        if (value > 0.0) {
            // Adding 1 before scaling keeps leading zeros: 0.05005 at 4 places gives 10500, and
            // dropping the first digit leaves "0500".
            String valueString = (int)((value + 1) * Math.pow(10.0, places)) + "";
            result += "." + valueString.substring(1);	//take only the fractional part
        }
    	
        return result;
    }

}
