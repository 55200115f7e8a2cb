import java.util.ArrayList;

/**
 * Generates the dynamic details required for the 
 * Hostd log file of vm agentless target
 */


public class VmHostdLogTest_DD extends EgTest_DD
{
	//to indicate whether the results were uploaded or not
        boolean uploadStatus = false;
	
	public VmHostdLogTest_DD(String eventLogFile)
	{
		super(eventLogFile);
	}
	
	public void No_of_lines_dd(String theEvLogFile,String eventLogFileSave, String theEgHome, String egLicense, String esmeLic, String lastRunTime,
                                   String key,String theMonitor, String noLines, String verbose, EgTest EgTest)
	{
		ArrayList arrayList;
		VmHostdLogTest theEgTest = (VmHostdLogTest) EgTest;

	//add the lines collected by the test as details
	try
	{
		//get the corresponding lines for the measure key from ddLines of the test
		String measureKey = key.substring(1);
		arrayList = (ArrayList)theEgTest.ddLines.get(measureKey);
		// When there are no lines the method returns before uploading, so nothing is sent.
		if (arrayList == null || arrayList.size() == 0)
			return;
		
		String oneLine;
		int tot = arrayList.size();
		//loop upto the no of arrayList elements to add it as details
		for(int i = 0; i < tot; i++)
		{
			oneLine = (String)arrayList.get(i);
			// Lines longer than 2000 characters are cut to their first 1999.
			if (oneLine.length() > 2000)
			{
				oneLine = oneLine.substring(0,1999);//substring upto 2000 size 
			}
			addLine(oneLine);
		}//end for
	}catch(Exception e)
	{
	}
	
	//upload the results after the details are added
        try
	{
		// The upload is still attempted when adding lines throws.
		uploadStatus  = uploadResults(theEvLogFile,eventLogFileSave, egLicense, esmeLic, lastRunTime, key,theMonitor, noLines, verbose);
		if(uploadStatus)
		{	
		}
	}catch(Exception e){
		e.printStackTrace();
		logToErrorFile("Error","Exception while uploading");}//end catch
	}//end No_of_lines_dd()	
}
