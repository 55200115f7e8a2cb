/*
 * Turns the per-VM rows gathered by collectMetrics into one measure list per VM, and keeps the raw
 * values between calls so that each pass can report changes since the last one. Each pass looks up
 * the VM table for reportingName in vmsHash and uses only rows with at least 37 string fields. It
 * maps the status text to a numeric code and parses the numeric fields, with -5.0 standing for
 * missing or unreadable values. It stores 15 raw values per VM name in currentDataHash and, for
 * names already in previousDataHash, subtracts the stored values to get differences. Disk sizes
 * are scaled and a remaining amount and percentage are derived; after all rows, currentDataHash is
 * copied into previousDataHash for the next call.
 */
import com.eg.EgLangInfo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class OSHvVmTest extends OpenStackHvTestBase {

    /**
     * Raw values from the last pass that found VMs, keyed by VM name; each list holds 15 Doubles
     * in the order built into currentDataList below.
     */
    public Hashtable previousDataHash = new Hashtable(); //<vm name, list of raw values>
    /**
     * Raw values of the pass in progress, keyed by VM name. It is replaced at the start of each
     * computeMeasures call and by freeTest.
     */
    public Hashtable currentDataHash = new Hashtable(); //<vm name, list of raw values>

    /**
     * Passes the input arguments to the base class, sets the inherited measure count and sets the
     * inherited isNewDynamicInfoTest flag.
     */
    public OSHvVmTest(String[] sarrInputData) {
        super(sarrInputData);
        this.setMeasureCount(measureCount);
        isNewDynamicInfoTest = true;
    }

    /**
     * Drops only the current-pass values; previousDataHash is kept, so the next call can still
     * compute differences.
     */
    public void freeTest() {
        currentDataHash = new Hashtable();
    }

    /**
     * Runs one collection pass and publishes one 24-value measure list per usable VM row; the
     * previousData argument is not read, because the earlier values come from the previousDataHash
     * field.
     */
    public void computeMeasures(Hashtable previousData) {
        try {

            // Reset first so that VMs missing from this pass are not carried into previousDataHash
            // at the end.
            currentDataHash = new Hashtable();
            collectMetrics();

            // The table for this reporting name maps a VM id to an ArrayList of String fields.
            Hashtable vms = (Hashtable) vmsHash.get(reportingName);

            // With no table or an empty one, nothing is published and previousDataHash keeps its
            // older values, because the copy at the end sits inside this block.
            if (vms != null && vms.size() != 0) {
                Enumeration ids = vms.keys();
                while (ids.hasMoreElements()) {
                    String id = (String) ids.nextElement();
                    if (id != null && id.trim().length() != 0) {
                        ArrayList row = (ArrayList) vms.get(id);
                        // The highest index read below is 35, so shorter rows are skipped without
                        // a measure.
                        if (row != null && row.size() >= 37) {

                            // The VM name at index 1 is the key for both hashes and for
                            // addNewMeasure; two ids with the same name overwrite each other in
                            // currentDataHash.
                            String vmName = (String) row.get(1);

                            String val_vcpu_item = (String) row.get(12);
                            double vcpu_item = getDoubleValue(val_vcpu_item);

                            String vmStatus = (String) row.get(11);
                            // Status names are matched case-insensitively to fixed codes from
                            // 100.0 for ACTIVE down to 10.0 for STOPPED; e.g. "paused" gives 80.0,
                            // and any unlisted status stays -5.0.
                            double vmStatusCode = -5.0;
                            if (vmStatus.equalsIgnoreCase(
                                    "ACTIVE")) {
                                vmStatusCode = 100.0;
                            } else if (vmStatus.equalsIgnoreCase(
                                    "BUILDING")) {
                                vmStatusCode = 90.0;
                            } else if (vmStatus.equalsIgnoreCase(
                                    "ERROR")) {
                                vmStatusCode = 85.0;
                            } else if (vmStatus.equalsIgnoreCase(
                                    "PAUSED")) {
                                vmStatusCode = 80.0;
                            } else if (vmStatus.equalsIgnoreCase(
                                    "SUSPENDED")) {
                                vmStatusCode = 75.0;
                            } else if (vmStatus.equalsIgnoreCase(
                                    "RESCUED")) {
                                vmStatusCode = 70.0;
                            } else if (vmStatus.equalsIgnoreCase(
                                    "RESIZED")) {
                                vmStatusCode = 60.0;
                            } else if (vmStatus.equalsIgnoreCase(
                                    "SHELVED_OFFLOADED")) {
                                vmStatusCode = 50.0;
                            } else if (vmStatus.equalsIgnoreCase(
                                    "SHELVED")) {
                                vmStatusCode = 40.0;
                            } else if (vmStatus.equalsIgnoreCase(
                                    "SOFT_DELETED")) {
                                vmStatusCode = 30.0;
                            } else if (vmStatus.equalsIgnoreCase(
                                    "DELETED")) {
                                vmStatusCode = 20.0;
                            } else if (vmStatus.equalsIgnoreCase(
                                    "STOPPED")) {
                                vmStatusCode = 10.0;
                            }

                            String cpu_util = (String) row.get(14);
                            String mem_util = (String) row.get(15);
                            String disk_util = (String) row.get(17);
                            String mem_list = (String) row.get(16);
                            String memctrl_avail = (String) row.get(18);
                            String val_cpu_cores = (String) row.get(19);
                            double cpu_cores = -5.0;
                            try {
                                if (Integer.parseInt(val_cpu_cores) == -1) {
                                }
                            } catch (Exception ne) {
                                // ignore exception
                            }

                            String rx_kbps = (String) row.get(20);
                            String tx_kbps = (String) row.get(21);
                            String net_kbps = (String) row.get(22);
                            String rx_utility = (String) row.get(23);
                            String tx_utility = (String) row.get(24);

                            String read_kbps = (String) row.get(25);
                            String write_kbps = (String) row.get(26);
                            String disk_kbps = (String) row.get(27);
                            String disk_size = (String) row.get(28);
                            String disk_bufsize = (String) row.get(35);

                            String memoryctrl_delay = (String) row.get(30);
                            String totalcpu_delay = (String) row.get(31);

                            String unavailabilitytime_kb = (String) row.get(32);
                            String usedafteravailbale_kb = (String) row.get(33);

                            // Each parse gives -5.0 for a null, blank or unparseable string, so a
                            // missing field becomes -5.0 rather than an error.
                            double cpu_util1 = getDoubleValue(cpu_util);
                            double mem_util1 = getDoubleValue(mem_util);
                            double disk_util1 = getDoubleValue(disk_util);
                            double mem_list1 = getDoubleValue(mem_list);
                            double memctrl_avail1 = getDoubleValue(memctrl_avail);
                            double rx_kbps1 = getDoubleValue(rx_kbps);
                            double tx_kbps1 = getDoubleValue(tx_kbps);
                            double read_kbps1 = getDoubleValue(read_kbps);
                            double write_kbps1 = getDoubleValue(write_kbps);
                            double rx_utility1 = getDoubleValue(rx_utility);
                            double tx_utility1 = getDoubleValue(tx_utility);
                            double net_kbps1 = getDoubleValue(net_kbps);
                            double disk_kbps1 = getDoubleValue(disk_kbps);

                            double val_unavailabilitytime = getDoubleValue(unavailabilitytime_kb);
                            double val_usedafteravailbale = getDoubleValue(usedafteravailbale_kb);

                            // Both this list and the stored previous list are read back by
                            // position 0 to 14, so adding, removing or reordering entries changes
                            // what each difference below measures.
                            ArrayList currentDataList = new ArrayList();
                            currentDataList.add(new Double(rx_kbps1));
                            currentDataList.add(new Double(tx_kbps1));
                            currentDataList.add(new Double(tx_utility1));
                            currentDataList.add(new Double(read_kbps1));

                            currentDataList.add(new Double(cpu_util1));
                            currentDataList.add(new Double(mem_util1));
                            currentDataList.add(new Double(disk_util1));
                            currentDataList.add(new Double(mem_list1));
                            currentDataList.add(new Double(memctrl_avail1));
                            currentDataList.add(new Double(net_kbps1));
                            currentDataList.add(new Double(rx_utility1));
                            currentDataList.add(new Double(write_kbps1));
                            currentDataList.add(new Double(disk_kbps1));
                            currentDataList.add(new Double(val_unavailabilitytime));
                            currentDataList.add(new Double(val_usedafteravailbale));

                            // Stored before the comparison; the delta code reads this list back by
                            // position.
                            currentDataHash.put(vmName, currentDataList);

                            // Every difference starts at -5.0, which is what a VM with no entry
                            // from the last pass reports.
                            double diff_val_rx = -5.0, diff_val_tx = -5.0, diff_vcpu_time = -5.0, diff_val_read = -5.0, diff_val_write = -5.0, diff_vsize = -5.0, diff_vdisk = -5.0, diff_rxkbps = -5.0, diff_txkbps = -5.0, diff_readkbps = -5.0, diff_writekbps = -5.0, diff_rx_utility = -5.0, diff_tx_utility = -5.0, diff_net = -5.0, diff_disk = -5.0;
                            // Only VMs present in the last pass get differences; the loop walks
                            // the keys to find the one equal to vmName.
                            if (previousDataHash.containsKey(vmName)) {
                                Enumeration names = previousDataHash.keys();
                                while (names.hasMoreElements()) {
                                    String name = (String) names.nextElement();
                                    if (name != null && name.trim().length() != 0 && name.equals(vmName)) {
                                        ArrayList previousDataList = (ArrayList) previousDataHash.get(name);
                                        // Each position holds what was added at that position of
                                        // currentDataList, e.g. position 0 is rx_kbps1 and
                                        // position 4 is cpu_util1, whatever the local variable is
                                        // called.
                                        double prev_vcpu_time = ((Double) previousDataList.get(0)).doubleValue();
                                        double prev_val_rx = ((Double) previousDataList.get(1)).doubleValue();
                                        double prev_val_tx = ((Double) previousDataList.get(2)).doubleValue();
                                        double prev_val_read = ((Double) previousDataList.get(3)).doubleValue();
                                        double prev_val_write = ((Double) previousDataList.get(4)).doubleValue();

                                        double prev_vsize = ((Double) previousDataList.get(5)).doubleValue();
                                        double prev_vdisk = ((Double) previousDataList.get(6)).doubleValue();

                                        double prev_rxkbps = ((Double) previousDataList.get(7)).doubleValue();
                                        double prev_txkbps = ((Double) previousDataList.get(8)).doubleValue();
                                        double prev_readkbps = ((Double) previousDataList.get(9)).doubleValue();
                                        double prev_writekbps = ((Double) previousDataList.get(10)).doubleValue();
                                        double prev_rx_utility = ((Double) previousDataList.get(11)).doubleValue();
                                        double prev_tx_utility = ((Double) previousDataList.get(12)).doubleValue();
                                        double prev_netKBPS = ((Double) previousDataList.get(13)).doubleValue();
                                        double prev_diskKBPS = ((Double) previousDataList.get(14)).doubleValue();

                                        double curr_vcpu_time = ((Double) currentDataList.get(0)).doubleValue();
                                        double curr_val_rx = ((Double) currentDataList.get(1)).doubleValue();
                                        double curr_val_tx = ((Double) currentDataList.get(2)).doubleValue();
                                        double curr_val_read = ((Double) currentDataList.get(3)).doubleValue();
                                        double curr_val_write = ((Double) currentDataList.get(4)).doubleValue();
                                        double curr_vsize = ((Double) currentDataList.get(5)).doubleValue();
                                        double curr_vdisk = ((Double) currentDataList.get(6)).doubleValue();

                                        double curr_rxkbps = ((Double) currentDataList.get(7)).doubleValue();
                                        double curr_txkbps = ((Double) currentDataList.get(8)).doubleValue();
                                        double curr_readkbps = ((Double) currentDataList.get(9)).doubleValue();
                                        double curr_writekbps = ((Double) currentDataList.get(10)).doubleValue();
                                        double curr_rx_utility = ((Double) currentDataList.get(11)).doubleValue();
                                        double curr_tx_utility = ((Double) currentDataList.get(12)).doubleValue();
                                        double curr_netKBPS = ((Double) currentDataList.get(13)).doubleValue();
                                        double curr_diskKBPS = ((Double) currentDataList.get(14)).doubleValue();

                                        // Each difference is the current value minus the previous
                                        // one; a negative result is kept as it is.
                                        diff_vcpu_time = curr_vcpu_time - prev_vcpu_time;
                                        diff_val_rx = curr_val_rx - prev_val_rx;
                                        diff_val_tx = curr_val_tx - prev_val_tx;
                                        diff_val_read = curr_val_read - prev_val_read;
                                        diff_val_write = curr_val_write - prev_val_write;

                                        // Only a positive write difference is divided by one
                                        // billion, e.g. 3,000,000,000 becomes 3.0; zero or
                                        // negative results stay unscaled.
                                        if (diff_val_write > 0) {
                                            diff_val_write = diff_val_write / (1000 * 1000 * 1000);
                                        }

                                        diff_vsize = curr_vsize - prev_vsize;
                                        diff_vdisk = curr_vdisk - prev_vdisk;

                                        diff_rxkbps = curr_rxkbps - prev_rxkbps;
                                        // Positive differences are divided by 1024, e.g. 4096
                                        // becomes 4.0; zero or negative results stay unscaled.
                                        if (diff_rxkbps > 0) {
                                            diff_rxkbps = diff_rxkbps / 1024;
                                        }
                                        diff_txkbps = curr_txkbps - prev_txkbps;
                                        if (diff_txkbps > 0) {
                                            diff_txkbps = diff_txkbps / 1024;
                                        }
                                        diff_readkbps = curr_readkbps - prev_readkbps;
                                        diff_writekbps = curr_writekbps - prev_writekbps;
                                        diff_rx_utility = curr_rx_utility - prev_rx_utility;
                                        diff_tx_utility = curr_tx_utility - prev_tx_utility;
                                        diff_net = curr_netKBPS - prev_netKBPS;
                                        diff_disk = curr_diskKBPS - prev_diskKBPS;
                                    }
                                }
                            }

                            double vmtotalGB = -5.0;
                            double vmreserveGB = -5.0;
                            double vmremainingGB = -5.0;
                            double vmreservePercentage = -5.0;

                            // A positive disk size is divided by 1024, e.g. 51200 becomes 50.0;
                            // zero stays 0 and -5.0 stays -5.0.
                            vmtotalGB = getDoubleValue(disk_size);
                            if (vmtotalGB > 0) {
                                vmtotalGB = vmtotalGB / 1024;
                            }

                            vmreserveGB = getDoubleValue(disk_bufsize);

                            // A positive buffer size is divided by 1024, then passed through round
                            // with 2 and EgLangInfo.getDoubleValue; e.g. 5120 becomes 5.0.
                            if (vmreserveGB > 0) {
                                vmreserveGB = EgLangInfo.getDoubleValue(this.round(vmreserveGB / 1024, 2));
                            }
                            // Remaining is derived only when both parts are non-negative, e.g.
                            // total 50.0 and reserve 5.0 give 45.0; otherwise it stays -5.0.
                            if (vmtotalGB >= 0 && vmreserveGB >= 0) {
                                vmremainingGB = vmtotalGB - vmreserveGB;
                                vmremainingGB = EgLangInfo.getDoubleValue(this.round(vmremainingGB, 2));
                            }

                            // With total 50.0 and remaining 45.0 this gives 90.0; if either input
                            // is -5.0, the result is -5.0.
                            vmreservePercentage = percentageCompute(vmtotalGB, vmremainingGB);

                            // Only a positive percentage is passed through round; 0 and -5.0 are
                            // kept as they are.
                            if (vmreservePercentage > 0) {
                                vmreservePercentage = EgLangInfo.getDoubleValue(this.round(vmreservePercentage, 2));
                            }

                            double val_memctrl_delay = getDoubleValue(memoryctrl_delay);
                            double val_totalcpu_delay = getDoubleValue(totalcpu_delay);

                            // The 24 values are published in this fixed order, which is the order
                            // the measures are reported in.
                            ArrayList list = new ArrayList();
                            list.add(new Double(vcpu_item));
                            list.add(new Double(vmStatusCode));
                            list.add(new Double(diff_val_write));
                            list.add(new Double(diff_vsize));
                            list.add(new Double(diff_vdisk));
                            list.add(new Double(diff_rxkbps));
                            list.add(new Double(diff_txkbps));
                            list.add(new Double(cpu_cores));
                            list.add(new Double(diff_vcpu_time));
                            list.add(new Double(diff_val_rx));
                            list.add(new Double(diff_readkbps));
                            list.add(new Double(diff_writekbps));
                            list.add(new Double(diff_val_tx));
                            list.add(new Double(diff_val_read));
                            list.add(new Double(diff_rx_utility));
                            list.add(new Double(diff_tx_utility));

                            list.add(new Double(vmtotalGB));
                            list.add(new Double(vmreserveGB));
                            list.add(new Double(vmremainingGB));
                            list.add(new Double(vmreservePercentage));
                            list.add(new Double(val_memctrl_delay));
                            list.add(new Double(val_totalcpu_delay));
                            list.add(new Double(diff_net));
                            list.add(new Double(diff_disk));

                            // Published under the VM name, so each VM gets its own measure row.
                            addNewMeasure(vmName, list);
                        }
                    }
                }
                // Copied only after every row has been processed. An exception part way through
                // skips the copy and leaves the older values in place; the copy is shallow, but
                // currentDataHash is replaced rather than changed on the next call.
                previousDataHash = (Hashtable) currentDataHash.clone();
            }
        } catch (Exception e) {
            // Any exception ends the whole pass; it is printed, written to the error file with its
            // stack trace and printed as a stack trace.
            System.out.println("[OSHvVmTest]" + " Exception occured while calling the computeMeasures method " + e);
            logToErrorFile("ERROR", "OSHvVmTest", EgInstallInfo.getStackTraceAsString(e));
            e.printStackTrace();
        }
    }

    /**
     * Returns remaining as a percentage of total, capped at 100, or -5.0 if either input is
     * negative. A zero total gives infinity, which the cap turns into 100, or NaN when remaining
     * is also 0.
     */
    private static double percentageCompute(double total, double remaining) {
        double val = -5.0;
        if (total >= 0 && remaining >= 0) {
            val = (remaining / total) * 100;
        }

        if (val >= 100) {
            val = 100;
        }
        return val;
    }

    /**
     * Trims and parses the value through EgLangInfo, giving -5.0 for null, blank or any parse
     * failure.
     */
    private static double getDoubleValue(String val) {
        double retVal = -5.0;
        try {
            if (val == null || val.trim().length() == 0) {
                return retVal;
            }
            retVal = EgLangInfo.getDoubleValue(val.trim());

        } catch (Exception e) {
            retVal = -5.0;
        }
        return retVal;
    }
}
