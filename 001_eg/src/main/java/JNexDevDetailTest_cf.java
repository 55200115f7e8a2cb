/*
 * Reads the device model from a single SNMP OID, using the port, version and community taken from
 * the test's parameters, and reports it as the only measure.
 */
import java.util.ArrayList;
import java.util.Hashtable;

public class JNexDevDetailTest_cf extends EgSnmpGenericTest{
  
  public JNexDevDetailTest_cf(String[] args) {
    super(args);
    setMeasureCount(1);
    setConfigInfoTestFlag(false);
    
    snmpPortNo = getValueForParam("snmpPort");
    snmpVersion = getValueForParam("snmpVersion");
    community = getValueForParam("snmpCommunity");
  }
  public void computeMeasures(Hashtable serverInfo){
    try{
    	String deviceModel = null;
    	ArrayList measureList = new ArrayList();
	
	    //device Model
    	deviceModel = getMeasures(".1.3.6.1.4.1.38370.1.1.5");          
    	measureList.add(deviceModel);
             
  	//add new measure 	
     	System.out.println(entity + " MeasureList :" + measureList);
		addNewMeasure(measureList);      	
    } catch (Exception e) {
      logToErrorFile("Exception :","JNexSysThruputTest Exception occured in computeMeasures() for "
          + targetHost, e.toString());
    }
  }
  /**
   * Each row that runSnmpCmdForOid leaves in lhs and rhs overwrites measures, so the last row's
   * trimmed value wins and an empty value becomes "-". A failed query returns the empty string.
   */
  private String getMeasures(String oid){
  	String measures = "";
	boolean check = runSnmpCmdForOid(oid);
		
  	try {
  		if (check) {
          	  for (int j = 0; j < lhs.length; j++) {
    			if (rhs[j] != null && rhs[j].trim().length() > 0) {
       			measures = rhs[j].trim();
			} else {
				measures = "-";
			}
	          }//end of for loop
  	}
	} catch (Exception e) {
      logToErrorFile("Exception :","JNexSysThruputTest Exception occured in getMeasures() for "
          + targetHost, e.toString());
    }
	return measures;
  }
}
