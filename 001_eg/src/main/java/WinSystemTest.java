/*
 * Takes one system snapshot per call: the process count from ps and the context-switch value from
 * vmstat. Both go into an eight-value measure list whose other six slots are -5.0. The EgUtilities
 * instance created in the constructor runs both commands, and main runs a single pass with an
 * empty table.
 */
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class WinSystemTest extends GenericTest
{
    public EgUtilities egutil = null;
    private static String psCmd = "ps -aef";
    private static String vmstatCmd = "vmstat 5 2";


    public WinSystemTest(String[] input)
    {
        super(input);
        setMeasureCount(8);

        egutil = EgUtilities.createInstance();

        //Set Dynamic Info Test To True.....
    	isDynamicInfoTest = true;

    }

    public void computeMeasures(Hashtable htab)
    {


    	ArrayList measure = new ArrayList();
    	double csval = -5.0;
		double psval = -5.0;

		ArrayList resultList = egutil.getExecOutputLines(psCmd);
        // The process count is the number of ps lines minus the header line; output that is
        // missing or too short gives 0.
        int processCount = 0;
        ArrayList psLines = (resultList != null && resultList.size() >= 2) ? (ArrayList)resultList.get(0) : null;
        if(psLines != null) {
			int count = psLines.size();
			if(count > 0)
				processCount = count-1;
		}

		psval = Double.parseDouble(Integer.toString(processCount));

		resultList = egutil.getExecOutputLines(vmstatCmd);

		// Stays 0.0 if the output is too short or no header matches.
		csval = 0.0;

		// The second output line is read as column headers and the fourth as values, and tokens
		// are paired by position.
		ArrayList currList = (resultList != null && resultList.size() >= 2) ? (ArrayList)resultList.get(0) : null;
		if(currList != null && currList.size() > 3) {

			String headerString = (String)currList.get(1);
			String currValStr = (String)currList.get(3);

			StringTokenizer headerTokens = new StringTokenizer(headerString);
			StringTokenizer valueTokens = new StringTokenizer(currValStr);


			while(headerTokens.hasMoreTokens() && valueTokens.hasMoreTokens()) {
				String header = headerTokens.nextToken();
				String val = valueTokens.nextToken();

				// Any header containing "cs" matches and the last match wins; a value that fails
				// to parse gives -5.0.
				if(header.indexOf("cs") >= 0) {
					csval = 0.0;
					try {
					csval = Double.parseDouble(val);
					}
					catch(Exception e) {
								csval = -5.0;
					}
				}

			}


		}


            // Slot one holds the process count and slot four the context-switch value.
            measure.add(new Double(psval));
            measure.add(new Double(-5.0));
            measure.add(new Double(-5.0));
            measure.add(new Double(csval));
            measure.add(new Double(-5.0));
            measure.add(new Double(-5.0));
            measure.add(new Double(-5.0));
	    measure.add(new Double(-5.0));

            addNewMeasure(measure);



    }



  public static void main(String[] args)
  {
      WinSystemTest test = new WinSystemTest(args);
      Hashtable hTab = new Hashtable();
      test.computeMeasures(hTab);

  }


}
