/*
 * Checks whether a remote application server, described by "key:value" arguments, can be reached,
 * and records the outcome as display rows. The constructor parses the arguments into public
 * fields: it decrypts the passwords, URL-encodes the names and picks the URL scheme. It then
 * derives the lookup key and the IP flag and calls validate. validate runs the inherited host,
 * port and connector-port checks in that order and appends status rows to validationMsgs, which
 * getValidationMsgs returns. getNBTName, isIpAddress and checkForTimeout are helpers;
 * checkForTimeout polls a ConnectionThread until it sets done or the timeout runs out.
 */
import com.eg.EgConfigInfo;
import com.egurkha.util.EgUtilities;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class WebsphereValidator extends EgServerValidator {

    public String reportingName = "";
    public String test = "";
    public String host = "";
    public String port = "";
    public String isAgentLess = "";
        public String alMode = "";
	public String alUser = "";
	public String alPassword = "";
    public String uri = "egurkha/Websphere.jsp";
    public String webServerPort = "80";
    public String url = "";
    public String connectorport = "none";
    /**
     * If no -user or -password argument is given, these "none" defaults are still URL-encoded and
     * encrypted during parsing.
     */
    public String user = "none";
    public String password = "none";
    public String serverHostName = null;
    public String serverName = null;
    public String nodeName = null;
    public String ssl = null;
    public boolean isSsl = false;
    /**
     * Private and never set before the constructor's check, so it always ends up at the two-minute
     * default.
     */
    private long timeout;


    public boolean isConnectivityOk = false;
    public boolean isTableInfoComing=true;
    public boolean meAgentLess = false;
    public String connectivityMsg="";
    public String subject = "WORKING_TESTS";
    public String key = "";
    public String errorMsg = "error";
    public String validationMsg="";
    public String validationErrorMsg="";
    public boolean isFromManager = false;
    public boolean isTargetIp = true;

    /**
     * Created by the constructor before validate runs; each entry has the form "label$#$status".
     */
    public ArrayList validationMsgs = null;
    public Hashtable validationErrorMap = new Hashtable();


    public WebsphereValidator(String[] inputArray,Boolean isFromManager) {
        super(inputArray);

        if(inputArray != null && inputArray.length > 0) {
            for(int i=0; i < inputArray.length; i++) {
                String entry = inputArray[i];
                String inputKey = entry.substring(0,entry.indexOf(":"));
                String inputVal = entry.substring(entry.indexOf(":")+1);

                inputKey = inputKey.trim();

                if(inputKey != null && inputKey.equalsIgnoreCase("-host")) {
                    host = inputVal;
                }
                else if(inputKey != null && inputKey.equalsIgnoreCase("-port")) {
                    port = inputVal;
                }
                else if(inputKey != null && inputKey.equalsIgnoreCase("-rptname")) {
                    reportingName = inputVal;
                }
                else if(inputKey != null && inputKey.equalsIgnoreCase("-test")) {
                    test = inputVal;
                }
                else if(inputKey != null && inputKey.equalsIgnoreCase("-user")) {
                    user = inputVal;
                }
                else if(inputKey != null && inputKey.equalsIgnoreCase("-password")) {
                    // The decrypted text is cut at the first "~EG~" marker and only the part
                    // before it is kept; it is encrypted again once all entries are parsed.
                    String plainPassword = EgCrypt.decrypt(inputVal);
                    if(plainPassword.indexOf("~EG~") != -1)
                        plainPassword = plainPassword.substring(0,plainPassword.indexOf("~EG~"));
                    password = plainPassword;
                }
                else if(inputKey != null && inputKey.equalsIgnoreCase("-appport")) {
                    webServerPort = inputVal;
                    app_port = inputVal;
                }
                else if(inputKey != null && inputKey.equalsIgnoreCase("-serverhostname")) {
                    serverHostName = inputVal;
                }
                else if(inputKey != null && inputKey.equalsIgnoreCase("-nodename")) {
                    nodeName = inputVal;
                }
                else if(inputKey != null && inputKey.equalsIgnoreCase("-servername")) {
                    serverName = inputVal;
                }
                else if(inputKey != null && inputKey.equalsIgnoreCase("-connectorport")) {
                    connectorport = inputVal;
                    connector_port = inputVal;
                }
                else if(inputKey != null && inputKey.equalsIgnoreCase("-ssl")) {
                    ssl = inputVal;
                }
                else if(inputKey != null && inputKey.equalsIgnoreCase("-agentless")) {
                    isAgentLess = inputVal;

					// Only "y", in any case, turns agentless mode on and is kept as given; any
					// other value is rewritten to "false".
					if(isAgentLess != null && isAgentLess.equalsIgnoreCase("y")) {
                        meAgentLess = true;
                    }
                    else {
						isAgentLess = "false";
					}


                }
                else if(inputKey != null && inputKey.equalsIgnoreCase("-almode")) {
                        alMode = inputVal;

		}
		else if(inputKey != null && inputKey.equalsIgnoreCase("-aluser")) {
			alUser = inputVal;

		}
		else if(inputKey != null && inputKey.equalsIgnoreCase("-alpassword")) {
			String plainPassword = EgCrypt.decrypt(inputVal);
			if(plainPassword.indexOf("~EG~") != -1)
			   plainPassword = plainPassword.substring(0,plainPassword.indexOf("~EG~"));
			alPassword = plainPassword;

		}



                // The scheme is recomputed after every entry, and the last pass sees the final ssl
                // value, so the position of -ssl does not matter; only "true" selects https.
                if("true".equalsIgnoreCase(ssl)) {
                    url = "https://";
                    isSsl = true;
                }
                else {
                    url = "http://";
                }
            }
            // The single-argument URLEncoder.encode uses the platform default charset.
            // An omitted node, server host or server name stays null.
            if(nodeName != null) nodeName = URLEncoder.encode(nodeName);
            if(serverHostName != null) serverHostName = URLEncoder.encode(serverHostName);
            if(serverName != null) serverName = URLEncoder.encode(serverName);
            // After this the password field holds the encrypted form, not the plain text.
            user = URLEncoder.encode(user);
            password = EgCrypt.encrypt(password,true);
        }

        // timeout is still zero here, so it becomes two minutes in milliseconds.
        if(timeout==0)
            timeout=(2*EgConfigInfo.msecPerMin);

	// A host that is not a dotted four-part IPv4 address, including the empty default, marks the
	// target as a name; getNBTName uses this flag to choose its nbtstat option.
	if(!isIpAddress(host))
		isTargetIp = false;

		// Example: test "T", report name "R", port "9080" and host "h" give "T#~#R:9080:h".
		key = test+"#~#"+reportingName+":"+port+":"+host;

		// Must exist before validate runs, because validate appends to it.
		validationMsgs = new ArrayList();



        validate();

        // Assigned after validate, so the isFromManager check inside validate sees false during
        // construction.
        this.isFromManager = isFromManager;

    }



    /**
     * Sleeps toward a fixed deadline. If a sleep ends early because of an interruption, the
     * remaining time is recomputed from the deadline and the sleep repeats, so the total wait is
     * at least the requested period. Zero or negative input returns at once.
     */
    private void suspendForPeriod(long milliseconds)
    {
            long endTime = System.currentTimeMillis() + milliseconds;
            while (milliseconds > 0)
            {
                    try
                    {
                            Thread.sleep(milliseconds);
                    }
                    catch (Exception e)
                    {
                            System.out.println(e);
                            // If we are interrupted, we should recalculate our sleep time.
                    }
                    milliseconds = endTime - System.currentTimeMillis();
            }
    }

    /**
     * Stops at the first check that fails. Each branch adds the same four rows (connectivity,
     * host, port, connector port), with NA for checks not reached. Only the all-pass branch adds a
     * fifth Specific_Error_Msg row asking for the credentials to be checked. An exception is
     * printed and keeps the rows already added.
     */
    public void validate() {
	try {

    	if(!isIPReachable())
    	{
    			String ip = host;
    			// url is non-empty whenever at least one argument was parsed, and in that case the
    			// inherited admin_host is reported instead of host.
    			if(url != null && !url.equals("")) {
    				ip = admin_host;
    			}

    			validationMsgs.add("Websphere Server Connectivity$#$NA");
    			validationMsgs.add("Host IP/Name$#$Host IP/Name  '"+ip+"' is invalid or Host IP/Name is unreachable");
    			validationMsgs.add("Port$#$NA");
    			validationMsgs.add("Websphere SOAP Connector Port$#$NA");

    	}
    	else if(!isPortReachable())
    	{
    		validationMsgs.add("Websphere Server Connectivity$#$NA");
    		validationMsgs.add("Host IP/Name$#$OK");
    		validationMsgs.add("Port$#$Port settings is incorrect or Websphere is down");
    		validationMsgs.add("Websphere SOAP Connector Port$#$NA");


    	}
    	else if (!isConnectorPortReachable())
    	{
    		validationMsgs.add("Websphere Server Connectivity$#$NA");
    		validationMsgs.add("Host IP/Name$#$OK");
    		validationMsgs.add("Port$#$OK");
    		validationMsgs.add("Websphere SOAP Connector Port$#$Websphere SOAP Connector Port Settings  is incorrect");

    	}
    	else
    	{
    		validationMsgs.add("Websphere Server Connectivity$#$NA");
    		validationMsgs.add("Host IP/Name$#$OK");
    		validationMsgs.add("Port$#$OK");
    		validationMsgs.add("Websphere SOAP Connector Port$#$OK");

    		validationMsgs.add("Specific_Error_Msg$#$Please validate Websphere Username/Password and other related params!");

    	}



  

     if(isFromManager)
     {
    	return;
     }




} catch(Exception e) {
	e.printStackTrace();
}

    }



    /**
     * Returns ipAddress unchanged when it contains characters other than letters, digits, dot,
     * underscore, colon and hyphen, so only such tokens reach the command line. Otherwise it runs
     * nbtstat with -A for a dotted IP and -a for a name. If no output line qualifies, the input is
     * returned.
     */
    public String getNBTName(String ipAddress) {

	String nbtCmd = "";
	if(ipAddress != null && !isHostToken(ipAddress))
		return ipAddress;
	EgUtilities egUtil = EgUtilities.createInstance();
	if(!isTargetIp) {
		nbtCmd = "nbtstat -a "+ipAddress;
	}
	else {
		nbtCmd = "nbtstat -A "+ipAddress;
	}


	String machineName = ipAddress;

	ArrayList resultList = egUtil.getExecOutputLines(nbtCmd);

	String currentLine = null;
	ArrayList currList = null;
	if(resultList != null) {
		// Element 0 of the exec result holds the list of output lines.
		currList = (ArrayList)resultList.get(0);

		if(currList == null)
			return machineName;

		int size = currList.size();

		if(size <= 0)
			return machineName;

		int i=0;
		while(i < size) {

			currentLine = (String)currList.get(i);
			i++;


			if(currentLine == null || currentLine.length() == 0)
				continue;


			// Blank lines, "Name" header lines, dashed lines and lines with fewer than three
			// tokens are skipped.
			if(currentLine.equalsIgnoreCase("Name") || currentLine.startsWith("-")) {
				continue;
			}

			StringTokenizer st = new StringTokenizer(currentLine);

			if(st.countTokens() < 3)
				continue;


			// The first line with "<00>" past its start and "UNIQUE" supplies the name. Its first
			// token loses a trailing "<00>" and is lowercased, so "HOST1<00>  UNIQUE  Registered"
			// gives "host1". A name containing "~" is passed over and the search goes on.
			int startIndex = currentLine.indexOf("<00>");
			if( startIndex > 0 && (currentLine.indexOf("UNIQUE") > 0)) {
				String name = st.nextToken();
				if(name.endsWith("<00>")) {
					name = name.substring(0,name.indexOf("<00>"));
				}
				if(name.indexOf("~") < 0) {
					machineName = name.toLowerCase().trim();
					break;
				}
			}
		}

	}
	return machineName;
    }

    private static boolean isHostToken(String name) {
	return name.matches("[A-Za-z0-9._:-]+");
    }

    public boolean isIpAddress(String ipAddress) {


	StringTokenizer st = new StringTokenizer(ipAddress,".");
	if(st.countTokens() != 4)
		return false;

	int count = st.countTokens();
	for(int i=0; i < count; i++) {
		try {
		int num = Integer.parseInt(st.nextToken());
		if(num > 255 || num < 0)
			return false;
		}
		catch(Exception e) {
			return false;
		}
	}

	return true;
    }



    /**
     * Polls the thread in slices that start at 250 ms and are never below
     * EgAgentCommon.minimumSleep, returning true as soon as done is set. When the slices add up to
     * timeout, the thread is interrupted and stopped and false is returned. The last slice is cut
     * to the time left, but the minimum-sleep floor at the top of the loop can raise it again.
     */
    private boolean checkForTimeout(ConnectionThread connThread)
    {
            long msecWaited = 0;
            long waitTime = 250;    // Start with a quarter of a second.

            do {
                    // Wait for a portion of the "timeout" interval, and then
                    // see whether the thread finished.
                    if (waitTime < EgAgentCommon.minimumSleep)
                            waitTime = EgAgentCommon.minimumSleep;

                    suspendForPeriod(waitTime);
                    if (connThread.done == true)
                    {
                            return true;
                    }
                    msecWaited += waitTime;

                    // If we have now waited long enough, interrupt the thread and bail.
                    if (msecWaited >= timeout)
                    {
                            connThread.interrupt();
                            Thread.currentThread().yield();
                            connThread.stop();
                            return false;
                    }

                    // Don't sleep past the remaining timeout on the next go-round.
                    if (timeout - msecWaited < waitTime)
                            waitTime = timeout - msecWaited;

            } while (waitTime > 0);

            connThread.interrupt();
            Thread.currentThread().yield();
            connThread.stop();
            return false;
    }



    public ArrayList getValidationMsgs() {
	return validationMsgs;
    }



}
