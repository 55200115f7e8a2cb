/*
 * Counts the processes that match each key and sums their CPU and memory percentages. getPsLines
 * captures the output of ps with pcpu, pmem and args columns. computeMeasures then reads
 * egtuxprocsw's output from v_currVals in pairs: a key line followed by a pattern line. For each
 * pair, the first ps line that contains the pattern adds one process and its pcpu and pmem to the
 * key's totals. The totals are kept as strings in three Hashtables. Each key is then reported with
 * count, CPU and memory.
 */
import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class TuxProcsTest extends EgTux {

	private String s_cmd = "egtuxprocsw";
    int i_measureCnt = 3;
	Vector v_pslines;
	Hashtable h_nops;
	Hashtable h_pcpu;
	Hashtable h_pmem;

	public TuxProcsTest(String args[]) {
		super(args, "TuxProcsTest");
        setMeasureCount(i_measureCnt);
		v_pslines = new Vector();
	}

	/**
	 * Clears the list before every run so old ps lines never carry over. If executeProgram returns
	 * null, the list stays empty and no key gets values.
	 */
	private void getPsLines() {
		v_pslines.removeAllElements();
		BufferedReader brs[] = executeProgram("ps -e -o pcpu,pmem,args");
		if (brs != null) {
			String s_line = "";
			try {
				while ((s_line = brs[1].readLine()) != null) {
					v_pslines.addElement(s_line);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void computeMeasures(Hashtable h_environment) {              
		getPsLines();
        executeProgram(s_cmd, env);
		if (couldExec) {
			h_nops = new Hashtable();
			h_pcpu = new Hashtable();
			h_pmem = new Hashtable();

			// Lines are consumed two at a time: index k holds the key and k+1 holds the pattern.
			for (int k = 0; k < v_currVals.size(); k += 2) {
				String s_str = (String) v_currVals.elementAt(k);
				StringTokenizer stz = new StringTokenizer(s_str,";;");
				String s_pattern = stz.nextToken();	// val1
				String s_key = stz.nextToken();

				s_str = (String) v_currVals.elementAt(k + 1);
				stz = new StringTokenizer(s_str,";;");
				s_pattern = stz.nextToken();	// val1
				s_pattern = stz.nextToken();	// pattern to be matched

				if (v_pslines.size() > 0) {

					for (int m = 0; m < v_pslines.size(); m ++) {
						s_str = (String) v_pslines.elementAt(m);
						// Plain substring match. The break below counts only the first matching
						// line per pair, so several pairs sharing a key accumulate into the same
						// totals.
						if (s_str.indexOf(s_pattern) != -1) {
							//Found a matching value; now tokenize the string
							stz = new StringTokenizer(s_str);
							String s_pcpu = "1";
							String s_pmem = "1";
							// The first two whitespace-separated fields follow the ps column order
							// pcpu, pmem.
							s_pcpu = stz.nextToken();
							s_pmem = stz.nextToken();

							// Example: two pairs with key "srv" matching lines "1.5 0.3 ..." and
							// "2.0 0.1 ..." give count 2.0, pcpu 3.5 and pmem 0.4.
							if (h_nops.containsKey(s_key)) {
								double d_nop = Double.parseDouble((String) h_nops.get(s_key));
								d_nop += 1;
								double d_pcpu = Double.parseDouble((String) h_pcpu.get(s_key));
								d_pcpu += Double.parseDouble(s_pcpu);
								double d_pmem = Double.parseDouble((String) h_pmem.get(s_key));
								d_pmem += Double.parseDouble(s_pmem);
								h_nops.put(s_key, d_nop + "");
								h_pcpu.put(s_key, d_pcpu + "");
								h_pmem.put(s_key, d_pmem + "");
							} else {
								h_nops.put(s_key, "1.0");
								h_pcpu.put(s_key, s_pcpu);
								h_pmem.put(s_key, s_pmem);
							}
							break;
						}
					} // for m
				} // parsing result exist
			}   // for k

			// Keys whose pattern matched no ps line never enter h_nops and are not reported.
			// Hashtable enumeration order is unspecified.
			Enumeration en = h_nops.keys();
			while (en.hasMoreElements()) {
				ArrayList ll = new ArrayList();

				String s_key = (String) en.nextElement();

				double d_nop = Double.parseDouble((String) h_nops.get(s_key));
				double d_pcpu = Double.parseDouble((String) h_pcpu.get(s_key));
				double d_pmem = Double.parseDouble((String) h_pmem.get(s_key));

				sop("s_key = " + s_key);
				sop("d_nop = " + d_nop);
				sop("d_pcpu = " + d_pcpu);
				sop("d_pmem = " + d_pmem);

				// nop
				ll.add(new Double(d_nop));
				// pcpu
				ll.add(new Double(d_pcpu));
				// pmem
				ll.add(new Double(d_pmem));

				addNewMeasure(s_key, ll);
			}



		}
	}
	public static void main(String args[]) {
		TuxProcsTest ad = new TuxProcsTest(args);
		ad.executeTest();
	}
}
