import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Generates measures and dynamic details required for the 
 * Hostd log file of vm agentless target
 */

public class VmHostdLogTest extends VmLogBase
{
	
	//hashtable to hold the measure name as the key and its matching log lines as value
	public Hashtable ddLines;
	//boolean to check whether information DD has to be shown or not
	boolean showInfoDD = false;

	public VmHostdLogTest(String[] theArgs)
	{
		super(theArgs);
		// Selects the hostd log for the base class to read new lines from.
		logFile = "hostd";
		needAgentlessDD = true;	//To indicate that it is an agentless test and to create connection object in EgTest class 
		String showInfoStr = getValueForParam("Show_information_DD");
		if (showInfoStr != null && (showInfoStr.equalsIgnoreCase("true") || showInfoStr.equalsIgnoreCase("yes")))
	                showInfoDD = true;
		ddLines = new Hashtable();
	}
	
	public void freeTest() 
	{
                ddLines = new Hashtable();
        }

	//used For testing
	public static void main(String[] args) 
	{
		VmHostdLogTest test = new VmHostdLogTest(args);
		while(true)
		{
  			// Loops forever, running the test about every 2048 ms.
  			test.computeMeasures(new Hashtable());
			try
			{
			Thread.sleep(1024 * 2);
			}catch(Exception e){}
  		}
	}

	//to compute the measures
	public void computeMeasures(Hashtable recogId)
	{
		Vector myNewLines = null;
		ArrayList measureVect;
		Hashtable myLines;
		
		// This must run first, because getNewLines returns what it collected.
		realComputeMeasures(recogId); //get the new lines in the hostd log file
		myNewLines = this.getNewLines();
		
		// With no new lines nothing is reported, and ddLines keeps its earlier content.
		if( myNewLines==null )
			return;
		
		//extract hostd log file lines as per the patterns and get all description and its number of lines in an hashtable
		myLines = myLines(myNewLines);
		String measureName = null;
		
		// Each desc entry gives one measure, the count of matching lines, and 0 when none match.
		for (int i = 0; i < desc.length; i++)
		{
			measureVect = new ArrayList();
			//get the description matching with the given pattern
			measureName = desc[i];
			//to get the corresponding lines for the measure
			ArrayList theLines = (ArrayList) myLines.get(measureName);
			if(theLines == null)
				theLines = new ArrayList();
			//add the new count as the measure for the detail
			measureVect.add(new Double(theLines.size()));
			addNewMeasure(measureName, measureVect);

			//lines are kept for details unless it is informations DD and showInfoDD is false
                        if(!measureName.equalsIgnoreCase("informations") || showInfoDD)
                                ddLines.put(measureName, theLines);

		}//end for(i)
	}

	//method to make hostd log details
	//returns a hash table with description as key and its corresponding lines of the log as value
	private Hashtable myLines(Vector newLines)
	{
		Hashtable myLines = new Hashtable();
		int lineCount = newLines.size();
		String patternStr = null, theNewLine = null, measureName = null;
		
		for (int i = 0; i < desc.length; i++)
		{
			//get the info for key
			measureName = desc[i];
			
			//get the pattern to be matched, from patterns array
			patternStr = patterns[i];
			ArrayList tmpLines = new ArrayList();

			//if no new line found then put the empty arraylist as values
			if(lineCount == 0)
				myLines.put(measureName, tmpLines);	
			else
			{
				for( int k=0; k<newLines.size(); k++ )
				{
					theNewLine = (String)newLines.get(k);
					// The pattern "all" takes every line.
					if ( patternStr.equals("all") )
						tmpLines.add(theNewLine);
					else if ( patternMatch(theNewLine, patternStr) )
						tmpLines.add(theNewLine);
				}
				myLines.put(measureName, tmpLines);
			}
		}//end for(int i = 0; i < desc.length; i++)
		return myLines;
	}
}
