/*
 * Runs egtuxdomainw and lets loadMeasures fill v_measures. The lines form getNoOfInfos groups,
 * each one info line followed by i_measureCnt (8) value lines. Every group is reported under its
 * info name, and the name is used as read. Nothing is reported when couldExec is false.
 */
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class TuxDomainTest extends EgTux {

	private String s_cmd = "egtuxdomainw";
    int i_measureCnt = 8;

	public TuxDomainTest(String args[]) {
		super(args, "TuxDomainTest");
        setMeasureCount(i_measureCnt);
	}

	public void computeMeasures(Hashtable h_environment) {              
        executeProgram(s_cmd, env);
		if (couldExec) {
			loadMeasures();
			// load no of infos
            int i_infocnt = getNoOfInfos();
            // Each group takes 9 lines. Example: group k=2 starts at index 18, with values at 19
            // through 26.
            int i_pos = 0;
            sop("i_infocnt = " + i_infocnt);
	        for (int k = 0; k < i_infocnt; k ++) {
	            // first val1 will have infoname
	            String s_str = (String)v_measures.elementAt(i_pos);
		        StringTokenizer stz = new StringTokenizer(s_str,";;");
		        String s_pattern = stz.nextToken();
            	String s_info = stz.nextToken();
                sop("s_info = " + s_info);
                i_pos ++;
                ArrayList ll = new ArrayList();
                for (int l = 0; l < i_measureCnt; l ++) {
                    // now do the measures in sequence
                    s_str = (String)v_measures.elementAt(i_pos);
                    stz = new StringTokenizer(s_str,";;");
                    s_pattern = stz.nextToken();
                    s_str = stz.nextToken();
		            // default value
                    double d_value = -1;
                    try {
                        // A value that fails to parse stays -1, so each group still reports eight
                        // values.
                        d_value = Double.parseDouble(s_str);
	                } catch (NumberFormatException nfe) {
                        d_value = -1;
		            }
		            sop("d_value = " + d_value);
	                ll.add(new Double(d_value));
		            i_pos ++;
                }
                addNewMeasure(s_info, ll);
            }
		}
	}
	public static void main(String args[]) {
		TuxDomainTest ad = new TuxDomainTest(args);
		ad.executeTest();
	}
}
