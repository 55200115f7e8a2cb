/*
 * Runs license-server command-line tools and turns their output into one measure list per licensed
 * product. The constructor fixes the install root, the reread option, a table from feature codes
 * to display names, and the license file path. Every third computeMeasures call can reread
 * licenses first. Each call then runs the status command and the listing command in udadminPath;
 * getMeasureAndDDValue turns the listing into per-feature max and in-use values. For each "Users
 * of" status line, getMeasureFromLine yields max, used, free and utilization, which are extended
 * with the listing's values when asked for and added under the product's display name.
 */
import com.eg.EgLangInfo;
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

public class CitrixLicenseTest extends GenericTest {
    private EgUtilities egutil = null;
    private String ctxCmd = "";
    /**
     * Cycles 0, 1, 2; licenses are reread only on calls that find it at 0, so on the 1st, 4th, 7th
     * call and so on.
     */
    private int lmrereadCount = 0;
    private ArrayList alCtxHome = null;
    /**
     * True when the rereadLicense parameter is "true" or starts with "y", case ignored, so "Yes"
     * and "y" both turn it on.
     */
    private boolean reReadLicenses = false;
    /**
     * Product display name to the status-output lines read under that product that have exactly
     * two comma-separated parts; rebuilt on every computeMeasures.
     */
    public Hashtable ddHash = null;
    /**
     * Feature codes as they appear in the command output, mapped to display names; several codes
     * share one name, and codes not listed are reported under the code itself.
     */
    private Properties pProduct = null;

    String citrixHome = "";
    /**
     * Prefix for every command path; stays "" when the home parameter is null or "none", so
     * commands then start at "/licensing/".
     */
    String ctxHome = "";
    /**
     * Default license file; the constructor swaps the directory between licensePath1 and
     * licensePath2 when another one is configured.
     */
    String licensePath="/licensing/myfiles/citrix_startup.lic";
    String licensePath1="/licensing/";
    String licensePath2="/citrix_startup.lic";

    /**
     * The license file path is appended after a second ctxHome, so both the tool and its -c
     * argument sit under the same root.
     */
    String lmrereadPath = "/licensing/LS/lmreread -c ";
    String lmstatPath = "/licensing/LS/lmstat -a -c ";
    /**
     * First holds the raw command result, then only its first element, the list of lines that
     * getMeasureAndDDValue parses.
     */
    private ArrayList udadminList = null;
    /**
     * Feature code to [max, in use] from the listing. It keeps the value from an earlier call when
     * this call's listing returns too few elements, and becomes null when parsing finds no usage.
     */
    private Hashtable measureAndDDHash  = new Hashtable();
    private String udadminPath = "/licensing/LS/udadmin -list -a";
    /**
     * Display name to the listing's other detail lines for each feature; entries are added or
     * overwritten and never cleared.
     */
    public Hashtable onlyDDHash = new Hashtable();
     public CitrixLicenseTest(String args[])
    {
        super(args);
        setMeasureCount(measureCount);
        
        citrixHome = getValueForParam("citrixhome");
        if(citrixHome !=null && !citrixHome.equalsIgnoreCase("none"))
        {
        	ctxHome = citrixHome;
        }
        
        System.out.println("CtxHome " + ctxHome);

        String rl = getValueForParam("rereadLicense");
        if(rl != null && (rl.equalsIgnoreCase("true")||(rl.toLowerCase().startsWith("y"))))
            reReadLicenses = true;
        else
            reReadLicenses = false;

        // The table is filled before any command runs, since both computeMeasures and
        // getMeasureAndDDValue look codes up in it.
        pProduct = new Properties();
        pProduct.setProperty("CITRIX", "Citrix Start up License");
        pProduct.setProperty("MCM_STD_CCU",
                "MetaFrame Conferencing Manager");
        pProduct.setProperty("MPS_ADV_CCU",
                "Citrix XenApp Advanced_Concurrent User");
        pProduct.setProperty("MPS_ENT_CCU",
                "Citrix XenApp Enterprise_Concurrent User");
        pProduct.setProperty("MPS_STD_CCU",
                "Citrix XenApp Standard_Concurrent User");
        pProduct.setProperty("MPS_PLT_CCU",
                "Citrix XenApp Platinum_Concurrent User");
        pProduct.setProperty("XDS_STD_CCS",
                "Citrix XenDesktop VDI Edition_Concurrent System");
        pProduct.setProperty("XDS_ENT_CCS",
                "Citrix XenDesktop Enterprise_Concurrent System");
        pProduct.setProperty("XDS_PLT_CCS",
                "Citrix XenDesktop Platinum_Concurrent System");
        
        pProduct.setProperty("XDT_STD_CCS",
                "Citrix XenDesktop VDI Edition_Concurrent System");
        pProduct.setProperty("XDT_ENT_CCS",
                "Citrix XenDesktop Enterprise_Concurrent System");
        pProduct.setProperty("XDT_PLT_CCS",
                "Citrix XenDesktop Platinum_Concurrent System");

        pProduct.setProperty("XDT_STD_UD",
                "Citrix XenDesktop VDI Edition_User/Device");
        pProduct.setProperty("XDT_ENT_UD",
                "Citrix XenDesktop Enterprise_User/Device");
        pProduct.setProperty("XDT_PLT_UD",
                "Citrix XenDesktop Platinum_User/Device");

        pProduct.setProperty("CEHV_ENT_CCS", "Citrix StorageLink_Concurrent System");
        pProduct.setProperty("CESEP_ENT_CCU", "Citrix EdgeSight for Endpoints_Concurrent User");
        pProduct.setProperty("PVS_STD_CCS", "Citrix Provisioning Services_Concurrent System");
        pProduct.setProperty("PVSD_STD_CCS", "Citrix Provisioning Server for Desktops_Concurrent System");
        pProduct.setProperty("RetailS", "Expiring Retail");

        pProduct.setProperty("CAG_BASE_SERVER", "Citrix Access Gateway Basic Server Connection");
        pProduct.setProperty("CAG_ICA_CCU", "Citrix Access Gateway Basic Concurrent Connection");
        pProduct.setProperty("CNS_SSLVPN_CCU", "Citrix Access Gateway Enterprise Concurrent Edition");
        pProduct.setProperty("CAG_AAC_CCU", "Citrix Access Gateway Advanced Concurrent Edition");
        pProduct.setProperty("CAG_SSLVPN_CCU", "Citrix Access Gateway Standard Concurrent Edition");
        pProduct.setProperty("CAG_EXPRESSS_SERVER", "Citrix Access Gateway VPX Express_Server");
        pProduct.setProperty("XDTTP_PLT_UD", "Citrix Excalibur Tech Preview Platinum_User/Device");
        pProduct.setProperty("CNS_CLOUDG_RN", "Citrix NetScaler Cloud Gateway User");
        pProduct.setProperty("CXM_ENTU_UD", "Citrix XenMobile Enterprise_User/Device");
        pProduct.setProperty("CTXLSDIAG", "Citrix License Diagnostic");
		
		
		 String citrixLicensePathFromFile  =EgLangInfo.getAgentCommandSearch("citrixlicensedir", "myfiles");
		 
		// A non-empty value other than "myfiles" replaces the directory; for example "abc" gives
		// "/licensing/abc/citrix_startup.lic".
		if(citrixLicensePathFromFile !=null && citrixLicensePathFromFile.length() >0 && !(citrixLicensePathFromFile.equalsIgnoreCase("myfiles")))
			{
				licensePath =licensePath1+citrixLicensePathFromFile+licensePath2;
			}
		System.out.println("License Path is "+licensePath);
    }

    /**
     * Runs one collection with the command-line arguments and an empty previous-data table.
     */
    public static void main(String[] args)
    throws Exception
    {
        CitrixLicenseTest cObj = new CitrixLicenseTest(args);
        Hashtable prevData = new Hashtable();
        cObj.computeMeasures(prevData);
    }

    @Override
    public void computeMeasures(Hashtable prevData)
    {
        ArrayList numList = null;
        ArrayList<Double> measureList = null;
        // Only ddHash starts empty each call; measureAndDDHash and onlyDDHash carry over between
        // calls.
        ddHash = new Hashtable();

        // Counter runs 0, 1, 2 and wraps back to 0 after the third call, so the reread happens
        // once every three calls.
        if(lmrereadCount == 0)
        readLicenseFiles();
        lmrereadCount++;
        if(lmrereadCount >= 3)
            lmrereadCount = 0;

        System.out.println("After re-read licenses in CitrixLicenseTest");

        // For example ctxHome "/opt/x" gives "/opt/x/licensing/LS/lmstat -a -c
        // /opt/x/licensing/myfiles/citrix_startup.lic".
        ctxCmd = ctxHome + lmstatPath + ctxHome + licensePath;
		ctxCmd=ctxCmd;
        System.out.println("CtxLicenseCommand is " + ctxCmd);

        egutil = EgUtilities.createInstance();
        // The result's first element is itself a list of output lines; fewer than two elements is
        // treated as a failed run below.
        ArrayList ctxRawOut = egutil.getExecOutputLines( ctxCmd );
        System.out.println("CtxLicense output is " + ctxRawOut);

        // The listing runs before the status result is checked, so measureAndDDHash and onlyDDHash
        // are refreshed even when the status command fails.
        String udadminCmd = ctxHome + udadminPath;
        udadminList = egutil.getExecOutputLines(udadminCmd);
        // Its first element is the list of output lines; an empty list leaves measureAndDDHash as
        // it was.
        if (udadminList != null && udadminList.size() >= 2)
            {
            	udadminList = (ArrayList) udadminList.get(0);
            	if (udadminList != null && udadminList.size() > 0)
            	{
            		measureAndDDHash = getMeasureAndDDValue(udadminList);
            	}
            }

        if(ctxRawOut == null || ctxRawOut.size() < 2)
        {
            System.out.println("Failed to run"+ctxCmd);
            setErrorMessage("Failed to run " + ctxCmd);
            return;
        }else{

        try {
                ArrayList cmd1Out = (ArrayList) ctxRawOut.get(0);
                ArrayList cmd2Out = (ArrayList) ctxRawOut.get(1);

                // Holds the code from the latest "Users of" line; lines after it are attributed to
                // that product until the next such line.
                String product1 = "";
                 if (cmd1Out != null && cmd1Out.size() > 0)
                 {
                     int cmd1OutSize = cmd1Out.size();
                     String line1 = "";
                     for (int s = 0; s < cmd1OutSize; s++)
                     {
                          line1 = ((String) cmd1Out.get(s)).trim();
                          System.out.println("Line is " + line1);

                          // quoted name of the product from the last "Users of" line
                          String product2 = "\"" + product1 + "\"";

                           // Skips blank lines, the line starting with the current product's
                           // quoted code, and lines starting with "floating"; every other line is
                           // offered to ddHash and checked for "Users of".
                           if (line1.length() > 0 && !line1.startsWith(product2) && !line1.startsWith("floating")) {
                               String product3 = pProduct.getProperty(product1);
                               StringTokenizer st = new StringTokenizer(line1, ",");
                               int count = st.countTokens();
               
                               // Only codes with a display name get ddHash entries. A line is
                               // stored only when it splits into exactly two comma-separated
                               // parts, but the product's key is created even when no line
                               // qualifies.
                               if (product3 != null) {
                                   if (ddHash.containsKey(product3)) {
                                       ArrayList tempList = (ArrayList) ddHash.get(product3);
                                       if (count == 2) {
                                           tempList.add(line1);
                                       }
                                       ddHash.put(product3, tempList);
                                   } else {
                                       ArrayList cc = new ArrayList();
                                       if (count == 2) {
                                           cc.add(line1);
                                       }

                                       ddHash.put(product3, cc);
                                   }
                               }

                               // Starts a new product: numList holds the code at index 0, then
                               // max, used, free and utilization, which become the four values of
                               // measureList in that order.
                               if (line1.startsWith("Users of")) {
                                    numList = getMeasureFromLine(line1);
                                    if (measureList != null)
                                    {
                                        measureList = null;
                                    }
                                    measureList = new ArrayList<Double>();

                                    if (numList != null && numList.size() >= 5)
                                    {
                                        measureList.add((Double) numList.get(1));
                                        measureList.add((Double) numList.get(2));
                                        measureList.add((Double) numList.get(3));
                                        measureList.add((Double) numList.get(4));

                                        product1 = (String) numList.get(0);
                                        System.out.println("=== Product "+pProduct.getProperty(product1));
                                        System.out.println("=== measureList ="+measureList);

                                        String prop = pProduct.getProperty(product1);
                                        if(prop == null)
                                        {
                                            prop = product1;
                                        }
                                        // With five or more measures, two values follow the four:
                                        // the listing's max and in-use for this code, or -5 for
                                        // both when the listing has no entry. Each "Users of" line
                                        // that parses adds exactly one measure list.
                                        if(measureCount >= 5){
                                          if(measureAndDDHash != null && measureAndDDHash.containsKey(product1))
                                          {
                                        	  ArrayList temparr = (ArrayList)measureAndDDHash.get(product1);
                                        	  measureList.add((Double)temparr.get(0));
                                        	  measureList.add((Double)temparr.get(1));
                                        	  String prop1 = pProduct.getProperty(product1);
                                        	  if(prop1 == null)
                                        	  {
                                        		  prop1 = product1;
                                        	  }
                                          addNewMeasure(prop1, measureList);
                                          }else{
                                        	  // Indexes 4 and 5 are the end of the four-element
                                        	  // list, so these act as plain appends.
                                        	  measureList.add(4,new Double(-5));
                                        	  measureList.add(5,new Double(-5));
                                        	  addNewMeasure(prop, measureList);
                                          }
                                        }else{
                                        	addNewMeasure(prop, measureList);
                                        }
                                    }
                            }
                        }
                    }
                }

            }catch(Exception ex){
                // An exception stops the remaining lines; measures already added stay.
                ex.printStackTrace();
            }
        }

    }

    /**
     * Does nothing unless reReadLicenses is set; the reread command's output is only printed, and
     * any exception is ignored.
     */
    private void readLicenseFiles()
    {
        if (reReadLicenses)
        {
            egutil = EgUtilities.createInstance();

            try
            {
              String ctxReReadCommand = ctxHome + lmrereadPath + ctxHome + licensePath;
              System.out.println("Path cmd in readLicense "+ctxReReadCommand);
              ArrayList out = egutil.getExecOutputLines(ctxReReadCommand);
              System.out.println("Array List lmmread="+out);

            }
            catch(Exception re)
            {
            }
        }
    }
   
    /**
     * Parses one "Users of" line into [code, max, used, free, utilization]. Example: "Users of
     * ABC:  (Total of 10 licenses issued;  Total of 3 licenses in use)" gives code "ABC", max 10,
     * used 3, free 7 and utilization 30.0. Returns null for a null or empty line, one without a
     * ':', or one with neither a ';' pair nor "Uncounted".
     */
    private ArrayList getMeasureFromLine(String line)
    {
        ArrayList  retArray = null;
        double max=-1.0;
        double used=-1.0;
        double free =-1.0;
        double util = -1.0;

        if(line == null || line.equalsIgnoreCase(""))
            return null;

        StringTokenizer st = new StringTokenizer(line,":");
        if(st.countTokens() < 2)
            return null;
        String productName = st.nextToken();
        String numStr = st.nextToken();

        // Keeps only the last space-separated word before the ':', e.g. "Users of ABC" gives
        // "ABC".
        productName = productName.substring(productName.lastIndexOf(" ")+1);
        String totalAvail;
        String used1;
        StringTokenizer st1 = new StringTokenizer(numStr,";");
        if(st1.countTokens() >= 2)
        {
            totalAvail = st1.nextToken();
            used1 = st1.nextToken();

            if(totalAvail != null)
            {
                StringTokenizer temp = new StringTokenizer(totalAvail);
                // The count is the third whitespace word of its part; fewer than four words leaves
                // the value at -1, and a non-integer sets it to -5.
                if(temp.countTokens() > 3){
                    totalAvail = temp.nextToken();
                    totalAvail = temp.nextToken();
                    totalAvail = temp.nextToken();
                    try{
                        max = (double)java.lang.Integer.parseInt(totalAvail);
                    }catch(Exception ex){
                        ex.printStackTrace();
                        max = -5.0;
                    }
                }
            }

            if(used1 != null)
            {
                StringTokenizer temp = new StringTokenizer(used1);
                if(temp.countTokens() > 3){
                    used1 = temp.nextToken();
                    used1 = temp.nextToken();
                    used1 = temp.nextToken();
                    try{
                        used = (double)java.lang.Integer.parseInt(used1);
                    }catch(Exception ex){
                        ex.printStackTrace();
                        used = -5.0;
                    }
                }
            }

            // If either count is missing or bad, free and utilization are -5 while max and used
            // keep their own codes; max 0 gives utilization 0 instead of dividing by zero.
            if(max < 0 || used < 0)
            {
               free = -5.0;
               util = -5.0;
            }else{
                free = max -used;
                if(max == 0)
                {
                    util = 0;
                }else{
                    util = (used/max)*100;
                }
            } 
            
            retArray = new ArrayList();
            retArray.add(productName);
            retArray.add(new Double(max));
            retArray.add(new Double(used));
            retArray.add(new Double(free));
            retArray.add(new Double(util));

        }else{
            // Without a ';' pair the line is kept only when it says "Uncounted": max becomes -2
            // and the other three values -5.
            if(numStr.indexOf("Uncounted") >= 0)
            {
                max = -2.0;
                used = util = free = -5.0;
                retArray = new ArrayList();
                retArray.add(productName);
                retArray.add(new Double(max));
                retArray.add(new Double(used));
                retArray.add(new Double(free));
                retArray.add(new Double(util));
            }
        }
        return retArray;
    }

    /**
     * Turns the listing lines into feature code to [max, in use]. It also fills onlyDDHash with
     * each feature's remaining detail lines under its display name. Returns null for empty input,
     * when no feature header is found, or when no feature has an "In Use" line.
     */
    private Hashtable getMeasureAndDDValue(ArrayList udadminList)
    {
        if(udadminList == null || udadminList.size() == 0)
            return null;
        double max=-5.0, currUsed = -5.0;
        String currFeature = "";

        Hashtable fHash = new Hashtable();
        int udadminSize = udadminList.size();
        String udadminLine = "";
        // group the udadmin lines by the feature they follow
        for(int u=0; u < udadminSize; u++)
        {
            udadminLine = (String)udadminList.get(u);
            if(udadminLine == null || udadminLine.length() == 0)
                continue;
            udadminLine = (String) udadminLine.trim();
            // A line containing "Feature  :" starts a feature, whose code is the text after the
            // first ':'; lines before the first feature are dropped.
            if(udadminLine.indexOf("Feature  :") != -1)
            {
                currFeature = udadminLine.substring(udadminLine.indexOf(":")+1);
                currFeature = currFeature.trim();
            }
            else
            {
                if(currFeature != null && currFeature.length() > 0)
                {
                    if(fHash.containsKey(currFeature))
                    {
                        ArrayList temp = (ArrayList)fHash.get(currFeature);
                        if(temp == null || temp.size() == 0)
                            temp = new ArrayList();
                        temp.add(udadminLine);
                        fHash.put(currFeature,temp);
                    }
                    else
                    {
                        ArrayList temp = new ArrayList();
                        temp.add(udadminLine);
                        fHash.put(currFeature,temp);
                    }
                }
            }
        }

        if(fHash == null || fHash.size() == 0)
            return null;

        Hashtable dcHash = new Hashtable();
        Hashtable innHash = new Hashtable();

        for(Enumeration fobj = fHash.keys() ; fobj.hasMoreElements() ; )
        {
            String fName = (String)fobj.nextElement();
            if(fName == null || fName.length() == 0)
                continue;
            ArrayList fFeatureDetails = (ArrayList) fHash.get(fName);
            if(fFeatureDetails == null || fFeatureDetails.size() == 0)
                continue;

            int inUseCount = 0;
            int fFeatureDetailsSize = fFeatureDetails.size();
            for(int i=0; i < fFeatureDetailsSize; i++){
                String line = (String) fFeatureDetails.get(i);
                if(line == null || line.length() == 0)
                    continue;
                // Only the first "In Use   :" line of a feature is parsed. It needs at least four
                // ':'-separated fields: the first word of the third is max and the fourth is in
                // use, both read through EgLangInfo.getDoubleValue.
                if(line.indexOf("In Use   :") != -1)
                {
                    inUseCount++;
                    if(inUseCount != 1)
                        continue;

                    StringTokenizer st = new StringTokenizer(line,":");
                    if(st.countTokens() < 4)
                        continue;
                    String skipt = st.nextToken();
                    skipt = st.nextToken();
                    String temp1 = st.nextToken();
                    String temp2 = st.nextToken();

                    if(temp1.indexOf(" ") != -1)
                    {
                        st = new StringTokenizer(temp1," ");
                        if(st.countTokens() < 1)
                            continue;
                        String maxs = st.nextToken();
                        max = EgLangInfo.getDoubleValue(maxs.trim());
                    }

                    String currUsedS = temp2.trim();
                    currUsed = EgLangInfo.getDoubleValue(currUsedS);

                    ArrayList temp = new ArrayList();
                    temp.add(new Double(max));
                    temp.add(new Double(currUsed));

                    innHash.put(fName,temp);
                }

                // Installed, In Use, Version and Usage lines are kept out of the detail lines;
                // every other line of the feature goes to dcHash.
                if(line.indexOf("Installed:") != -1 ||
                        line.indexOf("In Use   :") != -1 ||
                        line.indexOf("Version  :") != -1 ||
                        line.indexOf("Usage" ) != -1 ||
                        (fName == null || fName.length() == 0)){
                    continue;
                }
                if(fName != null && fName.length() > 0)
                {
                    if(dcHash.containsKey(fName))
                    {
                        ArrayList temp = (ArrayList)dcHash.get(fName);
                        if(temp == null || temp.size() == 0)
                            temp = new ArrayList();
                        temp.add(line);
                        dcHash.put(fName,temp);
                    }
                    else
                    {
                        ArrayList temp = new ArrayList();
                        temp.add(line);
                        dcHash.put(fName,temp);
                    }
                }
            }
        }
        // With no usage data, null is returned before onlyDDHash is touched, so detail lines are
        // published only when at least one feature had an "In Use" line.
        if(innHash == null || innHash.size() == 0)
            return null;
        else
        {
        	if(dcHash != null && dcHash.size() > 0)
        	{
        		for(Enumeration dd = dcHash.keys() ; dd.hasMoreElements();)
        		{
        			String ddKey = (String)dd.nextElement();
        			if(ddKey == null || ddKey.length() == 0)
        				continue;
        			ArrayList ddhashValue = (ArrayList)dcHash.get(ddKey);
        			if(ddhashValue == null || ddhashValue.size() ==0)
        				continue;

        			// Detail lines go under the display name when pProduct knows the code,
        			// otherwise under the code itself.
        			String newKey = pProduct.getProperty(ddKey);
        			if(newKey == null || newKey.trim().length() == 0)
        				newKey =ddKey;
        			onlyDDHash.put(newKey,ddhashValue);
        		}
        	}
            return innHash;
        }
    }
}
