/*
 * Runs egtuxartimew through EgTux's executeProgram and reports one set of values built from its
 * lines in v_currVals. The second token of each line becomes a number, with -1 when it cannot be
 * parsed. When the program could not run, the fixed pair 0 and -1 is reported.
 */
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class TuxARTimeTest extends EgTux {

	private String s_cmd = "egtuxartimew";
    int i_measureCnt = 2;

	public TuxARTimeTest(String args[]) {
		super(args, "TuxARTimeTest");
        setMeasureCount(i_measureCnt);
	}

	public void computeMeasures(Hashtable h_environment) {              
        executeProgram(s_cmd, env);
		if (couldExec) {
			ArrayList ll = new ArrayList();
			for (int k = 0; k < v_currVals.size(); k++) {
				String s_str = (String) v_currVals.elementAt(k);
				// StringTokenizer treats ";;" as a set of delimiter characters, so "x;;12.5"
				// yields "x" and then "12.5".
				StringTokenizer stz = new StringTokenizer(s_str,";;");
				String s_pattern = stz.nextToken();	// val1
				s_str = stz.nextToken();	// measure value
				try {
					ll.add(new Double (s_str));
				} catch(Exception e) {
					e.printStackTrace();
					ll.add(new Double(-1));
				}
			}
			addNewMeasure(ll);
		} else {
			// could not execute the commands
			ArrayList ll = new ArrayList();
			// Two values are still reported, matching i_measureCnt, so the measure count stays
			// consistent when execution fails.
			ll.add(new Double(0));
            ll.add(new Double(-1));
			addNewMeasure(ll);
		}
	}
	public static void main(String args[]) {
		TuxARTimeTest ad = new TuxARTimeTest(args);
		ad.executeTest();
	}
}
