/*
 * Runs one command line on its own thread, which the constructor starts, and hands the first block
 * of output to the owning MultiHttpTest together with the URL and descriptor. A failed run is
 * appended to the test's errorMsg; after a successful run the thread removes itself from the
 * shared Vector. Both writes lock on the test object.
 */
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Vector;

/*
 *  EgMultiHttpThread is a helper thread created by the MultiHttpTest to execute one URL.
 *
 */
public class EgMultiHttpThread extends Thread
{
	public EgMultiHttpThread(MultiHttpTest test, String url, String descriptor, String execStr, Vector destList)
	{
		thisTest = test;
		execString = execStr;
		this.url = url;
		desc = descriptor;
		list = destList;
		// Starting here requires every field above to be assigned already; moving this line
		// earlier would let run() see nulls.
		this.start();
	}

	public void run()
	{
		ArrayList output=EgUtilities.createInstance().getExecOutputLines(execString);
		// The output list must hold at least two entries, the first being the command's output
		// lines; a null or shorter result counts as a failed run.
		if(output==null||output.size()<2) 
		{
			synchronized (thisTest) { thisTest.errorMsg+="Failed to run "+thisTest.getErrString(execString)+"\n"; }
		}	
		else
		{ 
			ArrayList results = (ArrayList) output.get(0);
	   		if ((results == null) || (results.size()<=0) )
	   		{
				synchronized (thisTest) { thisTest.errorMsg+="Failed to run "+thisTest.getErrString(execString)+"\n"; }
		   		return;
		   	}

		   	thisTest.processHttpResults(results,url,desc);
		
		   	synchronized (thisTest)
		    {
			   	int idx = list.indexOf(this);
			   	if (idx >= 0)
			    	list.remove(idx);
		    }
		}
	}

	MultiHttpTest thisTest;
	String execString;
	String url;
	String desc;
	Vector list;
}
