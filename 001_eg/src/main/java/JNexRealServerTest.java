/*
 * Polls per-real-server SNMP tables and reports, for each name/port, a state code, in-byte and
 * in-packet rates, out-packet and out-byte counts, current connections and the change in failovers
 * since the previous poll. Each computeMeasures call fetches nine OID tables through getMeasures
 * and joins them by row key, driven by the port table. It converts the values with getDoubleValue
 * and stores the rows in tempHash. Rates and deltas come from getDiffValue against prevHash, which
 * holds the previous call's rows, so the first poll reports -5 in those slots.
 */
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class JNexRealServerTest extends EgSnmpGenericTest{
  /**
   * isFirst lets the no-real-server message be logged only once for this object.
   */
  private boolean  isFirst = true;
  /**
   * prevHash maps each name/port key to its seven-value list from the last poll that found rows,
   * and it is the baseline for every rate.
   */
  Hashtable prevHash = new Hashtable();  
  
  public JNexRealServerTest(String[] args) {
    super(args);
    
    setMeasureCount(7);
    isNewDynamicInfoTest = true;
    
    snmpPortNo = getValueForParam("snmpPort");
    snmpVersion = getValueForParam("snmpVersion");
    community = getValueForParam("snmpCommunity");
  }

  public void computeMeasures(Hashtable serverInfo) {  	
    try {
    	//Get all measures
    	Hashtable nameTab =  getMeasures(".1.3.6.1.4.1.38370.1.3.1.3");
    	Hashtable realPortTab = getMeasures(".1.3.6.1.4.1.38370.1.3.1.4");
    	Hashtable realServerStateTab = getMeasures(".1.3.6.1.4.1.38370.1.3.1.11");
    	Hashtable inpktTab = getMeasures(".1.3.6.1.4.1.38370.1.3.1.5");
    	Hashtable inBytesTab = getMeasures(".1.3.6.1.4.1.38370.1.3.1.6");
    	Hashtable outPktTab = getMeasures(".1.3.6.1.4.1.38370.1.3.1.7");
    	Hashtable outBytesTab = getMeasures(".1.3.6.1.4.1.38370.1.3.1.8");
    	Hashtable connectionTab = getMeasures(".1.3.6.1.4.1.38370.1.3.1.9");
    	Hashtable failoverCountTab = getMeasures(".1.3.6.1.4.1.38370.1.3.1.10");
      	    	
      //COMPUTE
    	ArrayList vals = null;
    	String realname = "";
    	String realPort = "";
    	String realServerState = "";
    	String inpkt = "";
    	String inBytes = "";
    	String outPkt = "";
    	String outBytes = "";
    	String connection = "";
    	String failoverCount = "";
    	
    	double stateValue = 0;
    	double inPkt = 0;
    	double inByte = 0;
    	double outPackets = 0;
    	double outByte = 0;
    	double currentconn = 0;
		double failoverCnt = 0;
  
		Hashtable tempHash = new Hashtable();	
    	
  	// With no port rows there is nothing to report; prevHash is left as it was, so the next poll
  	// compares against the last poll that found servers.
  	if(realPortTab == null || realPortTab.size() == 0 ){
     		if(isFirst){
    			logToErrorFile("Info :","JNexRealServerTest No real server configured for ", targetHost);
     			isFirst = false;
     		}
		return;
	}
    	// A row key missing from another table gives null, which getDoubleValue turns into -5; for
    	// the state it gives an empty string, which maps to 8.
    	for(Enumeration e = realPortTab.keys(); e.hasMoreElements() ; ){
    		String key = (String)e.nextElement();
		
		//Name
		realname = (String)nameTab.get(key);
        	
		//Port
		realPort = (String)realPortTab.get(key);
        	
  		//State 
		realServerState = (String)realServerStateTab.getOrDefault(key, "");
 
  		inpkt = (String)inpktTab.get(key);
        	
    		inBytes = (String)inBytesTab.get(key);
        	
    		outPkt = (String)outPktTab.get(key);
    		
    		outBytes = (String)outBytesTab.get(key);
    		connection = (String)connectionTab.get(key);
    		failoverCount = (String)failoverCountTab.get(key);
		
		//inpkt	
		inPkt = -5;	
		inPkt = getDoubleValue(inpkt);

		//inbyte
		inByte  = -5;
		inByte = getDoubleValue(inBytes);

		//outpkt 	
	    	outPackets = -5;	
		outPackets = getDoubleValue(outPkt);

		//outbyte 
		outByte = -5;		
		outByte = getDoubleValue(outBytes);

		//current connection
		currentconn = -5;
		currentconn = getDoubleValue(connection);

		//failover count
		failoverCnt = -5;
		failoverCnt = getDoubleValue(failoverCount);

		//state: map the state text to a numeric value
		if (realServerState != null && realServerState.trim().length() > 0) {
			realServerState = realServerState.toLowerCase().trim();
		}
		// "not connected" is tested before "connected" because it contains that word. Unknown text,
		// or no state row, maps to 8.
		if (realServerState.indexOf("not connected") > -1) {
			stateValue = 0;
		} else if (realServerState.indexOf("offline") > -1) {
			stateValue = 1;
		} else if (realServerState.indexOf("standby") > -1) {
			stateValue = 2;
		} else if (realServerState.indexOf("connected") > -1 || realServerState.indexOf("online") > -1) {
			stateValue = 3;
		} else if (realServerState.indexOf("draining") > -1) {
			stateValue = 4;
		} else if (realServerState.indexOf("not monitored") > -1) {
			stateValue = 5;
		} else if (realServerState.indexOf("finding status") > -1) {
			stateValue = 6;
		} else if (realServerState.indexOf("not licenced") > -1) {
			stateValue = 7;
		} else {
			stateValue = 8;
		}
        	
		// From here the key is name/port, e.g. web1/80; if two rows share a name and port, only
		// the later one stays in tempHash.
		key = realname + "/"+realPort;
			
		vals = new ArrayList();			
		// The order is fixed: 0 state, 1 in bytes, 2 in packets, 3 out packets, 4 out bytes, 5
		// connections, 6 failovers. The reporting loop and prevHash read these indexes.
		vals.add(new Double(stateValue));
		vals.add(new Double(inByte));
		vals.add(new Double(inPkt));
		vals.add(new Double(outPackets));
		vals.add(new Double(outByte));
		vals.add(new Double(currentconn));
		vals.add(new Double(failoverCnt));
				
		System.out.println(entity + " Value List :" + vals);
		tempHash.put(key, vals);
	}
  
    	if(tempHash !=null && tempHash.size()>0){

    		for(Enumeration e = tempHash.keys(); e.hasMoreElements() ; ){
      		ArrayList measureList2 = null;
      		ArrayList measureList1 = null;
      		double inBytesRate = 0;
      		double inPktRate = 0;
      		double outByteCount = 0;
      		double connections = 0;
      		double outPktCount = 0;
      	
      		String key1 = (String)e.nextElement();
      		ArrayList lst = (ArrayList)tempHash.get(key1);
      		double currentStatus = (Double)lst.get(0);
		outPktCount = (Double)lst.get(3);
      		outByteCount = (Double)lst.get(4);
      		connections = (Double)lst.get(5);
      		double failovers = (Double)lst.get(6);
      	
      		// On the first poll nothing can be differenced, so the in-rate and failover slots
      		// carry -5 while the out counts and connections are reported as read.
      		if(prevHash == null || prevHash.size() == 0){
      			measureList2 = new ArrayList();
      			measureList2.add(new Double(currentStatus));
      			measureList2.add(new Double(-5));
      			measureList2.add(new Double(-5));
      			measureList2.add(new Double(outPktCount));
      			measureList2.add(new Double(outByteCount));
      			measureList2.add(new Double(connections));   
      			measureList2.add(new Double(-5));
          		System.out.println(entity + " measureList2 :" + measureList2);   
          		addNewMeasure(key1, measureList2);
      		}else{
      			// A key absent from the previous poll is skipped this time and reported from the
      			// next poll on.
      			if(prevHash.containsKey(key1)){
	      			ArrayList previousList = (ArrayList)prevHash.get(key1);
      	
					inBytesRate = (Double)lst.get(1);
					inPktRate = (Double)lst.get(2);
				
					failovers = (Double)lst.get(6);
					double failoverDelta;
        	 
					double previousInBytes = (Double)previousList.get(1);
					double previousInPkts = (Double)previousList.get(2);
					double previousFailovers = (Double)previousList.get(6);
					
					// Both in counters use the kilo and time flags, so 2048000 now against 1024000
					// before, with timeSinceLastTest 10, gives (1024000 / 1024) / 10 = 100.
					// Failovers are a plain difference, e.g. 7 minus 5 gives 2.
					inBytesRate = getDiffValue(inBytesRate, previousInBytes, true, true);
					inPktRate =getDiffValue(inPktRate, previousInPkts, true, true);
		  			failoverDelta = getDiffValue(failovers, previousFailovers, false, false);
      	    		
	      			measureList1 = new ArrayList();
      				measureList1.add(new Double(currentStatus));
      				measureList1.add(new Double(inBytesRate));
      				measureList1.add(new Double(inPktRate));
      				measureList1.add(new Double(outPktCount));
      				measureList1.add(new Double(outByteCount));
      				measureList1.add(new Double(connections));   
      				measureList1.add(new Double(failoverDelta));
      	
          			System.out.println(entity + " MeasureList1 :" + measureList1);
          			addNewMeasure(key1, measureList1);
      			}
      		}
      	}//for ends
    		// The clone becomes the next poll's baseline; it is a new table, but its value lists
    		// are the ones built in this call.
    		prevHash = (Hashtable) tempHash.clone();
		}
    }catch(Exception e){
      logToErrorFile("Exception :","JNexRealServerTest Exception occured in computeMeasures() for " + targetHost, 
         e.toString());
    }   	
  }//computeMeasures()
    
    /**
     * Returns -5 when the counter went down or the previous value is the -5 missing marker.
     * Otherwise it returns the difference, divided by 1024 when applykilo is set and then by
     * timeSinceLastTest when applytime is set and that value is positive.
     */
    private double getDiffValue(double current, double previous, boolean applykilo, boolean applytime){
    	double dval = -5.0f;
  	try{	 
  		if(current < previous || previous < 0){
  			dval = -5.0f;
  		}else{
  	      	dval = current - previous;
  	      	if(applykilo){
  	  			if(dval >= 0)	dval = (dval/1024);
  	  		}
  	      	if(applytime){
						if(timeSinceLastTest > 0)
  	      	  		dval = dval/timeSinceLastTest;
  	      	}
  		}
      }catch(Exception e){
      	logToErrorFile("Exception :","JNexSysThruputTest Exception occured in getDiffValue() for " + targetHost, 
               e.toString());
  	  	dval = -5.0f;
  		} 
  		return dval;  
	}
    
  /**
   * Null or empty text and text that fails to parse all give -5, and a stored "-5" from
   * getMeasures also parses to -5, so missing SNMP values and missing rows look the same.
   */
  private double getDoubleValue(String val){
    double dval = -5.0f;
    try{
      if (val != null && val.trim().length() > 0) {
        dval = Double.parseDouble(val);
      } else {
        dval = -5f;
      }
    }catch(Exception e){
      logToErrorFile("Exception :","JNexRealServerTest Exception occured in getDoubleValue() for " + targetHost, 
          e.toString());
    }
    return dval;
  }  
    
  /**
   * Maps each trimmed lhs entry to its trimmed rhs value and stores "-5" for an empty value. A
   * failed query returns an empty table, which for the port OID ends the poll early.
   */
  private Hashtable getMeasures(String oid){
  	String key = "";
    String val = "";
    Hashtable hash = new Hashtable();
    boolean check = runSnmpCmdForOid(oid);
    try {
      if(check) {
         for (int j = 0; j < lhs.length; j++) {
    	     key = lhs[j].trim();
    	     if (rhs[j] != null && rhs[j].trim().length() > 0) {
       			val = rhs[j].trim();
     		 } else {
     			val = "-5";
     		 }
  		  	 hash.put(key, val);
  	     }//end of for loop
      }
    }catch(Exception e){
	    logToErrorFile("Exception :","JNexRealServerTest Exception occured in getMeasures() for "
          + targetHost, e.toString());
    } 
    return hash;
  }
    
	public static void main(String[] args) {
		// Runs a single poll, which has no baseline and so reports -5 for the rates and the
		// failover change.
		new JNexRealServerTest(args).computeMeasures(new Hashtable());
	} 
} //class ends
