/*
 * Reports each firewall ruleset from getHostFirewall as a measure of five values: enabled flag,
 * incoming ports, outgoing ports, protocols and a service status. convertString sorts the port and
 * protocol lists and joins them with commas. The status is looked up in getHostServices under the
 * ruleset name, then "NTP Client" falls back to the "NTP Daemon" service, and otherwise the
 * ruleset's own Daemon entry is used. A ruleset missing any of the five entries is not reported.
 */
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

public class VmhFirewallConfig_cf extends  VmEsxConfigBase
{
	
	public VmhFirewallConfig_cf ( String args[])
	{
		super(args);
		setMeasureCount( 6 );
		setConfigInfoTestFlag( true);
	}

	public   void computeMeasures( Hashtable  results)
	{
		String   key               =  null;
		String   dataStoreName     =  null;
	
		if (isDataCollected())
		{	 	
			Hashtable hsCategory =  getHostFirewall ();
			Hashtable htServices = getHostServices ();
			
			if (hsCategory != null && hsCategory.size() > 0)
			{
				Enumeration enuMapKey = hsCategory.keys ();
				ArrayList result = null;
				while (enuMapKey.hasMoreElements())
				{
					key = (String) enuMapKey.nextElement();
					Hashtable htValue = (Hashtable)hsCategory.get (key);
					result = new ArrayList ();
					if (htValue != null && htValue.size() > 0)
					{
						if (htValue.containsKey ("IsEnabled"))
							result.add (htValue.get ("IsEnabled"));
						if (htValue.containsKey ("Incoming"))
							result.add (convertString ((ArrayList)htValue.get ("Incoming")));
						if (htValue.containsKey ("Outgoing"))
							result.add (convertString ((ArrayList)htValue.get ("Outgoing")));
						if (htValue.containsKey ("Protocol"))
							result.add (convertString ((ArrayList)htValue.get ("Protocol")));
						if (htValue.containsKey ("Daemon"))
						{
							String strVal = "";
							// Lookup order: service status under the ruleset name, then NTP Daemon
							// for the NTP Client ruleset, then the ruleset's own Daemon value.
							if (htServices != null && htServices.containsKey (key))
							{
								strVal = (String)htServices.get (key);
							}
							else if (htServices != null && htServices.containsKey ("NTP Daemon") && key.equalsIgnoreCase ("NTP Client"))
								strVal = (String)htServices.get ("NTP Daemon");
							else
								strVal = (String)htValue.get ("Daemon");
							
							result.add (strVal);
						}
					}
					// Only complete rows are added, so the values always line up with their
					// columns.
					if (result != null && result.size () == 5)
						addNewMeasure (key, result);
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

	/**
	 * Returns "-" for a null or empty list. It sorts the given list in place, so the caller's list
	 * is reordered. Example: ["80","443"] sorts as strings to "443","80" and returns "443,80".
	 */
	private String convertString (ArrayList list)
	{
		String value = "-";
		if (list != null && list.size () > 0 )
		{
			Collections.sort (list);
			value = "";
			for (int i=0; i < list.size (); i++)
			{
				if (value.length () == 0)
				{
					value = (String)list.get (i);
				}
				else
				{
					value += "," + list.get (i);
				}
			}
		}
		return value;
	}

	public static void main(String args[])
	 {
		 Hashtable  results  = new  Hashtable();
		 
		 VmhFirewallConfig_cf  test =  new  VmhFirewallConfig_cf (args);  
		 test.computeMeasures( results );
	 }

}
