/*
 * Gathers network traffic and error figures per interface on each call and reports a seven-value
 * measure list for each one. computeMeasures runs a statistics command for read, write and error
 * values. It first calls setInterfaceErrorData, which runs netstat and turns cumulative input and
 * output error counters into differences against the counts kept from the previous call. Those
 * results go into curr_ErrorsHash for merging. The previous-count tables carry state between calls
 * and are reset when the statistics command gives no output. Missing or unparsable values are
 * reported as -5.0.
 */
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class WinNetworkTrafficTest extends GenericTest
{
    private EgUtilities egutil = null;
    private static final String command = "/opt/egurkha/bin/nicstat -p 2 2";
    private static final String netErrCmd = "netstat -in -f inet";

    /**
     * A multiplier of 1/128, so a parsed value of 1280 becomes 10.0.
     */
    private final double kbToMps = 7.8125e-03;
    /**
     * Cumulative error counts from the previous call, keyed by interface name; getDiffMeasure
     * subtracts them from the current counts.
     */
    private Hashtable prev_inErrorsHash = new Hashtable();
    private Hashtable prev_outErrorsHash = new Hashtable();
    /**
     * Rebuilt on each setInterfaceErrorData call; maps an interface to [input error diff, output
     * error diff, raw collision count].
     */
    private Hashtable curr_ErrorsHash = new Hashtable();

    public WinNetworkTrafficTest(String[] args)
    {
        super(args);
        setMeasureCount(measureCount);
        isNewDynamicInfoTest = true;
    }

    public void computeMeasures(Hashtable hashTable)
    {
        try
        {
			if(meAgentless)
				return;//AgentLess

            if(egutil == null)
                egutil = EgUtilities.createInstance();

            ArrayList resultlist = egutil.getExecOutputLines(command);

            // The exec result needs at least two elements, the first being the output lines.
            // Otherwise the previous counts are dropped, so the next call has no baseline and
            // reports -5.0 diffs.
            if(resultlist == null || resultlist.size() < 2) {
				prev_inErrorsHash = new Hashtable();
				prev_outErrorsHash = new Hashtable();
				return;
			}

			ArrayList currList = (ArrayList)resultlist.get(0);
			if(currList == null || currList.size() == 0) {
				prev_inErrorsHash = new Hashtable();
				prev_outErrorsHash = new Hashtable();
				return;
			}


			// Refreshed before rows are read, so the lookups below see this call's error figures.
			setInterfaceErrorData();

			int size = currList.size();
			int firstRow = 0;

			// Only the second half of the output is parsed: with 10 lines, rows 5 to 9 are read.
			if(size > 0)
				firstRow = size/2;

			for(int j=firstRow; j < size; j++) {
				double rkb = -5.0;
				double wkb = -5.0;
				double coll_err = -5.0;
				double in_err = -5.0;
				double out_err = -5.0;
				double err = -5.0;

				String currRow = (String)currList.get(j);

				if(currRow == null || currRow.trim().length() == 0)
					continue;

				currRow = currRow.trim();

				// Rows are split on every colon, with empty fields kept. At least eight fields are
				// needed: field 1 is the interface name, 2 and 3 the read and write values, and 7
				// the error value.
				ArrayList currValues = myTokenizer(currRow,":");
				if(currValues == null || currValues.size() < 8)
					continue;

				String interfName = (String)currValues.get(1);
				if(interfName.startsWith("lo"))
					continue;
				String currRkb = (String)currValues.get(2);
				String currWkb = (String)currValues.get(3);
				String currErr = (String)currValues.get(7);

				double r_kb = getDoubleValue(currRkb);
				double w_kb = getDoubleValue(currWkb);
				double n_err = getDoubleValue(currErr);

				// Negative values, including the -5.0 parse-failure result, stay -5.0 instead of
				// being scaled.
				rkb = (r_kb < 0.0)? -5.0:(r_kb*kbToMps);
				wkb = (w_kb < 0.0)? -5.0:(w_kb*kbToMps);
				err = (n_err < 0.0)? -5.0:n_err;

				//SET DIFF MEASUREMENTS FROM CURR_ERRORS HASH....

				ArrayList ifaceList = (ArrayList)curr_ErrorsHash.get(interfName);
				// An interface that netstat did not list keeps -5.0 for collisions and for input
				// and output errors.
				if(ifaceList != null && ifaceList.size() >= 3) {
					in_err = ((Double)ifaceList.get(0)).doubleValue();
					out_err = ((Double)ifaceList.get(1)).doubleValue();
					coll_err = ((Double)ifaceList.get(2)).doubleValue();
				}

				// Order: read rate, write rate, a constant -5.0 slot, errors, collisions, input
				// error diff, output error diff.
				ArrayList newMeasure = new ArrayList();
				newMeasure.add(new Double(rkb));
				newMeasure.add(new Double(wkb));
				newMeasure.add(new Double(-5.0));
				newMeasure.add(new Double(err));
				newMeasure.add(new Double(coll_err));
				newMeasure.add(new Double(in_err));
				newMeasure.add(new Double(out_err));

				addNewMeasure(interfName,newMeasure);

			}


        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	private void setInterfaceErrorData() {

		try {

			this.curr_ErrorsHash = new Hashtable();

			ArrayList resultlist = egutil.getExecOutputLines(netErrCmd);

            if(resultlist == null || resultlist.size() < 2)
				return;


			ArrayList currList = (ArrayList)resultlist.get(0);
			if(currList == null || currList.size() == 0)
				return;


			int size = currList.size();

			for(int j=0; j < size; j++) {

				double diff_inErrors = -5.0;
				double diff_outErrors = -5.0;

				String currRow = (String)currList.get(j);
				if(currRow == null || currRow.trim().length() == 0)
					continue;

				currRow = currRow.trim();
				// Any row containing "Name", "Mtu" or "lo" anywhere is skipped, which drops the
				// header and loopback rows.
				if(currRow.indexOf("Name") >= 0 || currRow.indexOf("Mtu") >= 0 || currRow.indexOf("lo") >= 0)
					continue;

				StringTokenizer st = new StringTokenizer(currRow);
				//SHOULD BE A MINIMUM OF 10 TOKENS TO PROCESS........
				if(st.countTokens() >= 10) {
					String interfaceName = st.nextToken();
					String mtuToken = st.nextToken();
					String netToken = st.nextToken();
					String ipToken = st.nextToken();
					String ipktsToken = st.nextToken();

					// Tokens are taken by position: the sixth is input errors, the eighth output
					// errors and the ninth collisions; the others are read only to move forward.
					String currInErrors = st.nextToken();
					String opktsToken = st.nextToken();
					String currOutErrors = st.nextToken();
					String currCollErrors = st.nextToken();
					String queueToken = st.nextToken();

					double d_inErrors = getDoubleValue(currInErrors);
					double d_outErrors = getDoubleValue(currOutErrors);
					double d_collErrors = getDoubleValue(currCollErrors);

					double diff_inerr = (d_inErrors >= 0)? getDiffMeasure(d_inErrors,(Double)prev_inErrorsHash.get(interfaceName)):-5.0;
					double diff_outerr = (d_outErrors >= 0)? getDiffMeasure(d_outErrors,(Double)prev_outErrorsHash.get(interfaceName)):-5.0;

					diff_inErrors = diff_inerr;
					diff_outErrors = diff_outerr;

					// The current counts are stored after the diff is taken, so the next call
					// compares against them.
					prev_inErrorsHash.put(interfaceName,new Double(d_inErrors));
					prev_outErrorsHash.put(interfaceName,new Double(d_outErrors));

					ArrayList measureList = new ArrayList();
					measureList.add(new Double(diff_inErrors));
					measureList.add(new Double(diff_outErrors));
					// Collisions are reported as the raw count, not as a difference.
					measureList.add(new Double(d_collErrors));
					curr_ErrorsHash.put(interfaceName,measureList);

				}

			}



		}
		catch(Exception e) {
				e.printStackTrace();
		}

	}



	/**
	 * Returns -5.0 when there is no previous value or the counter went down. With a previous value
	 * of 10, a current 14 gives 4.0 and a current 3 gives -5.0.
	 */
	private double getDiffMeasure(double currVal, Double prevVal) {

		double diff_val = -5.0;

		try {

				if(prevVal != null) {
					diff_val = currVal - (prevVal).doubleValue();
					diff_val = (diff_val < 0.0)? -5.0:diff_val;
				}

				return diff_val;
		}
		catch(Exception e) {
				e.printStackTrace();
		}

		return diff_val;

	}


    /**
     * Splits on the literal delimiter and keeps empty fields, unlike StringTokenizer: "a::b" split
     * on ":" gives ["a", "", "b"]. Text without the delimiter gives a one-element list, and null
     * or empty input returns null.
     */
    public ArrayList myTokenizer(String input, String delim) {

		if(input == null || input.length() == 0)
			return null;

        ArrayList tokenList = new ArrayList();

        int previous = 0;
        int current = input.indexOf(delim);

		int delimlen = delim.length();

        while (current >= 0)
        {
			tokenList.add(input.substring(previous, current));
			previous = current+delimlen;
			current = input.indexOf(delim, previous);
        }
        tokenList.add(input.substring(previous));

		return tokenList;
    }

	/**
	 * Returns -5.0 for null, blank or unparsable text, and prints the exception in the unparsable
	 * case.
	 */
	private double getDoubleValue(String inVal) {

		double num = -5.0;

		try {
				if(inVal == null || inVal.trim().length() == 0)
					return num;

				num = Double.parseDouble(inVal.trim());

		}
		catch(Exception e) {
			System.out.println("[WinNetworkTrafficTest] Exception in getDoubleValueMethod:"+e);
			e.printStackTrace();
		}

		return num;
	}



}
