/*
 * Reports depth figures for the local queues of running queue managers. computeMeasures rebuilds
 * the list of running managers from a listing command every fourth call, or whenever none is
 * known. It passes their names to the native queueManagerInfo1, whose results come back through
 * getMQLocalQMeasures. Each queue yields two values, its depth and a derived time figure, filed
 * under a "queue:manager" name. stopTest kills leftover listing processes on non-Windows hosts.
 */
import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

// Measures MQSeries server's local queue information.
//
// Usage: MQLocalQueueTest -host <host> -port <portNo> -homeDir <homeDir>


public class MQLocalQueueTest extends FGenericTest {

    private boolean debug = false;

    private int availabilityIndex;

    private String homeDir = null;

    private String cmd = null;

    String[] queueManager;

    ArrayList measureList = null;

    static boolean isWindows = true;

    // if the agent is running on NT, or other than unix

    private int runCount = -1;

    /**
     * runCount starts at -1, so the first call reaches 0 and runs discovery; with this bound it
     * cycles 0, 1, 2, 3, 0.
     */
    private int discoverCount = 3;

    /**
     * Running manager names from the last discovery; an empty Vector forces discovery on the next
     * call.
     */
    Vector vQMgr = new Vector();

    int x;

    // loading the native library

    static {

        // Loads the native library behind queueManagerInfo1 at class initialisation; if it cannot
        // be found the class fails with UnsatisfiedLinkError.
        System.loadLibrary("queue");

    }

    public static void main(String[] args) {

        MQLocalQueueTest test = new MQLocalQueueTest(args);

        test.executeTest();

    }

    public MQLocalQueueTest(String[] args) {

        super(args);

        // Two values per queue, matching what getMQLocalQMeasures adds.
        setMeasureCount(2);

        // Returning here skips the os.name check below, so isWindows stays true when fewer than
        // four arguments are given.
        if (args.length < 4) {

            System.err
                    .println("Usage: MQLocalQueueTest -host <host> -port <portNo> -homeDir <homeDir>");

            return;

        }

        if ((System.getProperty("os.name").toLowerCase().indexOf("win")) < 0) {

            isWindows = false;

        }

        String autoDiscovery = getValueForParam("autoDiscovery");

        if (autoDiscovery != null && autoDiscovery.equalsIgnoreCase("true")) {
            isAuto = true;
        }

    }

    // JNI Method call

    public native boolean queueManagerInfo1(String[] queueManagers);

    /**
     * Builds the command once from homeDir, then discovers running managers on the runCount cycle
     * and queries the native side for their queues.
     */
    public void computeMeasures(Hashtable parameters) {

        if (homeDir == null) {

            if (parameters.containsKey("homeDir")) {

                homeDir = (String) parameters.get("homeDir");

                if (homeDir == null) {

                    return;

                }

                // Unix hosts use the mq.sh script with homeDir as its argument instead of the
                // listing command under homeDir/bin.
                cmd = "cmd /c " + homeDir + "/bin/dspmq";

                if (!isWindows)

                    cmd = "/opt/egurkha/bin/mq.sh " + homeDir;

            } else {

                setErrorMessage("Home path to  MQSeries server has not been passed");

                return;

            }

        }

        runCount++;

        if (runCount > discoverCount)

            runCount = 0;

        if (runCount == 0 || vQMgr == null || vQMgr.size() == 0) // doing
                                                                   // analysis
                                                                   // for
                                                                   // discovering
                                                                   // queues in
                                                                   // the
                                                                   // current
                                                                   // run
        {

            vQMgr = new Vector();

            BufferedReader[] readArray = executeProgram(cmd);

            Hashtable vTable = new Hashtable();

            double runState = 0;

            if (readArray != null && readArray[1] != null) {

                try {

                    String record = "";

                    x = 0;

                    // A line such as "QMNAME(QM1) STATUS(Running)" adds QM1; lines with fewer than
                    // two tokens, or whose first token lacks "(" before ")", are skipped.
                    while ((record = readArray[1].readLine()) != null) {

                        StringTokenizer st = new StringTokenizer(record);

                        if (st.countTokens() >= 2) {

                            String token = st.nextToken().trim();

                            if (token.indexOf(")") <= token.indexOf("("))
                                continue;

                            String managerName = token.substring((token.indexOf("(") + 1), token
                                    .indexOf(")"));

                            token = st.nextToken();

                            if (token.indexOf("Running") != -1) {

                                runState = 100d;

                                vQMgr.add(managerName);

                            } else {

                                runState = 0d;

                            }

                        }

                    } // end of while

                    closeReader(readArray[1]);

                    closeReader(readArray[2]);

                    if (process != null) {

                        destroy(process);

                    }

                } catch (Exception e) {

                    // A read error does not return: the managers collected before it are still
                    // queried below.
                    closeReader(readArray[1]);

                    closeReader(readArray[2]);

                    if (process != null) {

                        destroy(process);

                    }

                    e.printStackTrace();

                }

            }

            else { // This is else part of (readerArray!=null)

                // Closing is wrapped because readArray may be null here; any exception is printed
                // and ignored.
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

        } // This is the end of if condition which checks for QManager for the
          // current run.

        // For computing latest QManagers State

        if (vQMgr.size() > 0) // do it only if QManager is in Running State

        {

            if (VectorToStringArr(vQMgr)) {

                // A false return reports the inherited errorMsg text as this test's error.
                boolean b = queueManagerInfo1(queueManager);

                if (!b) {

                    setErrorMessage(errorMsg);

                }

            }

            else

                setErrorMessage("Some problem in converting");

        }

    } // compute measures ends here

    /**
     * Copies the names into queueManager; an empty Vector returns false and keeps the previous
     * array.
     */
    public boolean VectorToStringArr(Vector managerNames)

    {

        if (managerNames.size() > 0) {

            queueManager = new String[managerNames.size()];

            for (int i = 0; i < managerNames.size(); i++) {

                queueManager[i] = managerNames.get(i).toString();

            }

            return true;

        }

        return false;

    }

    // JNI Call back Method

    public void getMQLocalQMeasures(String queueName, String managerName,
            long[] qDepth, long[] iTime)

    {

        // Both strings carry one '#'-separated name per queue, aligned with qDepth and iTime; only
        // the manager count is checked against the array lengths.
        StringTokenizer managerTokens = new StringTokenizer(managerName, "#");

        StringTokenizer queueTokens = new StringTokenizer(queueName, "#");

        // On a mismatch, one row of -1 values is reported under the first queue and manager name.
        if (managerTokens.countTokens() != qDepth.length || managerTokens.countTokens() != iTime.length) {

            measureList = new ArrayList();

            measureList.add(new Double(-1));

            measureList.add(new Double(-1));

            addNewMeasure(queueTokens.nextToken() + ":" + managerTokens.nextToken(), measureList);

        }

        else {

            for (int j = 0; j < qDepth.length; j++) {

                measureList = new ArrayList();

                Double mlTime = new Double(0.0);

                if (iTime[j] != 0) {

                    // Equals qDepth*100/iTime: e.g. qDepth 50 and iTime 2000 give 50*0.1 = 5,
                    // 5/2000 = 0.0025, times 1000 = 2.5; a zero iTime leaves 0.0 and avoids
                    // division by zero.
                    mlTime = new Double(qDepth[j] * (0.1) / iTime[j] * 1000);

                }

                measureList.add(new Double(qDepth[j]));

                measureList.add(mlTime);

                // Tokens are consumed in step with j, so the j-th queue and manager names label
                // the j-th values.
                addNewMeasure(queueTokens.nextToken() + ":" + managerTokens.nextToken(),
                        measureList);

            }

        }

    }

    /**
     * On non-Windows hosts, kills with signal 9 any process whose ps line contains the mq.sh
     * script path or "bin/dspmq", taking the first token as the pid.
     */
    public void stopTest() {

        if (!isWindows) // For UNIX Platform, Currently

        {

            String psCmd = "ps -e -o pid,args";

            com.egurkha.util.EgUtilities egUtil = com.egurkha.util.EgUtilities
                    .createInstance();

            ArrayList records = egUtil.getExecOutputLines("ps -e -o pid,args");

            if (records == null || records.size() < 2) {

                System.out.println("Failed to run" + psCmd);

                setErrorMessage("Failed to run " + psCmd);

                return;

            }

            // Element 0 is treated as the list of output lines; fewer than two result elements
            // counts as failure above.
            ArrayList liRecords = (ArrayList) records.get(0);

            for (int x = 0; x < liRecords.size(); x++) {

                String processLine = (String) liRecords.get(x);

                if (processLine.indexOf("/opt/egurkha/bin/mq.sh") >= 0) {

                    // Kill all processes here

                    StringTokenizer st = new StringTokenizer(processLine);

                    if (st.countTokens() >= 2) {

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
