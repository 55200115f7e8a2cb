/*
 * Reports the vCenter management server's Active Directory settings as one measure row of five
 * text values. computeMeasures takes the ACTIVE_DIRECTORY_SETTINGS table from
 * getVCMgmtServerConfigMeasures. It turns two flags into Enabled or Disabled and appends units to
 * three numbers. Nothing is added when data was not collected, when either table is null or empty,
 * or when the settings entry is missing, and configError is not set in any of those cases.
 */
import java.util.ArrayList;
import java.util.Hashtable;

public class VCActiveDirectory_cf extends VCConfigBase 
{	
	// number of measures
	int measurecount = 5;

    public VCActiveDirectory_cf (String[] args) 
    {
    	super(args);
        
    	// This test is not flagged as a configuration-information test, unlike the license-details
    	// test.
    	setConfigInfoTestFlag(false); 
    	
    	setMeasureCount(measurecount);        	    
    }
     
    public void computeMeasures(Hashtable ht) 
    {   
    	Hashtable vcData = new Hashtable();
    	
    	if(isDataCollected()) 
    	{
    		Hashtable vcMgmtServerDetails = getVCMgmtServerConfigMeasures();
    		
    		if(vcMgmtServerDetails != null && vcMgmtServerDetails.size() > 0)
    		{
    			Hashtable vcADDetails = (Hashtable)vcMgmtServerDetails.get("ACTIVE_DIRECTORY_SETTINGS");    		
	    		
	    		if(vcADDetails != null && vcADDetails.size() > 0)
	    		{
		    		ArrayList values = new ArrayList();  
		    		String maxFetchFinal = "";
		    		String maxFetchPeriodFinal = "";
		    		
		         	String maxFetch = "";
		         	String maxFetchPeriod = "";
		         	String timeout = "";           			         	
		         	String maxUsersGroups = "";          			         	
		         	String maxUserGroupFetchEnabled = "";
		         	String maxFetchPd = "";           			         	
		         	String maxUGFetchEnabled = "";
		 
		         	timeout = (String)vcADDetails.get("Timeout");
		            // The MaxFetchEnabled flag drives the second value, while
		            // Validation_Period_Enabled drives the fourth.
		            maxFetch = (String)vcADDetails.get("MaxFetchEnabled");
		            maxUsersGroups = (String)vcADDetails.get("Maximum_num_of_users");
		            maxUserGroupFetchEnabled = (String)vcADDetails.get("Validation_Period_Enabled");
		            maxFetchPd = (String)vcADDetails.get("Validation_Period");
		            	            
	                // Any value other than a case-insensitive "true", including a missing key,
	                // gives Disabled.
	                if (maxFetch != null && maxFetch.equalsIgnoreCase("True")){
	            		maxFetchFinal = "Enabled";
	                }
	                else {
	                	maxFetchFinal = "Disabled";          
	                }
	 
	                if (maxUserGroupFetchEnabled != null && maxUserGroupFetchEnabled.equalsIgnoreCase("True")){
	            		maxFetchPeriodFinal = "Enabled";
	                }
	                else {
	                	maxFetchPeriodFinal = "Disabled";      
	                }
	                
	                // Concatenation turns a missing value into the text "null", for example "null
	                // seconds"; a present "60" gives "60 seconds".
	                timeout = timeout + " seconds";
	        	 	maxUsersGroups += " Users & Groups";
	               	maxFetchPeriod = maxFetchPd + " minutes";
	        	        
		        	// Five values in this order match measurecount: timeout, fetch flag, user and
		        	// group limit, period flag, period.
		        	values.add(timeout);
		        	values.add(maxFetchFinal);
		        	values.add(maxUsersGroups);
		        	values.add(maxFetchPeriodFinal);                	         	
		         	values.add(maxFetchPeriod);
		         	         	
		        	this.addNewMeasure(values);
			     }            		
	    	}
    	}    	    	    	    	
    }

    public static void main(String[] args) 
    {       
        VCActiveDirectory_cf s = new VCActiveDirectory_cf(args);
        
        s.computeMeasures(new Hashtable());
    }
}
