/*
 * Reads each interface's IPv4 address and netmask from ifconfig output, skipping loopback and
 * zoned interfaces. It then adds one gateway string taken from the routing table and one DNS
 * string taken from resolv.conf, and reports one measure row per interface. computeMeasures runs
 * three passes in order. The interface pass fills devIpInfo and ipaddrList. The routing pass uses
 * ipaddrList to leave this host's own addresses out of the gateway list. The final loop writes the
 * two shared strings into fixed slots of every interface list. Nothing runs in agentless mode, and
 * an empty interface listing only sets configError.
 */
import com.egurkha.util.EgUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class IpSettings_cf extends GenericTest {

    public IpSettings_cf(String[] args) {
        super(args);
        setMeasureCount(11);
        setConfigInfoTestFlag(true);
    }

    public void computeMeasures(Hashtable serverInfo) {

        if (!meAgentless) {
            try {

                EgUtilities eg = EgUtilities.createInstance();

                // key=ifdev, value=ArrayList of the interface's values
                Hashtable devIpInfo = new Hashtable();

                // ipaddrList gathers each IPv4 address written into an address group, without
                // duplicates, so the routing pass can drop destinations that belong to this host.
                ArrayList ipaddrList = new ArrayList();
                // egrep -v drops every line containing IPv6 or inet6, so only IPv4 address lines
                // reach the parser.
                ArrayList lines = eg.getCommandOutputLines("ifconfig -a | egrep -v 'IPv6|inet6'");

                // With no output there are no interfaces to report, so the test flags a
                // configuration error instead of emitting empty rows.
                if (lines == null || lines.size() == 0) {
                    configError = true;
                    return;
                }

                // Parser state carried across lines: ifdev names the interface whose indented
                // lines are being read, while ipaddr and netmask hold the last parsed values and
                // are not reset when a new interface header appears.
                String ifdev = "";
                String ipaddr = "-";
                String netmask = "-";
                String ipv6addr  = "-";
                ArrayList arLst = new ArrayList();
                int sz = lines.size();

                String lineStr;
                int pos = 0;
                int subIndex = 0;
                // zoned is set when any indented line of the current interface mentions a zone,
                // and it keeps that interface out of devIpInfo.
                boolean zoned = false;

                for (int i = 0; i < sz; i++) {
                    try {

                        lineStr = (String) lines.get(i);
                        // Lines without a leading tab start a new interface block; tab-indented
                        // lines carry that interface's address details.
                        if (!lineStr.startsWith("\t")) {

                            // new dev...
                            pos = lineStr.indexOf(" ");
                            if (pos > 0) {

                                // The finished interface is stored only if it produced at least
                                // one address group and was not marked zoned; a later interface
                                // with the same name replaces it in the table.
                                if (!zoned && arLst.size() != 0) {
                                    devIpInfo.put(ifdev, arLst);
                                }

                                arLst = new ArrayList();
                                // The name is the text before the first space with any trailing
                                // colon removed, so a header such as net0: flags=... gives net0.
                                ifdev = lineStr.substring(0, pos);

                                if (ifdev.endsWith(":")) {
                                    ifdev = ifdev.substring(0, ifdev.length() - 1);
                                }

                                ifdev = ifdev.trim();
                                zoned = false;

                            }
                        } else {
                            // Every indented line of an interface whose name starts with lo is
                            // ignored, so such devices never fill a list and are never reported.
                            if (ifdev.startsWith("lo")) {
                                continue;
                            }

                            ipv6addr  = "-";
                            // inet ...
                            pos = -1;

                            if (lineStr.indexOf("zone ") >= 0) {
                                // This ipaddr is zoned. Doesnt matter if we missed the netmask or ipaddr value (if it happened) 

                                // sometimes it shows multiple ipaddr. 
                                // One is for zone. Next is actual server ipaddr.
                                // We ignore the zoned ipaddr in that case.
                                zoned = true;

                            } else {
                                pos = lineStr.indexOf("inet ");

                                if (pos > 0) {
                                    subIndex = pos + 5;
                                    ipaddr = lineStr.substring(subIndex, lineStr.indexOf(" ", subIndex));
                                }

                                pos = -1;

                                pos = lineStr.indexOf("netmask");
                                if (pos > 0) {
                                    // Adding 8 skips "netmask " together with its space, so the
                                    // same sample line gives ffffff00.
                                    subIndex = pos + 8;
                                    netmask = lineStr.substring(subIndex, lineStr.indexOf(" ", subIndex));
                                }else{
                                   // Without a netmask, an inet6 address on the line is appended
                                   // to ipaddr after a comma, or becomes ipaddr when ipaddr is
                                   // empty.
                                   pos = lineStr.indexOf("inet6 ");
                                   if (pos >= 0){
                                      subIndex = pos + 6;
				      String tempAddress = lineStr.substring(subIndex, lineStr.indexOf(" ",subIndex ));
				      System.out.println("ipv6 address = " +tempAddress );
				      if (tempAddress != null) tempAddress = tempAddress.trim() ;
                                      if (ipaddr != null && ipaddr.length() > 0) {
                                          ipaddr += ", " + tempAddress;
                                      } else {
                                          ipaddr = tempAddress;
                                      }
                                   }
                                }

                                   // the values are stored on the netmask line itself
                                   if (netmask == null || netmask.length() == 0) {
                                   } else {
					// Each address group adds ten slots: four "-" placeholders, the address at
					// index 4, the netmask at index 5, then four more placeholders. The reporting
					// loop later overwrites indexes 6 and 8 of the first group with the gateways
					// and the DNS servers.
					arLst.add(ipv6addr);
					arLst.add(ipv6addr);
					arLst.add(ipv6addr);
					arLst.add(ipv6addr);

                                        arLst.add(ipaddr);                 // ipv4 address
				        if (!ipaddrList.contains(ipaddr)){
				        	ipaddrList.add(ipaddr);
				        }

					arLst.add(netmask);                // ipv4 subnet mask
					arLst.add(ipv6addr);               // replaced by the gateways below
					arLst.add(ipv6addr);
					arLst.add(ipv6addr);               // replaced by the DNS servers below
					arLst.add(ipv6addr);
                                        // Clearing netmask after a group is written stops a
                                        // following line that has no netmask of its own from
                                        // adding a second group with the same values.
                                        netmask = "";
                                        ipv6addr  = "-";
                                   }
                            }
                        }
                    } catch (Exception ex) {
                        // A line that throws is printed and skipped, and ifdev, arLst and the
                        // other parser state keep their current values.
                        ex.printStackTrace();
                    }
                }
                // The last interface has no following header to trigger storing it, so it is
                // stored here under the same rule.
                if (!zoned && arLst.size() != 0) {
                    devIpInfo.put(ifdev, arLst);
                }

                String gwStr = "-";
                String dnsStr = "-";
                try {
                    // tail +5 starts at the fifth line of the routing table, which skips its
                    // header lines.
                    ArrayList gwLines = eg.getCommandOutputLines("netstat -rn | tail +5");
                    if (gwLines != null && gwLines.size() > 0) {
                        ArrayList destIpList = new ArrayList();

                       
                        String gwLine = null;
                        // Once there is output the default "-" is cleared; if no value survives
                        // the filters, the reporting loop turns the empty string back into "-".
                        gwStr = "";
                        for (int i = 0; i < gwLines.size(); i++) {
                            gwLine = ((String) gwLines.get(i)).trim();
			    // Parsing stops at the IPv6 section, so only IPv4 routes are considered.
			    if(gwLine.startsWith("Routing Table: IPv6")) break;
                            String dst = null;
                            StringTokenizer st = new StringTokenizer(gwLine);
                            int ntokens = st.countTokens();
                            // Only rows of five or six whitespace-separated fields count, and the
                            // value collected from each is its second field.
                            if (ntokens < 5 || ntokens > 6) {
                                continue;
                            }
			       
                            st.nextToken();
                            dst = st.nextToken();

                            // dst ip CAN NOT be 0.0.0.0 or loopback - we filter that...
                            // Also remove duplicates here, if any are present...

                            if (dst.equalsIgnoreCase("0.0.0.0") || dst.equalsIgnoreCase("127.0.0.1") || destIpList.contains(dst) || ipaddrList.contains(dst)) {
                            } else {
                                destIpList.add(dst);
                            }
                        }

                        // Now, join the nextGateway values into one string...
                        for (int i = 0; i < destIpList.size(); i++) {
                            String tmpStr = (String) destIpList.get(i);
                            if (i == 0) {
                                gwStr = tmpStr;
                            } else {
                                gwStr += (", " + tmpStr);
                            }
                        }

                    }

                } catch (Exception ex) {
                    // Any failure in the routing pass falls back to "-" instead of ending the
                    // test.
                    gwStr = "-";
                }


                // fill up nextGateway & DNS fields ...

                if (new File("/etc/resolv.conf").exists()) {
                    ArrayList dnsLines = eg.getCommandOutputLines("cat /etc/resolv.conf");
                    String nsStr = "";
                    if (dnsLines != null && dnsLines.size() > 0) {
                        String dnsLine;
                        for (int i = 0; i < dnsLines.size(); i++) {
                            dnsLine = (String) dnsLines.get(i);
                            if (dnsLine.indexOf("No nameservers found") >= 0) {
                                continue;
                            }

                            // Only lines whose trimmed text starts with nameserver count, and the
                            // second whitespace-separated token of each is appended in file order.
                            if (!dnsLine.trim().startsWith("nameserver")) {
                                continue;
                            }

                            // just stacking up all the nameservers into one string..
                            StringTokenizer st = new StringTokenizer(dnsLine);
                            st.nextToken();
                            if (nsStr.length() == 0) {
                                nsStr = st.nextToken();
                            } else {
                                nsStr += (", " + st.nextToken());
                            }
                        }

                    }

                    // dnsStr stays "-" when the file is missing or lists no nameservers.
                    if (nsStr.length() != 0) {
                        dnsStr = nsStr;
                    }

                }


                String key = "";
                ArrayList tempValues = null;
                // Every stored interface gets the same gateway and DNS strings in indexes 6 and 8
                // of its list before the list is reported under the interface name.
                for (Enumeration ifdevs = devIpInfo.keys(); ifdevs.hasMoreElements(); ) {
                    key = (String) ifdevs.nextElement();
                    tempValues = (ArrayList) devIpInfo.get(key);

                    // element 6 of the list - 'nextGateway'
                    if (gwStr == null || gwStr.trim().length() == 0) {
                        gwStr = "-";
                    }
                    tempValues.set(6, gwStr);

                    // element 8 of the list - DNS
                    if (dnsStr == null || dnsStr.trim().length() == 0) {
                        dnsStr = "-";
                    }
                    tempValues.set(8, dnsStr);

                    addNewMeasure(key, tempValues);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any exception outside the per-line parser and the routing pass is printed and
                // marks a configuration error.
                configError = true;
            }
        }
    } //computeMeasures ends

    public static void main(String[] args) {
        // Runs one collection pass with an empty server map, for command-line use.
        new IpSettings_cf(args).computeMeasures(new Hashtable());
    }
}
