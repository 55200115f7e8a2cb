/*
 * Reports license details as one measure row per license. computeMeasures asks getLicenseSummary
 * for a table from license name to an attribute table. Each attribute table is flattened by
 * convertMeasures into a list of up to seven values in a fixed key order, and the list is added
 * under the license name. configError is set when no data was collected or the summary is null or
 * empty. Licenses with empty attribute tables or empty converted lists are skipped without
 * flagging an error.
 */
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class VC4LicenseDetails_cf extends VCConfigBase {
	
	// number of measures
	int measurecount = 8;

    public VC4LicenseDetails_cf (String[] args) {
	   	
    	super(args);
        
    	// Marks this as a configuration-information test before the measure count is set.
    	setConfigInfoTestFlag(true); 
    	
    	setMeasureCount(measurecount);        	    
    }
     
    public void computeMeasures(Hashtable ht) 
    {       	    	
    	Hashtable vcData = new Hashtable();
    	
    	if(isDataCollected())
    	{
    		Hashtable vcLicenseDetails = getLicenseSummary();
    		
    		if(vcLicenseDetails != null && vcLicenseDetails.size() > 0)
    		{
	    		Enumeration licenses = vcLicenseDetails.keys();
	    		
	    		String pid = "";
	    		String type = null;
	    		
		    	while ( licenses.hasMoreElements() )              
		     	{
		    		String licName = "";
		    		Hashtable measures = new Hashtable();
		    		ArrayList cur_measure = null;
		    		licName = (String)licenses.nextElement();
		    		
		    		measures = (Hashtable)vcLicenseDetails.get(licName);
		    		
		    		// A null or empty attribute table skips this license but still lets the others
		    		// be reported.
		    		if(measures != null && measures.size() > 0)
		    		{	            		    			
		    			cur_measure = convertMeasures(measures);
		    			
		    			if(cur_measure != null && cur_measure.size() > 0)
		    				this.addNewMeasure(licName,cur_measure);
		    		}	            		    		
		    	}	    	    
    		}
    		else
    			this.configError = true;
    	}
    	else
    		this.configError = true;    		    	    	
    }

    /**
     * Adds only the keys that are present, in the order Product, License Key, Expires, Product
     * Features, Label, Capacity, Available. Missing keys are skipped, not padded, so later values
     * move up. Example: with no Expires key, Product Features lands at index 2. If a present key
     * maps to null, null is added.
     */
    private ArrayList convertMeasures (Hashtable values)
    {
    	ArrayList result = new ArrayList();    	
    	String str = "";
    	
    	if(values != null && values.size() > 0)
    	{
    		if(values.containsKey("Product"))
    		{
    			str = (String)values.get("Product");				
				result.add(str);    		
    		}
    		if(values.containsKey("License Key"))
    		{
    			str = (String)values.get("License Key");				
				result.add(str);    		
    		}
    		if(values.containsKey("Expires"))
    		{
    			str = (String)values.get("Expires");				
				result.add(str);    		
    		}
    		if(values.containsKey("Product Features"))
    		{
    			str = (String)values.get("Product Features");				
				result.add(str);    		
    		}
    		if(values.containsKey("Label"))
    		{
    			str = (String)values.get("Label");				
				result.add(str);    		
    		}
    		if(values.containsKey("Capacity"))
    		{
    			str = (String)values.get("Capacity");				
				result.add(str);    		
    		}
    		if(values.containsKey("Available"))
    		{
    			str = (String)values.get("Available");				
				result.add(str);    		
    		}
    	}
    	
    	return result;
    }

    /**
     * Builds the test from the command-line arguments and runs one computation; the table argument
     * is not read.
     */
    public static void main(String[] args) 
    {       
        VC4LicenseDetails_cf s = new VC4LicenseDetails_cf(args);
        
        s.computeMeasures(new Hashtable());
        
    }
}
