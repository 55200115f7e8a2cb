/*
 * Reports memory sizes in megabytes: total, used, free and used percentage. A page size is found
 * once at construction, and only when /usr/bin/kstat exists. When it is known, free and total come
 * from kstat page counts multiplied by the page size, and the kstat arcstats size is added to
 * free. When it is not known, free comes from vmstat and total from prtconf. computeMeasures then
 * derives used memory and pads the list with -5.0 values according to measureCount; totalMemory
 * keeps the last total.
 */
import com.egurkha.util.EgUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class OSMemoryTest extends GenericTest {


    /**
     * Runs external commands; the code here reads element 0 of getExecOutputLines' result as the
     * list of output lines and requires at least two elements.
     */
    EgUtilities egutil = EgUtilities.createInstance();
    /**
     * Page size in bytes, or -5 when unknown; computeMeasures uses it to choose between the kstat
     * branch and the vmstat/prtconf branch.
     */
    double page = -5;
    /**
     * Total memory in MB from the latest non-agentless pass.
     */
    public double totalMemory = 0;
    public boolean is_group_process_with_args = false;

    public OSMemoryTest(String args[]) {
        super(args);
        this.setMeasureCount(measureCount);
        // The page size is worked out once here, before any computeMeasures call.
        calculatePageSize();

        String groupSetting = getValueForParam("Group_processes_with_arguments");

        // A null or any other value leaves the flag false.
        if (groupSetting != null && (groupSetting.equalsIgnoreCase("yes") || groupSetting.equalsIgnoreCase("true"))) {
            is_group_process_with_args = true;
        } else {
            is_group_process_with_args = false;
        }


    }

    /**
     * Sets page from the last line of the pagesize command's output, trimmed and parsed, e.g.
     * "8192" gives 8192.0. If kstat is absent, the output is short or parsing fails, it sets -5.0.
     */
    private void calculatePageSize() {
        File kstatFile = new File("/usr/bin/kstat");

        if (!kstatFile.exists()) {
            page = -5.0;
            return;
        }

        ArrayList AL = egutil.getExecOutputLines("pagesize");
        ArrayList pagesize;
        String tokenString = "";
        // Fewer than two elements in the result counts as no output.
        if (AL == null || AL.size() < 2) {
            page = -5.0;
            return;
        }
        pagesize = (ArrayList) AL.get(0);

        if (pagesize == null || pagesize.size() == 0) {
            page = -5.0;
            return;
        }
        // Only the last output line is parsed as the size.
        tokenString = (String) pagesize.get(pagesize.size() - 1);
        tokenString = tokenString.trim();

        try {

            page = Double.parseDouble(tokenString);
        } catch (Exception ex1) {
            page = -5.0;

        }
    }

    /**
     * Finds lines starting with "size" in the kstat output and converts the second token from
     * bytes to MB; e.g. 2147483648 gives 2048.0. The last matching line wins, and a negative or
     * unparseable value gives -5.0.
     */
    private double getCacheMemory() {
        String command = "/usr/bin/kstat zfs:0:arcstats:size";
        ArrayList AL = egutil.getExecOutputLines(command);
        ArrayList kstat;
        String baseString = "size";
        String line = "";
        String tokenString = "";
        double cacheMemory = -5.0;
        if (AL != null && AL.size() >= 2) {
            kstat = (ArrayList) AL.get(0);
            int no_of_lines = 0;
            if (kstat != null && kstat.size() != 0) {
                no_of_lines = kstat.size();
                for (int i = 0; i <= no_of_lines - 1; i++) {
                    line = (String) kstat.get(i);
                    line = line.trim();

                    if (line.startsWith(baseString)) {
                        StringTokenizer tokens = new StringTokenizer(line);

                        tokens.nextToken();
                        tokenString = tokens.nextToken();

                        try {
                            double num = Double.parseDouble(tokenString);

                            if (num >= 0) {
                                cacheMemory = num / 1048576;
                            } else {
                                cacheMemory = -5.0;
                            }
                        } catch (Exception ex1) {
                            cacheMemory = -5.0;
                        }

                    }
                }

                return cacheMemory;

            } else {
                return cacheMemory;
            }
        } else {
            return cacheMemory;
        }
    }

    /**
     * Returns {free MB, total MB}, each found by its kstat key and multiplied by the page size.
     * E.g. 262144 pages times 8192 bytes divided by 1048576 gives 2048.0; a key that is not found
     * leaves its entry at -5.0.
     */
    private double[] getMemValues() {
        double val[] = {-5.0, -5.0};

        String command = "/usr/bin/kstat -c pages";

        String freeMemKey = "freemem";
        String phMemKey = "physmem";
        double freeMem = -5.0;
        double totmem = -5.0;

        ArrayList AL = egutil.getExecOutputLines(command);
        ArrayList kstat;

        String line = "";
        String tokenString = "";
        if (AL != null && AL.size() >= 2) {
            kstat = (ArrayList) AL.get(0);
            int no_of_lines = 0;
            if (kstat != null && kstat.size() != 0) {
                no_of_lines = kstat.size();
                for (int i = 0; i <= no_of_lines - 1; i++) {
                    line = (String) kstat.get(i);
                    line = line.trim();

                    if (line.startsWith(freeMemKey)) {
                        StringTokenizer tokens = new StringTokenizer(line);

                        tokens.nextToken();
                        tokenString = tokens.nextToken();

                        try {
                            double num = Double.parseDouble(tokenString);

                            // Without a known page size the page count cannot be turned into
                            // bytes, so the value stays -5.0.
                            if (page >= 0) {
                                freeMem = num * page / 1048576;
                            } else {
                                freeMem = -5.0;
                            }


                        } catch (Exception ex1) {
                            freeMem = -5.0;
                        }

                        val[0] = freeMem;

                    } else if (line.startsWith(phMemKey)) {

                        StringTokenizer tokens = new StringTokenizer(line);

                        tokens.nextToken();
                        tokenString = tokens.nextToken();

                        try {
                            double num = Double.parseDouble(tokenString);

                            if (page >= 0) {
                                totmem = num * page / 1048576;
                            } else {
                                totmem = -5.0;
                            }


                        } catch (Exception ex1) {
                            totmem = -5.0;
                        }
                        val[1] = totmem;
                    }

                }

                // The cache size is added to free only when it is positive.
                double cacheMemory = getCacheMemory();

                if (cacheMemory > 0) {
                    val[0] = val[0] + cacheMemory;
                }

                return val;

            } else {
                return val;

            }
        } else {
            return val;
        }

    }

    /**
     * Does nothing in agentless mode; otherwise it gathers free and total, derives used and
     * percentage, and publishes the list. The previousData argument is not read.
     */
    public void computeMeasures(Hashtable previousData) {

        // In agentless mode it marks the test as dynamic-info and publishes no measures.
        if (meAgentless) {
            isDynamicInfoTest = true;
            return;
        }
        double freeMb = -5.0;
        double totalMb = -5.0;
        double usedMb = -5.0;
        double usedPercent = -5.0;
        ArrayList list = null;
        StringTokenizer stoken;

        String prtconfCmd = "/usr/sbin/prtconf | grep \"Mem\"";
        String vmstatCmd = "vmstat 1 2";

        // A page size of zero or less means kstat was unavailable, so vmstat and prtconf are used
        // instead.
        if (page <= 0) {

            list = egutil.getCommandOutputLines(vmstatCmd, false);
            if (list.size() > 0 && list != null) {
                // The last line of "vmstat 1 2" is the second sample; its fifth whitespace token
                // is divided by 1024, e.g. 2097152 gives 2048.0.
                String line = (String) list.get(list.size() - 1);

                stoken = new StringTokenizer(line);
                stoken.nextToken();
                stoken.nextToken();
                stoken.nextToken();
                stoken.nextToken();
                freeMb = Double.parseDouble(stoken.nextToken());
                freeMb = freeMb / 1024;
            }

            // Total comes from the prtconf "Memory size" line, or stays -5.0.
            totalMb = getTotPhysicalMem(prtconfCmd);

        } else {
            double memValues[] = getMemValues();
            if (memValues.length >= 2) {
                // Free and total are taken only as a pair; if either is negative, both stay -5.0.
                if (memValues[0] >= 0 && memValues[1] >= 0) {
                    freeMb = memValues[0];
                    totalMb = memValues[1];
                }
            }
        }
        // Used and used percent are derived only when free is known and total is at least free.
        // Example: total 8192 and free 2048 give 6144 used and 75.0%.
        if (freeMb >= 0 && totalMb >= freeMb) {
            usedMb = totalMb - freeMb;
            usedPercent = (usedMb * 100) / totalMb;
        }

        // Keeps the percentage at 100 or below.
        if (usedPercent > 100) {
            usedPercent = 100;
        }

        // The first four measures are always total, used, free and used percentage in this order.
        ArrayList addlist = new ArrayList();
        addlist.add(new Double(totalMb));
        addlist.add(new Double(usedMb));
        addlist.add(new Double(freeMb));
        addlist.add(new Double(usedPercent));

        // Padding follows measureCount: above 4 adds four -5.0 values, above 8 adds two more,
        // above 10 adds one more, giving 4, 8, 10 or 11 values.
        if (measureCount > 4) {
            addlist.add(new Double(-5.0));
            addlist.add(new Double(-5.0));
            addlist.add(new Double(-5.0));
            addlist.add(new Double(-5.0));
            if (measureCount > 8) {
                addlist.add(new Double(-5.0));
                addlist.add(new Double(-5.0));
                if (measureCount > 10) {
                    addlist.add(new Double(-5.0));
                }
            }
        }

        // Keeps the total, -5.0 when unknown, in the public field after each pass.
        totalMemory = totalMb;
        addNewMeasure(addlist);

    }

    /**
     * Reads only the first output line and requires it to start with "Memory size". The text
     * between the colon and "Megabytes" is parsed, e.g. "Memory size: 16384 Megabytes" gives
     * 16384.0; otherwise the result is -5.0.
     */
    public double getTotPhysicalMem(String command) {

        double totalmem = -5.0;
        String token;

        ArrayList list = null;
        list = egutil.getCommandOutputLines(command, false);
        if (list.size() > 0 && list != null) {
            String line = (String) list.get(0);

            if (line.startsWith("Memory size")) {

                token = line.substring(line.indexOf(":") + 1).trim();
                String tottoken = token.substring(0, token.indexOf("Megabytes"));
                totalmem = Double.parseDouble(tottoken);
            }

        }
        return totalmem;

    }
}
