import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Builds DD lines from the lists held by an ScpAppJavaUploadTest and uploads them, using the
 * "_Total_DD" suffix.
 */
public class ScpAppJavaUploadTest_DD extends EgTest_DD {

    boolean uploadStatus = false;
    Hashtable ddHashtable=null;
    /**
     * Set from the runtime class, so log lines show the concrete class.
     */
    String className = this.getClass().getName();

    public ScpAppJavaUploadTest_DD(String ip) {
        super(ip);
        System.out.println("Called : "+className);
    }

    /**
     * Used by the _Total_DD call.
     * Looks up the DD list of the test object under the key (without its leading '+') followed by ddKey,
     * adds one line per entry with its fields joined by fieldSep ('-' for blank values) and then uploads the results.
     * When no DD list is found, it returns without uploading.
     *
     * @param - runId, suiteName, testName, buildName, host, user, key, status, message, details, test(this test object), ddKey(suffix of the DD hash key)
     */

    private void generic_dd(String runId, String suiteName, String testName, String buildName, String host, String user, String key, String status, String message, String details, EgTest test, String ddKey)
    {
        // Exceptions in this block are printed, and then execution continues to the upload step. A
        // failed cast or a non-list entry therefore still ends in an upload with the lines added
        // so far.
        try
        {
            // 1. Get the test object holding the DD hashtable
            ScpAppJavaUploadTest scpTest = (ScpAppJavaUploadTest) test;
            // If scpTest is null, the list stays empty and the early return below is taken.
            ArrayList list = new ArrayList<>();

            // 2. Strip the leading '+' from the key; stays empty when the key has no '+' or ends with '*'
            String descriptor = "";
            // For example, key "+mem" gives lookup key "mem_Total_DD". Keys without a leading '+',
            // or ending in '*', look up "_Total_DD" alone.
            if(key.startsWith("+") && !key.endsWith("*"))
            {
                descriptor = key.substring(1, key.length());
            }

            long DDCharSize = 0;

            System.out.println("doDD : "+key+" : trying to get the DD for key : "+descriptor);

            // 3. Get the DD list from the test object
            if(scpTest != null)
            {
                list = (ArrayList) scpTest.hshListDD.get(descriptor + ddKey);
            }

            // Returning here also skips the upload.
            if((list == null) || (list.size() < 1)){
                return;
            }
            else
            {
                Object field = null;
                StringBuffer line = null;

                // Each entry of the list becomes one DD line
                for(int i=0;i<list.size();i++){
                    line = new StringBuffer();
                    ArrayList fields = (ArrayList) list.get(i);
                    // Join the fields of the entry, writing '-' for blank values
                    for(int j = 0;j<fields.size();j++)
                    {

                        field = fields.get(j);

                        // A null element is blank as well, so it becomes '-'.
                        String value = (field == null) ? null : String.valueOf(field);

                        if(value == null || value.equals("") || value.trim().length() == 0){
                            value = "-";
                        }

                        // Separator between fields except after the last field of each line
                        if(j == (fields.size()-1))
                            line.append(value);
                        else
                            line.append(value).append(fieldSep);
                    }
                    System.out.println(className +" strInfo: "+descriptor+" fieldname: "+ddKey+" DD character size:"+DDCharSize+"  "+line.toString());
                    addLine(line.toString());  // Sending data to DD

                }
            }
        }
        catch(Exception e)
        {
            System.out.println("Exception in "+className+ddKey+":"+ e.toString());
            e.printStackTrace();
        }

        // 4. Upload the results
        try
        {
            uploadStatus = uploadResults( runId, suiteName, buildName, host, user,key,status,message,details);
            System.out.println(className + " uploadStatus: "+uploadStatus);
            if(uploadStatus)
            {
                return;
            }
            else
            {
                return;
            }
        }
        catch(Exception e)
        {
            // Upload exceptions stop here and are not passed to the caller.
            logToErrorFile("Error" , "Exception while uploading " + className );
            e.printStackTrace();
        }

    }

    public void updateStatus_dd(String runId, String suiteName, String tcName, String buildName, String ip, String user, String key, String status, String msg, String details, EgTest test)
	{
		String ddKey = "_Total_DD";
		generic_dd( runId, suiteName, tcName, buildName, ip, user, key, status, msg, details, test,ddKey);
        
	}
    
}
