/*
 * Measures reachability of a configured list of hosts. It runs fping or fping6 against each host
 * and averages the results into two measures: availability and packet loss. The constructor reads
 * packet size, count, timeout, interval and targets from test parameters. computeMeasures then
 * calls getNetworkAvailability for each target, which builds the command, runs it and parses the
 * loss summary from its output. Per-target rows collect in packetLossDD and availabilityDD for
 * MultiHostNetTest_DD to read, and freeTest replaces them with empty lists.
 */
import com.eg.IPV6Helper;
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class MultiHostNetTest extends GenericTest 
{
    int            size               = 1000;     /* packet size to be sent       */
    int            numPac             = 10;       /* Number of packets to be sent */
    int            packetInterval     = 50;       /* packet interval in milisecs  */
    int            timeOut            = 1000;     /* packet timeout in milisecs   */

    int            availability;
    double         lossPct;


    private String index;
    private String realIndex;
    private ArrayList   procList      = new ArrayList();
    private boolean isWindowsOS       = false;
    private EgUtilities egutil 		= null;

    private ArrayList resultArray     = new ArrayList();
    public ArrayList  packetLossDD    = new ArrayList();
    public ArrayList  availabilityDD  = new ArrayList();
    String[] targets = new String[0], names = new String[0];

    public MultiHostNetTest( String args [] ) 
    {
        super( args );
        setMeasureCount ( measureCount );
        index      = new String ( siteName + siteAndInfoSeparator + infoFieldSeparator );

        egutil = EgUtilities.createInstance();

        String strSize = getValueForParam("packetSize"); 
        String strCount= getValueForParam("packetCount"); 
        String strtmo  = getValueForParam("timeout");
        String strIntr = getValueForParam("packetInterval");
        String strTarg = getValueForParam("targets");

        // Parameters are checked as a chain: each is parsed only when every earlier one was valid,
        // so an invalid packet size leaves count, timeout and interval at their defaults and
        // targets empty. A value that is present but not numeric makes Integer.parseInt throw out
        // of the constructor.
        if(strSize != null && strSize.trim().length() != 0 && 
                !strSize.equalsIgnoreCase("NULL")&& !strSize.equalsIgnoreCase("none"))
        {
            size  = Integer.parseInt(strSize);
            if(strCount != null && strCount.trim().length() != 0 && 
                    !strCount.equalsIgnoreCase("NULL")&& !strCount.equalsIgnoreCase("none"))
            {
                numPac = Integer.parseInt(strCount);
                if(strtmo != null && strtmo.trim().length() != 0 && 
                        !strtmo.equalsIgnoreCase("NULL")&& !strtmo.equalsIgnoreCase("none"))
                {
                    timeOut = Integer.parseInt(strtmo);
                    // The timeout parameter is given in seconds and kept in milliseconds, so "2"
                    // becomes 2000.
                    timeOut = 1000*timeOut;
                    if(strIntr != null && strIntr.trim().length() != 0 && 
                            !strIntr.equalsIgnoreCase("NULL")&& !strIntr.equalsIgnoreCase("none"))
                    {
                        packetInterval = Integer.parseInt(strIntr);
                        // With no targets or "none", targets and names stay empty arrays and
                        // computeMeasures reports 0.0 for both measures.
                        if(strTarg != null && strTarg.length() > 0 && !strTarg.equalsIgnoreCase("none"))
                        {
                            // each target is either "address" or "name:address"
                            StringTokenizer st = new StringTokenizer(strTarg, ",");
                            targets = new String[st.countTokens()];
                            names = new String[targets.length];
                            for(int i = 0; i < targets.length; i++)
                            {
                                String temp = st.nextToken().trim();
                                int idx = temp.indexOf( ':');
                                if(idx < 0)
                                {
                                    targets[i] = temp;
                                    names[i] = temp;
                                }
                                else
                                {
                                    names[i] = temp.substring(0, idx);
                                    targets[i] = temp.substring(idx+1);
                                }
                            }
                        }

                    } 
                    else
                    {
                        logToErrorFile("Error", entity, "MultiHostNetTest : Packet Interval is not valid ..");
                    }
                }
                else
                {
                    logToErrorFile("Error", entity, "MultiHostNetTest : Timeout is not valid ..");
                }
            }
            else
            {
                logToErrorFile("Error", entity, "MultiHostNetTest : Packet Count is not valid ..");
            }
        }
        else
        {
            logToErrorFile("Error", entity, "MultiHostNetTest : Packet Size is not valid ..");
        }
    }

    @Override
    public void computeMeasures ( Hashtable computedValues )
    {
        try
        {
            int nTargets = targets.length;

            double tmpLoss = 0.0, tmpAvail = 0.0;
            for(int i = 0; i < nTargets; i++)
            {
                ArrayList lst = getNetworkAvailability(targets[i]);
                // A target whose check returned null adds no detail rows and nothing to the sums.
                if(lst == null || lst.size() < 2) continue;

                double availability = ((Double) lst.get(0)).doubleValue();
                double lossPer = ((Double) lst.get(1)).doubleValue();
                // Only positive values are summed, so the -5.0 marker for an unparsed result never
                // lowers the averages.
                if(lossPer > 0.0) tmpLoss += lossPer;
                if(availability > 0.0) tmpAvail += availability;

                // Detail rows use "~!~" between fields and "-" for the field that does not apply,
                // e.g. "web~!~100.0~!~-" and "web~!~-~!~20.0".
                availabilityDD.add(names[i]+ "~!~" + availability+ "~!~"  + "-");

                packetLossDD.add(names[i] + "~!~"+ "-"+ "~!~"+ lossPer);
                System.out.println("[MultiHostNetTest] availability - " + availability + " packetLoss -- " + lossPer);
            }

            int nNames = names.length;
            // Both sums are divided by the number of configured names, not by the number of
            // targets that answered. Losses of 0 and 20 over two names average 10, and if one of
            // three targets is skipped, the other two still share a divisor of 3.
            if(tmpLoss > 0.0) tmpLoss /= nNames;
            if(tmpAvail > 0.0) tmpAvail /= nNames;

            ArrayList lst = new ArrayList();
            lst.add (new Double( tmpAvail ));
            lst.add (new Double( tmpLoss ));
            this.addNewMeasure ( lst );

        }
        catch ( Exception ex )
        {
            String stack = EgInstallInfo.getStackTraceAsString(ex);
            this.logToErrorFile("Error", entity, stack);
        }
    }

    // get the network availability 
    // fping output line looks like:
    // <IP ADDR> : xmt/rcv/%loss = 10/10/0%, avg round trip time = .39
    private ArrayList getNetworkAvailability( String entAddr ) 
    {
        // Starts at -5.0, so output with no parsable loss summary yields -5.0 for both loss and
        // availability.
        double lossPct = -5.0;
        String cmd = "";

        boolean isIpv4 = false, isIpv6 = false;
        isIpv4 = IPV6Helper.validateIPV4 ( entAddr );
        // An IPv4 address is probed with fping and an IPv6 address with fping6. Anything else must
        // pass isHostName and is then probed with fping.
        if ( isIpv4 == true )
        {
            cmd = new String ( "fping -q -e -p " + packetInterval  +
                    " -b " + size + " -c " + numPac + " -t " + timeout
                    + " " + entAddr);
        } 
        else
        { 
            isIpv6 = IPV6Helper.validateIPV6 ( entAddr );
            if(isIpv6 == true)
                cmd = new String ( "fping6 -q -e -p " + packetInterval  +
                        " -b " + size + " -c " + numPac + " -t " + timeout
                        + " " + entAddr);
        }


        if( isIpv4 == false && isIpv6 == false)
        {
            // The host name is checked before it is joined into the command string; a name that
            // fails is logged and yields null.
            if ( !isHostName ( entAddr ) )
            {
                logToErrorFile( "ERROR", entity, "MultiHostNetTest : Target is not a valid host name : " + entAddr );
                return null;
            }
            cmd = new String ( "fping -q -e -p " + packetInterval  +
                    " -b " + size + " -c " + numPac + " -t " + timeout
                    + " " + entAddr);
        }

        System.out.println("[MultiHostNetTest] cmd -- " + cmd);
        // Element 0 of the result is read as error lines and element 1 as output lines; fewer than
        // two elements leaves nothing to parse.
        ArrayList totOutList = EgUtilities.createInstance().getExecOutputLines( cmd );
        System.out.println("[MultiHostNetTest] totOutList -- " + totOutList);
        if(totOutList == null || totOutList.size() < 2) 
        {
            logToErrorFile( "ERROR", entity,"");
            return null;
        }
        ArrayList errList = (ArrayList) totOutList.get(0);
        // Error lines are logged, but parsing continues because the output list may still hold a
        // summary.
        if ( errList != null && errList.size () > 0 )
        {
            String szL = errList.toString();
            logToErrorFile("ERROR", entity, "Could not execute command : " + cmd);
            logToErrorFile("ERROR", entity, szL);
        }

        ArrayList outList = new ArrayList();
        if ( totOutList != null && totOutList.size() > 0 )
            outList = (ArrayList) totOutList.get(1);
        if(outList == null || outList.size() == 0) return null;

        int sz = outList.size();

        // keeps the last matched "xmt/rcv/%loss" value
        String tempStr = "";
        // A line without the marker sets substr to the previous tempStr, so the value from the
        // last matching line survives to the end of the loop.
        for(int index = 0; index < sz; index++)
        {
            String temp = (String) outList.get(index);
            if(temp == null) continue;
            int ssIdx = temp.indexOf("xmt/rcv/%loss =");
            // The summary ends at the first comma, or at the end of the line when no reply came
            // back (no min/avg/max part), and must come after the marker for the line to match.
            int eeIdx = temp.indexOf(",");
            if(eeIdx < 0) eeIdx = temp.length();
            String substr = tempStr;
            if(ssIdx > -1 && eeIdx > -1 && ssIdx < eeIdx)
                substr = temp.substring(ssIdx + "xmt/rcv/%loss =".length(), eeIdx);

            substr = substr.trim();
            temp = substr;

            tempStr = temp.trim();
        }
        double availability = 0;

        StringTokenizer st = new StringTokenizer(tempStr, "/%");

        // Splitting on '/' and '%' gives sent, received and loss, so "10/8/20%" gives a loss of
        // 20. Any other token count leaves the loss at -5.0.
        if(st.countTokens() == 3)
        {
            String str = st.nextToken();
            str = st.nextToken();
            str = st.nextToken();
            lossPct= Double.parseDouble(str); 
        }

        if(lossPct >= 100.0) lossPct = 100.0;

        // Availability is all-or-nothing: 100% loss gives 0, any loss below 100 (e.g. 20) gives
        // 100, and the -5.0 marker passes through unchanged.
        if(lossPct == 100.0) availability = 0.0;
        else if(lossPct < 0.0) availability = -5.0; 
        else availability = 100.0;

        ArrayList lst = new ArrayList();
        // The order, availability then loss, is the order computeMeasures reads with get(0) and
        // get(1).
        lst.add ( new Double(availability));
        lst.add( new Double( lossPct ) );

        return lst;

    }

    private static boolean isHostName( String host )
    {
        // Accepts up to 253 characters that start with a letter, digit or underscore and continue
        // with those or '.' and '-'. A target containing spaces or any other character therefore
        // never reaches the command.
        return host != null && host.length() <= 253
                && host.matches("[A-Za-z0-9_][A-Za-z0-9_.-]*");
    }

    /**
     * Splits on the whole delimiter string, not on single characters as StringTokenizer does, and
     * keeps empty fields. "a, b," with "," gives "a", "b" and "", and null or empty input gives an
     * empty list.
     */
    private ArrayList myTokenizer(String szInput, String delim)
    {
       if(szInput == null || szInput.length() == 0) return new ArrayList();

       ArrayList tokens = new ArrayList();
       int index = -1;
       String szToken = null;
       int ss = 0;

       index = szInput.indexOf(delim);
       while(index >= 0)
       {
           szToken = szInput.substring(ss, index);
           tokens.add(szToken.trim());
           ss = index + delim.length();
           index = szInput.indexOf(delim, ss);
       }

       szToken = szInput.substring(ss);
       tokens.add(szToken.trim());

       return tokens;
    }

    @Override
    public void freeTest()
    {
       // computeMeasures only appends to these lists, so rows from an earlier run remain until
       // they are replaced here.
       packetLossDD   = new ArrayList();
       availabilityDD   = new ArrayList();
       resultArray       = new ArrayList();
    }
}
