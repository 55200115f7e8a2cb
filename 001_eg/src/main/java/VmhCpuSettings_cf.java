/*
 * Reports each host advanced setting of the "Cpu" group from getHostAdvSettings as a separate
 * one-value measure. Each measure is named by the "##E##~M~" prefix followed by the trimmed
 * setting key. Null or empty keys and values are skipped. configError is set when no data was
 * collected or the group came back null or empty.
 */
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class VmhCpuSettings_cf extends  VmEsxConfigBase
{
	public VmhCpuSettings_cf ( String args[])
	{
		super(args);
		setMeasureCount( 2 );
		setConfigInfoTestFlag( true);
	}
	
	public   void computeMeasures( Hashtable  results)
	{
		String   key               =  null;
		String   dataStoreName     =  null;
	
		if (isDataCollected())
		{	 	
			Hashtable hsCategory =  getHostAdvSettings ("Cpu");
			
			if (hsCategory != null && hsCategory.size() > 0)
			{
				Enumeration enuMapKey = hsCategory.keys ();
				ArrayList result = null;
				while (enuMapKey.hasMoreElements())
				{
					key = (String) enuMapKey.nextElement();
					if (key != null && key.length() > 0)
					{
						String  value  =  (String)hsCategory.get(key); 
						if (value != null && value.length() > 0)
						{
							result = new ArrayList ();
							result.add (value);
	        				// Only the key is trimmed, so a key " Quantum " becomes
	        				// "##E##~M~Quantum", while the value is passed on unchanged.
	        				addNewMeasure ("##E##~M~" + key.trim (), result);
	        				result = null;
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
		 
		 VmhCpuSettings_cf  test =  new  VmhCpuSettings_cf (args);  
		 test.computeMeasures( results );
	 }
}
