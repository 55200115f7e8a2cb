/*
 * Runs nfsstat -s, splits its output into the connection-oriented and connectionless sections, and
 * reports how much seven server RPC counters grew in each section since the last call.
 * computeMeasures collects each section's lines and hands each list to its own parser. Each parser
 * reads the counters from fixed rows, stores them in its section's current array, diffs them
 * against that section's previous array and then overwrites the previous array. Those previous
 * arrays carry state between calls, so the first successful call, or the first after a failure,
 * yields -1 for every measure.
 */
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class NfsServerRpcTest extends GenericTest {

	/**
	 * Each section's arrays and result lists hold exactly seven values, index 0 for null_calls
	 * through index 6 for xdr_reply_s, in the order the parsers assign them.
	 */
	private static int total_measures = 7;
	/**
	 * Current readings per section; -1 marks a reading that was not taken or failed to parse, and
	 * the _prev arrays keep the last call's readings as the next baseline.
	 */
	private double d_conn[] = new double[total_measures];
	private double d_connless[] = new double[total_measures];
	private double d_conn_prev[] = new double[total_measures];
	private double d_connless_prev[] = new double[total_measures];

	/**
	 * Every slot starts at -1, and a negative previous value blocks the subtraction, so the first
	 * call can only report -1 deltas.
	 */
	public NfsServerRpcTest(String args[]) {
		super(args);
		setMeasureCount(total_measures);
		for (int i=0; i<total_measures; i++) {
			d_conn[i] = -1.0;
			d_conn_prev[i] = -1.0;
			d_connless[i] = -1.0;
			d_connless_prev[i] = -1.0;
		}
    }

	public void computeMeasures(Hashtable hTable) {
		String command= "nfsstat -s";
    	ArrayList conn_ArrayList = new ArrayList();
    	ArrayList connless_ArrayList = new ArrayList();
    	// The first element of the returned list is itself the list of output lines; when it is
    	// missing, both current and previous arrays are cleared, so the next successful run only
    	// re-establishes a baseline.
    	ArrayList lines = EgUtilities.createInstance().getExecOutputLines(command);
    	if (lines == null || lines.size() <= 0) {
    		for (int i=0; i<total_measures; i++) {
    			d_conn[i] = -1.0;
    			d_conn_prev[i] = -1.0;
    			d_connless[i] = -1.0;
    			d_connless_prev[i] = -1.0;
    		}
    		System.out.println( " No output lines...for the command");
    		return;
    	}
    	ArrayList outputArrayList = (ArrayList)lines.get(0);
    	if (outputArrayList == null || outputArrayList.size() == 0) {
    		for (int i=0; i<total_measures; i++) {
    			d_conn[i] = -1.0;
    			d_conn_prev[i] = -1.0;
    			d_connless[i] = -1.0;
    			d_connless_prev[i] = -1.0;
    		}
    		System.out.println( " No output lines...");
    		return;
    	}
    	String line = null;
    	// The section header line switches collection to its own list and is not stored. The first
    	// line containing "Server nfs" ends the scan, and lines seen before either header are
    	// dropped.
    	int conn_flag = 0;
    	int connless_flag = 0;
    	for (int i=0; i<outputArrayList.size(); i++) {
    		line = (String)outputArrayList.get(i);
        	if (line == null || line.length() <= 0) {
        		continue;
        	}
        	if (line.indexOf("Connection oriented:") > -1) {
        		conn_flag = 1;
        		continue;
        	} else if (line.indexOf("Connectionless:") > -1) {
        		conn_flag = 0;
        		connless_flag = 1;
        		continue;
        	} else if (line.indexOf("Server nfs") > -1) {
        		conn_flag = 0;
        		connless_flag = 0;
        		break;
        	}
        	if (conn_flag == 1) {
        		conn_ArrayList.add(line);
        	} else if (connless_flag == 1) {
        		connless_ArrayList.add(line);
        	}
		}
    	// Both parsers run even when one section is empty, so the non-empty section still moves
    	// its baseline forward although nothing is reported this call.
    	ArrayList conn_result = computeMeasuresForConn(conn_ArrayList);
    	ArrayList connless_measures = computeMeasuresForConnless(connless_ArrayList);

		if (conn_result == null || conn_result.size() <= 0 ||
			connless_measures == null || connless_measures.size() <= 0) {
			return;
		}

		addMeasures("Connection", conn_result);
		addMeasures("Connectionless", connless_measures);
    }

	/**
	 * Blank lines were dropped upstream, so positions 0 and 2 are header rows and 1 and 3 are
	 * value rows. With six tokens on row 1, the sixth is dup_replies_s and row 3 gives only
	 * xdr_reply_s; with five, row 3 gives dup_replies_s and then xdr_reply_s.
	 */
	public ArrayList computeMeasuresForConn(ArrayList list) {
		ArrayList result = new ArrayList();
		// Returning null leaves this section's previous readings untouched, and the caller then
		// reports neither section.
		if (list == null || list.size() <= 0) {
			return null;
		}
		StringTokenizer st = null;
		String line = null;

		double null_calls = 0;
		double null_recv_s = 0;
		double badlen_s = 0;
		double xdr_call_s = 0;
		double dup_req_s = 0;
		double dup_replies_s = 0;
		int hasThreadReply = 0;
		double xdr_reply_s = 0;

		for (int i=1; i<list.size(); i+=2) {
			line = (String)list.get(i);
			if (line == null || line.length() <= 0) {
				continue;
			}
			st = new StringTokenizer(line, " ");
			try {
				// A row 1 with fewer than five tokens leaves these counters at 0 rather than -1,
				// and they are diffed like real readings.
				if (i == 1 && st.countTokens() >= 5) {
					null_calls = Double.parseDouble(st.nextToken().trim());
					null_recv_s = Double.parseDouble(st.nextToken().trim());
					badlen_s = Double.parseDouble(st.nextToken().trim());
					xdr_call_s = Double.parseDouble(st.nextToken().trim());
					dup_req_s = Double.parseDouble(st.nextToken().trim());
					if (st.hasMoreTokens()) {
						dup_replies_s = Double.parseDouble(st.nextToken().trim());
						hasThreadReply = 1;
					}
				}
				if (i == 3) {
					if (hasThreadReply == 1) {
						if (st.countTokens() >= 1) {
							xdr_reply_s = Double.parseDouble(st.nextToken().trim());
						}
					} else {
						if (st.countTokens() >= 2) {
							dup_replies_s = Double.parseDouble(st.nextToken().trim());
							xdr_reply_s = Double.parseDouble(st.nextToken().trim());
						}
					}
				}
			} catch (Exception ex) {
				// A parse failure marks every value -1, so this call and the next both report -1.
				// A later row that parses can still overwrite some of them.
				null_calls = -1;
				null_recv_s = -1;
				badlen_s = -1;
				xdr_call_s = -1;
				dup_req_s = -1;
				dup_replies_s = -1;
				xdr_reply_s = -1;
				System.out.println("Exception inside computeMeasuresForConn : The list is "+list);
                ex.printStackTrace();
				System.out.println( " The line is :"+line);
			}
		}
		d_conn[0] = null_calls;
		d_conn[1] = null_recv_s;
		d_conn[2] = badlen_s;
		d_conn[3] = xdr_call_s;
		d_conn[4] = dup_req_s;
		d_conn[5] = dup_replies_s;
		d_conn[6] = xdr_reply_s;

		double d_measure = 0.0;
		// The delta is -1 when no time has passed, when either reading is negative, or when the
		// counter went down; previous 100 and current 130 give 30, previous 130 and current 100
		// give -1. The current reading always becomes the baseline.
		for (int i=0; i<total_measures; i++) {
			d_measure = 0.0;
			if (timeSinceLastTest <= 0.0) {
				/* Measure is not available */
				d_measure = -1.0;
			} else if (d_conn[i] < 0.0 || d_conn_prev[i] < 0.0) {
				d_measure = -1.0;
			} else {
				d_measure = d_conn[i] - d_conn_prev[i];
				if (d_measure < 0) {
					d_measure = -1.0;
				}
			}
			result.add(new Double(d_measure));
			d_conn_prev[i] = d_conn[i];
		}

		return result;
	}

	/**
	 * Uses the same row layout and delta rules as computeMeasuresForConn, but on the
	 * connectionless arrays, so the two sections keep separate baselines.
	 */
	public ArrayList computeMeasuresForConnless(ArrayList list) {
		ArrayList result = new ArrayList();
		if (list == null || list.size() <= 0) {
			return null;
		}
		StringTokenizer st = null;
		String line = null;

		double null_calls = 0;
		double null_recv_s = 0;
		double badlen_s = 0;
		double xdr_call_s = 0;
		double dup_req_s = 0;
		double dup_replies_s = 0;
		int hasThreadReply = 0;
		double xdr_reply_s = 0;
		for (int i=1; i<list.size(); i+=2) {
			line = (String)list.get(i);
			if (line == null || line.length() <= 0) {
				continue;
			}
			st = new StringTokenizer(line, " ");
			try {
				if (i == 1 && st.countTokens() >= 5) {
					null_calls = Double.parseDouble(st.nextToken().trim());
					null_recv_s = Double.parseDouble(st.nextToken().trim());
					badlen_s = Double.parseDouble(st.nextToken().trim());
					xdr_call_s = Double.parseDouble(st.nextToken().trim());
					dup_req_s = Double.parseDouble(st.nextToken().trim());
					if (st.hasMoreTokens()) {
						dup_replies_s = Double.parseDouble(st.nextToken().trim());
						hasThreadReply = 1;
					}
				}
				if (i == 3) {
					if (hasThreadReply == 1) {
						if (st.countTokens() >= 1) {
							xdr_reply_s = Double.parseDouble(st.nextToken().trim());
						}
					} else {
						if (st.countTokens() >= 2) {
							dup_replies_s = Double.parseDouble(st.nextToken().trim());
							xdr_reply_s = Double.parseDouble(st.nextToken().trim());
						}
					}
				}
			} catch (Exception ex) {
				null_calls = -1;
				null_recv_s = -1;
				badlen_s = -1;
				xdr_call_s = -1;
				dup_req_s = -1;
				dup_replies_s = -1;
				xdr_reply_s = -1;
				System.out.println("Exception inside "+
							"computeMeasuresForConnless : The list is "+list);
				System.out.println( " The line is :"+line);
                ex.printStackTrace();
			}
		}
		d_connless[0] = null_calls;
		d_connless[1] = null_recv_s;
		d_connless[2] = badlen_s;
		d_connless[3] = xdr_call_s;
		d_connless[4] = dup_req_s;
		d_connless[5] = dup_replies_s;
		d_connless[6] = xdr_reply_s;

		double d_measure = 0.0;
		for (int i=0; i<total_measures; i++) {
			d_measure = 0.0;
			if (timeSinceLastTest <= 0.0) {
				/* Measure is not available */
				d_measure = -1.0;
			} else if (d_connless[i] < 0.0 || d_connless_prev[i] < 0.0) {
				d_measure = -1.0;
			} else {
				d_measure = d_connless[i] - d_connless_prev[i];
				if (d_measure < 0) {
					d_measure = -1.0;
				}
			}
			result.add(new Double(d_measure));
			d_connless_prev[i] = d_connless[i];
		}

		return result;
	}

}
