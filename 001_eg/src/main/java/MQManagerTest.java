/*
 * Reports whether each queue manager is running. Every computeMeasures call runs a listing command
 * and turns each parsed line into one measure, filed under the manager name: 100 when the second
 * token mentions "Running", 0 otherwise. There is no discovery cycle and no native call. stopTest
 * kills leftover listing processes on non-Windows hosts.
 */
import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

// Measures MQseries manager information.
//
// Usage: MQManagerTest -host <host> -port <portNo> -homeDir <dir>


public class MQManagerTest extends GenericTest

{

    private int availabilityIndex = 1;

    String dir = "";

    /**
     * Lowercased once; any name containing "win" selects the Windows command and disables
     * stopTest.
     */
    String OS = System.getProperty("os.name").toLowerCase();

    String execString = null;

    ArrayList measureList = null;

    String managerName = null;

    String homeDir = null;

    public static void main(String args[])

    {

        MQManagerTest mm = new MQManagerTest(args);

        mm.executeTest();

    }

    // Constructor

    public MQManagerTest(String[] args)

    {

        super(args);

        // One value per manager: its running state.
        setMeasureCount(1);

        if (args.length < 4) {

            System.err
                    .println("Usage: MqQmanagerTest -host <host> -port <portNo> -homeDir <dir>");

            return;

        }

    }

    // Prints the command line usage

    public void usage() {

        System.err
                .println("Usage: MQManagerTest -host <host> -port <portNo> -homeDir <dir>");

    }

    public void computeMeasures(Hashtable parameters) {

        // Checked on every call, even after homeDir has been cached.
        if (!parameters.containsKey("homeDir")) {

            setErrorMessage("Home path to MQSeries server has not been passed");

            return;

        }

        // The command string is built only once; later changes to the homeDir parameter are
        // ignored.
        if (homeDir == null) {

            homeDir = (String) parameters.get("homeDir");

            if (OS.indexOf("win") >= 0) // Windows specific related things

            {

                execString = "cmd /c " + homeDir + "/bin/dspmq";

            } else {

                // UNIX specific related things

                execString = "/opt/egurkha/bin/mq.sh " + homeDir;

            }

        }

        BufferedReader[] readArray = executeProgram(execString);

        Hashtable vTable = new Hashtable();

        double runState = 0d;

        if (readArray != null && readArray[1] != null) {

            try {

                String record = "";

                while ((record = readArray[1].readLine()) != null) {

                    // A new list for each line, so each addNewMeasure call receives its own
                    // single-value list.
                    measureList = new ArrayList();

                    StringTokenizer st = new StringTokenizer(record);

                    if (st.countTokens() >= 2) {

                        String token = st.nextToken().trim();

                        // Skips first tokens with no ")" or with ")" before "("; e.g. "QMNAME(QM1)
                        // STATUS(Ended)" yields QM1 with 0.
                        if (token.indexOf(")") <= token.indexOf("("))
                            continue;

                        managerName = token.substring((token.indexOf("(") + 1),
                                token.indexOf(")"));

                        token = st.nextToken();

                        if (token.indexOf("Running") != -1) {

                            runState = 100d;

                        } else {

                            runState = 0d;

                        }

                        measureList.add(new Double(runState));

                        addNewMeasure(managerName, measureList);

                    }

                } // End of while

                closeReader(readArray[1]);

                closeReader(readArray[2]);

                if (process != null) {

                    destroy(process);

                }

            } // end of try

            catch (Exception e) {

                closeReader(readArray[1]);

                closeReader(readArray[2]);

                if (process != null) {

                    destroy(process);

                }

                // A read error appends -1 and files it under the most recently parsed manager name
                // before returning.
                measureList.add(new Double(-1));

                addNewMeasure(managerName, measureList);

                e.printStackTrace();

                return;

            }

        }

        else {

            if (process != null) {

                destroy(process);

            }

            // Closing is wrapped since readArray may be null when the command produced no reader.
            try {

                closeReader(readArray[1]);

                closeReader(readArray[2]);

            } catch (Exception e1) {

                e1.printStackTrace();

                return;

            }

        }

    } // compute measures ends here

    /**
     * On non-Windows hosts, kills with signal 9 processes whose ps line contains the mq.sh script
     * path or "bin/dspmq", using the first token as the pid.
     */
    public void stopTest() {

        if ((OS.indexOf("win")) < 0) // For UNIX Platform, Currently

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
