/*
 * Collects per-channel traffic figures for message-queue managers. computeMeasures runs a listing
 * command from time to time to find which queue managers are running, then hands their names to
 * the native queueManagerInfo2, which reports back through getMqChannelMeasures. That callback
 * splits the '#'-joined channel and connection names into one key per channel. store keeps the
 * previous counter values in the last* tables, so the delta* tables hold the change since the
 * prior callback. Each channel yields five values passed to addNewMeasure, and channels seen
 * before but absent now get placeholder values.
 */
import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

// Measures statistics of mq channels for MQSeries server.
//
// Usage: MQChannelTest -host <host> -port <portNo> -homeDir <homeDir>

public class MQChannelTest extends FGenericTest {

	private int availabilityIndex;

	private String homeDir = null;

	private String cmd = null;

	/**
	 * Array form of the running manager names handed to the native call; rebuilt by
	 * VectorToStringArr before each query.
	 */
	String[] queueManager;

	ArrayList measureList = null;

	/**
	 * Discovery cycle counter; it starts at -1 so the first computeMeasures call raises it to 0
	 * and runs discovery.
	 */
	private int runCount = -1;

	/**
	 * Highest runCount value before it wraps to 0, so discovery runs on every fourth call
	 * (runCount 0, 1, 2, 3, 0, ...).
	 */
	private int discoverCount = 3;

	// if the agent is running on NT, or other than unix
	static boolean isWindows = true;

	/**
	 * Per channel key, the change in each counter since the previous callback, or -1 on the first
	 * sighting; written by store and read through find.
	 */
	Hashtable deltaBytesSent = new Hashtable();

	Hashtable deltaMsgsSent = new Hashtable();

	Hashtable deltaBytesRcvd = new Hashtable();

	Hashtable deltaMsgsRcvd = new Hashtable();

	Hashtable deltaChannelState = new Hashtable();

	/**
	 * Latest message status per channel key; the alarm value is derived from it (3 becomes 100,
	 * anything else 0).
	 */
	Hashtable currentMsgStatus = new Hashtable();

	/**
	 * Per channel key, the raw counter values from the latest callback, kept as the baseline for
	 * the next delta.
	 */
	Hashtable lastBytesSent = new Hashtable();

	Hashtable lastMsgsSent = new Hashtable();

	Hashtable lastBytesRcvd = new Hashtable();

	Hashtable lastMsgsRcvd = new Hashtable();

	Hashtable lastChannelState = new Hashtable();

	Hashtable lastMsgStatus = new Hashtable();

	boolean flag = true;

	boolean debug = false;

	/**
	 * Names of queue managers found running at the last discovery; replaced at each discovery, and
	 * an empty Vector forces discovery on the next call.
	 */
	Vector vQMgr = new Vector();

	int x;

	/**
	 * Every channel key seen in any callback, in first-seen order; entries are only ever added, so
	 * a channel that disappears keeps getting placeholder measures on later callbacks.
	 */
	ArrayList allChannels = new ArrayList();

	static {

		// Loads the native library holding queueManagerInfo2 when the class initialises; if it
		// cannot be found the class fails with UnsatisfiedLinkError.
		System.loadLibrary("channel");

	}

	/**
	 * Standalone driver: calls the native query four times for one fixed manager name, printing
	 * its boolean result, with a 150 ms pause between calls; it bypasses computeMeasures and
	 * discovery.
	 */
	public static void main(String[] args) {

		MQChannelTest test = new MQChannelTest(args);

		for (int i = 0; i < 4; i++) {
			Vector<String> managerNames = new Vector<String>();


			managerNames.add("saturn.queue.manager");

			if (test.VectorToStringArr(managerNames)) {
				boolean b = test.queueManagerInfo2(test.queueManager);
				System.out.println("B is " + b);
			}

			try {

				Thread.sleep(150);
			} catch (Exception e) {
			}

		}

	}

	/**
	 * computeMeasures treats a false return as failure and reports the inherited errorMsg; channel
	 * data comes back through getMqChannelMeasures.
	 */
	public native boolean queueManagerInfo2(String[] queueManagers);

	// Constructor
	public MQChannelTest(String[] args) {

		super(args);

		// Five values per channel, matching the five entries each measureList gets in
		// getMqChannelMeasures.
		setMeasureCount(5);

		// Any os.name without "win" switches to the Unix command and enables stopTest; this runs
		// before the argument check, so it applies even with too few arguments.
		if ((System.getProperty("os.name").toLowerCase().indexOf("win")) < 0) {

			isWindows = false;

		}

		// With fewer than four arguments the constructor only prints usage, and the autoDiscovery
		// parameter is never read.
		if (args.length < 4) {

			System.err
					.println("Usage: MQChannelTest -host <host> -port <portNo> -homeDir <homeDir>");

			return;

		}
		String autoDiscovery = getValueForParam("autoDiscovery");
		if (autoDiscovery != null
				&& autoDiscovery.equalsIgnoreCase("true")) {
			isAuto = true;
		}

	}

	/**
	 * Builds the listing command once from homeDir, runs discovery on the runCount cycle or
	 * whenever no running manager is known, then asks the native side for the channel data of
	 * every running manager.
	 */
	public void computeMeasures(Hashtable parameters) {

		if (homeDir == null) {

			if (!parameters.containsKey("homeDir")) {

				setErrorMessage("Home path to  MQSeries server has not been passed");

				return;

			}

			homeDir = (String) parameters.get("homeDir");

			if (homeDir == null) {

				return;

			}

			// Built only on the first call that supplies homeDir; later calls reuse cmd even if
			// the parameter changes.
			cmd = "cmd /c " + homeDir + "/bin/dspmq";

			if (!isWindows)

				cmd = "/opt/egurkha/bin/mq.sh " + homeDir;

		}

		// With discoverCount 3, calls 1 to 5 give runCount 0, 1, 2, 3, 0, so discovery runs on
		// calls 1 and 5 plus any call where vQMgr is empty.
		runCount++;

		if (runCount > discoverCount)

			runCount = 0;

		if ((runCount == 0) || vQMgr == null || vQMgr.size() == 0) {
			// doing analysis for discovering queues in the current run

			vQMgr = new Vector();

			BufferedReader[] readArray = executeProgram(cmd);

			Hashtable vTable = new Hashtable();

			int runState = 0;

			if (readArray != null && readArray[1] != null) {

				try {

					String record = "";

					x = 0;

					// A line needs at least two whitespace-separated tokens; e.g. "QMNAME(QM1)
					// STATUS(Running)" adds QM1, while a second token without "Running" adds
					// nothing.
					while ((record = readArray[1].readLine()) != null) {

						StringTokenizer st = new StringTokenizer(record);

						if (st.countTokens() >= 2) {

							String token = st.nextToken().trim();

							// Skips first tokens with no ")" or with ")" before "(", including
							// tokens with no parentheses at all.
							if (token.indexOf(")") <= token.indexOf("("))
								continue;

							String managerName = token.substring((token.indexOf("(") + 1),
									token.indexOf(")"));

							token = st.nextToken();

							if (token.indexOf("Running") != -1) {

								runState = 100;

								vQMgr.add(managerName);

							}

							else {

								runState = 0;

							}

						}

					}

					// Both readers are closed and the child process destroyed on the success path
					// and the error path alike.
					closeReader(readArray[1]);

					closeReader(readArray[2]);

					if (process != null) {

						destroy(process);

					}

				} catch (Exception e) {

					closeReader(readArray[1]);

					closeReader(readArray[2]);

					if (process != null) {

						destroy(process);

					}

					e.printStackTrace();

					// A read failure ends this call without querying; managers collected before
					// the error stay in vQMgr and are used on the next non-discovery call.
					return;

				}

			}

			else {

				// Reached when no reader came back; closing is wrapped because readArray itself
				// may be null, and the exception is printed and ignored.
				try {

					closeReader(readArray[1]);

					closeReader(readArray[2]);

				} catch (Exception e1) {

					e1.printStackTrace();

				}

				if (process != null) {

					destroy(process);

				}

			}

		}

		// For computing latest QManagers State

		if (vQMgr.size() > 0) // do it only if QManager is in Running State
		{

			// Runs on every call while at least one manager is known, including calls that skip
			// discovery.
			if (VectorToStringArr(vQMgr)) {

				boolean b = queueManagerInfo2(queueManager);

				if (!b) {

					setErrorMessage(errorMsg);

				}

			}

			else

				setErrorMessage("Some problem in converting");

		}

	}

	/**
	 * Copies the names into queueManager via toString; an empty Vector returns false and leaves
	 * the previous array in place.
	 */
	public boolean VectorToStringArr(Vector managerNames) {

		if (managerNames.size() > 0) {

			queueManager = new String[managerNames.size()];

			for (int i = 0; i < managerNames.size(); i++) {

				queueManager[i] = managerNames.get(i).toString();

			}

			return true;

		}

		return false;

	}

	// JNI Call back Function

	public void getMqChannelMeasures(String channelName, String connectionName,
			long[] bytesSent, long[] msgsSent, long[] bytesRcvd, long[] msgsRcvd,
			long[] channelState, long[] msgStatus) {

		// bytesSent, msgsSend, bytesRcvd, msgsRcvd, channelState

		StringTokenizer st = new StringTokenizer(channelName, "#");

		// Both strings hold one '#'-separated name per channel, in the same order as the six
		// arrays; only the connection-name count is compared against the array lengths.
		StringTokenizer st1 = new StringTokenizer(connectionName, "#");

		Vector channelInfo = new Vector();

		// channelInfo mirrors allChannels index for index: each known channel starts as absent
		// (false) and is flipped to true when seen, and new channels are appended to both lists
		// together.
		for (int j = 0; j < allChannels.size(); j++) {

			channelInfo.add(new Boolean(false));

		}

		// On any length mismatch, a single row of -1 values is reported under the first channel
		// and connection name, and no counters are stored.
		if (st1.countTokens() != bytesSent.length
				|| st1.countTokens() != msgsSent.length
				|| st1.countTokens() != bytesRcvd.length
				|| st1.countTokens() != msgsRcvd.length
				|| st1.countTokens() != channelState.length
				|| st1.countTokens() != msgStatus.length) {

			measureList = new ArrayList();

			measureList.add(new Double(-1));

			measureList.add(new Double(-1));

			measureList.add(new Double(-1));

			measureList.add(new Double(-1));

			measureList.add(new Double(-1));

			addNewMeasure(st.nextToken() + ":" + st1.nextToken(), measureList);

		}

		else {

			// Parallel lists with the same indexes: distinct keys, how often each key occurs in
			// this callback, and the next suffix number to use (0 means no suffix).
			ArrayList duplicateNamesList = new ArrayList();

			ArrayList namesCountList = new ArrayList();

			ArrayList duplicateChannelCountList = new ArrayList();

			String separator = ":";

			for (int i = 0; i < bytesSent.length; i++) {

				// loop to identify duplicate names. Note: Channel names as
				// well as host names can be duplicate

				String chName = st.nextToken();

				String hostName = st1.nextToken();

				// Keys longer than 128 characters are cut to their first 127; the second pass
				// applies the same cut so lookups in duplicateNamesList match.
				String tmpName = chName + separator + hostName;
				if (tmpName.length() > 128) {
					tmpName = tmpName.substring(0, (128 - 1));
				}

				int channelIndex = duplicateNamesList.indexOf(tmpName);

				// if this is new name, store the channel and host name, and the
				// occurrence count

				if (channelIndex < 0) {

					duplicateNamesList.add(tmpName);

					duplicateChannelCountList.add(new Integer(1));

					// this is the value of sequence number of channel to be
					// kept
					// for the message

					namesCountList.add(new Integer(0));

					int channelIndexForInfo = 0;

					if ((channelIndexForInfo = allChannels.indexOf(tmpName)) < 0) {

						allChannels.add(tmpName);

						channelInfo.add(new Boolean(true));

					} else {

						channelInfo.setElementAt(new Boolean(true),
								channelIndexForInfo);

					}

				}

				else {

					int channelIndexForInfo = 0;

					if ((channelIndexForInfo = allChannels.indexOf(tmpName)) < 0) {

						allChannels.add(tmpName);

						channelInfo.add(new Boolean(true));

					} else {

						channelInfo.setElementAt(new Boolean(true),
								channelIndexForInfo);

					}

					// re-occurring name: update the occurrence count and the
					// sequence number counter

					int duplicateChCount = ((Integer) duplicateChannelCountList
							.get(channelIndex)).intValue();

					duplicateChCount++;

					duplicateChannelCountList.set(channelIndex, new Integer(
							duplicateChCount));

					// Marks the key as duplicated so numbering starts at 1; e.g. key A appearing
					// twice ends the first pass with count 2 and suffix counter 1.
					namesCountList.set(channelIndex, new Integer(1));

				}

			}

			// After collecting channel names, store new measures

			StringTokenizer st2 = new StringTokenizer(channelName, "#");

			// New tokenizers are needed because the first pass consumed st and st1.
			StringTokenizer st3 = new StringTokenizer(connectionName, "#");

			for (int i = 0; i < bytesSent.length; i++) {

				// loop to process all the channels,
				// and update the measure list

				measureList = new ArrayList();

				String chName = st2.nextToken();

				String hostName = st3.nextToken();

				String md = chName + ":" + hostName;
				if (md.length() > 128) {
					md = md.substring(0, (128 - 1));
				}

				// Always found, since the first pass added every key this pass rebuilds with the
				// same tokens and cut.
				int channelIndex = duplicateNamesList.indexOf(md);

				if (channelIndex >= 0) {

					if (((Integer) duplicateChannelCountList.get(channelIndex))
							.intValue() > 1) {

						// this is a duplicate channel. Reduce it by suffixing
						// the sequence number with names

						Integer count = (Integer) namesCountList
								.get(channelIndex);

						// Continuing the example, the first A becomes A_1 and the second A_2, each
						// taking the counter and raising it; keys that occur once keep their plain
						// name.
						if (count.intValue() > 0) {

							md = md + "_" + count.toString();

							// Increment the counter to save in case of
							// successive
							// occurrence of channel name.

							namesCountList.set(channelIndex, new Integer(count
									.intValue() + 1));

						}

					}

					// store must run before the find calls below because it writes the deltas they
					// read; the suffixed key keeps the histories of duplicates apart.
					store(md, bytesSent[i], msgsSent[i], bytesRcvd[i],
							msgsRcvd[i], channelState[i], msgStatus[i]);

					// The first sighting stored -1, and a negative delta (counter lower than last
					// time) is also reported as -1.
					long bytesSentDelta = find(md, deltaBytesSent);

					if (bytesSentDelta < 0) {

						bytesSentDelta = -1;

					}

					long msgsSentDelta = find(md, deltaMsgsSent);

					if (msgsSentDelta < 0) {

						msgsSentDelta = -1;

					}

					// Received bytes become KB per unit of timeSinceLastTest: a delta of 20480
					// with timeSinceLastTest 10 gives 20480/1024/10 = 2.0. A zero delta stays 0,
					// and a non-positive interval gives -1.
					double bytesRcvdRate = find(md, deltaBytesRcvd);

					if (bytesRcvdRate < 0) {

						bytesRcvdRate = -1;
					}

					else if (bytesRcvdRate > 0) {

						double a = bytesRcvdRate / (double) 1024;

						if (timeSinceLastTest > 0)

							bytesRcvdRate = a / timeSinceLastTest;

						else

							bytesRcvdRate = -1L;

					}

					// Same rule for messages, without the KB scaling: a delta of 30 over an
					// interval of 10 gives 3.0.
					double msgsRcvdRate = find(md, deltaMsgsRcvd);

					if (msgsRcvdRate < 0) {

						msgsRcvdRate = -1;

					}

					else if (msgsRcvdRate > 0) {

						double a = msgsRcvdRate;

						if (timeSinceLastTest > 0)

							msgsRcvdRate = a / timeSinceLastTest;

						else

							msgsRcvdRate = -1L;

					}

					long lAlarm = find(md, currentMsgStatus);

					if (lAlarm == 3)
					{

						lAlarm = 100L;

					}

					else {

						lAlarm = 0L;

					}

					// Order is bytes-sent delta, messages-sent delta, received KB rate, received
					// message rate, alarm, five values to match setMeasureCount(5).
					measureList.add(new Double(bytesSentDelta));

					measureList.add(new Double(msgsSentDelta));

					measureList.add(new Double(bytesRcvdRate));

					measureList.add(new Double(msgsRcvdRate));

					measureList.add(new Double(lAlarm));

					addNewMeasure(md, measureList);

				}

			} // End of for i

			// A channel known from earlier callbacks but absent now is reported with -1 traffic
			// values and a 0 alarm, under its unsuffixed key.
			for (int i = 0; i < channelInfo.size(); i++) {

				Boolean present = ((Boolean) channelInfo.get(i));

				if (!present.booleanValue()) {
					// A channel is not present which was included in the
					// previous all channels information
					// We are creating dummy MQMeasure

					String channelName1 = (String) allChannels.get(i);

					// Creating a dummy MQMeasure starts from here

					measureList = new ArrayList();

					measureList.add(new Double(-1));

					measureList.add(new Double(-1));

					measureList.add(new Double(-1));

					measureList.add(new Double(-1));

					measureList.add(new Double(0));

					addNewMeasure(channelName1, measureList);

				}

			}

		}

	}

	/**
	 * Returns the stored long for key, or -1 when the table has no entry; the stored value must be
	 * a Long or the cast throws.
	 */
	public long find(String key, Hashtable ht) {

		Long value = (Long) ht.get(key);

		if (value == null) {

			return -1;

		}

		else {

			return value.longValue();

		}

	}

	/**
	 * Walks every key and reads its value without using it; a cast failure on an entry is printed
	 * and the loop moves on.
	 */
	public void disp(Hashtable ht) {

		Enumeration e = ht.keys();

		while (e.hasMoreElements()) {
			String s = null;

			try {

				s = (String) e.nextElement();

				Long lp = (Long) ht.get(s);

			} // try end

			catch (Exception e1) {

				e1.printStackTrace();

			}

		}

	}

	/**
	 * Applies one rule to each counter: the first sighting of md records the value with a delta of
	 * -1, and later calls store current minus previous, e.g. bytesSent 5000 then 5600 gives 600.
	 */
	public void store(String md, long bytesSent, long msgsSent,
			long bytesRcvd, long msgsRcvd, long channelState, long msgStatus) {

		// stores the latest values per channel and the difference to the
		// previous values

		Long previous = (Long) lastBytesSent.get(md);

		if (previous == null) {

			lastBytesSent.put(md, new Long(bytesSent));

			deltaBytesSent.put(md, new Long(-1));

		}

		else {

			long delta = bytesSent - previous.longValue();

			deltaBytesSent.put(md, new Long(delta));

			lastBytesSent.put(md, new Long(bytesSent));

		}

		previous = (Long) lastMsgsSent.get(md);

		if (previous == null) {

			lastMsgsSent.put(md, new Long(msgsSent));

			deltaMsgsSent.put(md, new Long(-1));

		}

		else {

			long delta = msgsSent - previous.longValue();

			deltaMsgsSent.put(md, new Long(delta));

			lastMsgsSent.put(md, new Long(msgsSent));

		}

		previous = (Long) lastBytesRcvd.get(md);

		if (previous == null) {

			lastBytesRcvd.put(md, new Long(bytesRcvd));

			deltaBytesRcvd.put(md, new Long(-1));

		}

		else {

			long delta = bytesRcvd - previous.longValue();

			deltaBytesRcvd.put(md, new Long(delta));

			lastBytesRcvd.put(md, new Long(bytesRcvd));

		}

		previous = (Long) lastMsgsRcvd.get(md);

		if (previous == null) {

			lastMsgsRcvd.put(md, new Long(msgsRcvd));

			deltaMsgsRcvd.put(md, new Long(-1));

		}

		else {

			long delta = msgsRcvd - previous.longValue();

			deltaMsgsRcvd.put(md, new Long(delta));

			lastMsgsRcvd.put(md, new Long(msgsRcvd));

		}

		previous = (Long) lastChannelState.get(md);

		if (previous == null) {

			lastChannelState.put(md, new Long(channelState));

			deltaChannelState.put(md, new Long(-1));

		}

		else {

			long delta = channelState - previous.longValue();

			deltaChannelState.put(md, new Long(delta));

			lastChannelState.put(md, new Long(channelState));

		}

		// Message status is not differenced; both branches record the latest value in
		// currentMsgStatus and lastMsgStatus.
		previous = (Long) lastMsgStatus.get(md);

		if (previous == null) {

			currentMsgStatus.put(md, new Long(msgStatus));

			lastMsgStatus.put(md, new Long(msgStatus));

		}

		else {

			currentMsgStatus.put(md, new Long(msgStatus));

			lastMsgStatus.put(md, new Long(msgStatus));

		}

	}

	/**
	 * On non-Windows hosts only, lists processes and kills with signal 9 any whose command line
	 * contains the mq.sh script path or "bin/dspmq"; on Windows it does nothing.
	 */
	public void stopTest() {

		if (!isWindows) // For UNIX Platform, Currently

		{

			String psCmd = "ps -e -o pid,args";

			com.egurkha.util.EgUtilities egUtil = com.egurkha.util.EgUtilities
					.createInstance();

			// Element 0 of the result is used as the list of output lines, and fewer than two
			// elements counts as failure.
			ArrayList records = egUtil.getExecOutputLines("ps -e -o pid,args");

			if (records == null || records.size() < 2) {

				System.out.println("Failed to run" + psCmd);

				setErrorMessage("Failed to run " + psCmd);

				return;

			}

			ArrayList liRecords = (ArrayList) records.get(0);

			for (int x = 0; x < liRecords.size(); x++) {

				String processLine = (String) liRecords.get(x);

				if (processLine.indexOf("/opt/egurkha/bin/mq.sh") >= 0) {

					// Kill all processes here

					StringTokenizer st = new StringTokenizer(processLine);

					if (st.countTokens() >= 2) {

						// The first token of a "pid,args" line is the process id.
						String pidString = st.nextToken();

						records = egUtil.getExecOutputLines("kill -9 "
								+ pidString);

					}

				} else if (processLine.indexOf("bin/dspmq") >= 0) {

					// Kill all processes here

					StringTokenizer st = new StringTokenizer(processLine);

					if (st.countTokens() >= 2) {

						String pidString = st.nextToken();

						records = egUtil.getExecOutputLines("kill -9 "
								+ pidString);

					}

				}

			}

		}

	}

}
