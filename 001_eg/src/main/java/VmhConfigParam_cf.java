/*
 * Reports each VM configuration parameter as its own measure named "category::parameter", taking a
 * two-level table from getVmConfigParam in the base class. computeMeasures walks the outer table
 * by category and the inner table by parameter name, and skips empty values. Any letter case of
 * true or false is turned into lower case. When no data was collected or the table is empty, it
 * sets configError and adds no measures.
 */
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class VmhConfigParam_cf extends  VmEsxConfigBase
{
	public VmhConfigParam_cf ( String args[])
	{
		super(args);
		setMeasureCount( 2 );
		setConfigInfoTestFlag( true );
	}
	
	public  void  computeMeasures (Hashtable  results)
	{
		com.egurkha.util.VmConfigDetail  configDetail  = null;
		
		if (isDataCollected())
		{	 	
			Hashtable hsCategory =  getVmConfigParam();
			
			if (hsCategory != null && hsCategory.size() > 0)
			{
				
				Enumeration enuMapKey = hsCategory.keys ();

				while (enuMapKey.hasMoreElements())
				{
					ArrayList result = null;
					String listKey  =  (String)enuMapKey.nextElement();  
			        // An inner table that is null or empty adds nothing for this category and does
			        // not set configError.
			        Hashtable params = (Hashtable)hsCategory.get(listKey);
			        String key = "";
					if (params != null && params.size () > 0)
					{
						Enumeration enuMaps = params.keys ();
						while (enuMaps.hasMoreElements())
		        		{
							key = (String) enuMaps.nextElement();
							String value = (String) params.get (key);
							if (value != null && value.length () > 0 )
							{
								// Each measure gets its own one-element list; for example,
								// category "cpu" with key "limit" and value "TRUE" is added as
								// "cpu::limit" holding "true".
								result = new ArrayList ();
								// normalise the case of boolean values
								if (value.equalsIgnoreCase ("true"))
								{
									value = "true";
								}
								else
									if (value.equalsIgnoreCase ("false"))
									{
										value = "false";
									}
								result.add (value);
								addNewMeasure (listKey + "::" + key, result);
							}
		        			
		        		}
					}
				}
			}	
			else  
			{
				configError  =  true;
			}
		}
		else
		{
			configError= true;
		}	
	}
	
	public static void main(String args[])
	 {
		 Hashtable  results  = new  Hashtable();
		 
		 VmhConfigParam_cf  test =  new  VmhConfigParam_cf (args);  
		 test.computeMeasures( results );
	 }
}
