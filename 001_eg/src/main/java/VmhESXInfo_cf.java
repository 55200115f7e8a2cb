/*
 * Builds one twelve-value summary of an ESX host from the first entry of the table returned by
 * getHostEsx. That summary covers name, version, processor speed, logical processors, memory,
 * registered VMs, templates, connection state, maintenance mode, vMotion, vendor and CPU model.
 * Each "name:value" line is matched by the prefix of its name, and an empty value becomes "-".
 * Speed gets " Ghz" appended, memory is converted and labelled " MB", and vMotion " true" or "
 * false" becomes Yes or No.
 */
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class VmhESXInfo_cf extends  VmEsxConfigBase
{
	public VmhESXInfo_cf ( String args[])
	{
		super(args);
		// Twelve matches the twelve values added to the result list.
		setMeasureCount( 12 );
		setConfigInfoTestFlag( false );
	}
	
	public  void  computeMeasures (Hashtable  results)
	{
		String Esx_name="-";
		String Esx_version="-";
		String ProcessorCount="-";
		String ProcessorSpeed="-";
		String Memory_Size="-";
		String Registeredvms="-";
		String Templates="-";
		String Connection_state="-";
		String maintenance_mode="-";
		String VmotionEnabled="-";
		String Vendor="-";
		String CPU_Model="-";
		String CPU_core="-";
		String ASV_feature="-";
		String CPU_thread="-";
		
		if (isDataCollected())
		{	 	
			// The whole table is printed to standard output on every run.
			Hashtable hsCategory =  getHostEsx(); System.out.println(reportingName+"VmhESXInfo_cf  - "+hsCategory);
			
			if (hsCategory != null && hsCategory.size() > 0)
			{
				Enumeration enuMapKey = hsCategory.keys ();
				// only the first host entry is reported
				if (enuMapKey.hasMoreElements())
				{
					String listKey  =  (String)enuMapKey.nextElement();  
					ArrayList listValues = (ArrayList)hsCategory.get(listKey);
					
					String Value = "";
					String line = "";
					for (int i=0; i < listValues.size(); i++)
					{
						Value = "";
						line  = (String)listValues.get(i);
						
						// the value follows the first colon; the whole line is matched by prefix
						int indx  =  line.indexOf(":");
						if ( indx > 0 )
						{
							Value   =  line.substring( indx + 1, line.length() );
						}
						// Empty values become "-" before matching, so a line such as "EsxName:"
						// reports "-".
						if ( Value == null || Value.length() == 0 )
						{	
							Value = "-";
						}
						
						if(line.startsWith("EsxName"))
						{
							Esx_name=Value;			
						}
						else if (line.startsWith("EsxVersion"))
						{	  
							Esx_version=Value;
						}
						else if (line.startsWith("No.of Processors"))
						{
							ProcessorCount=Value;
						}
						else if (line.startsWith("Processor speed"))
						{
							// Example: " 2.4" becomes " 2.4 Ghz".
							ProcessorSpeed=(Value+" Ghz");
						}
						else if (line.startsWith("memory size"))
						{
							// Divides by 1048576, so 8589934592 gives 8192 before
							// EgConfigUtil.round to one place. A non-numeric value, including the
							// "-" set for an empty one, throws NumberFormatException out of
							// computeMeasures.
							double MB=Double.parseDouble(Value)/(1024*1024);
							Memory_Size=(EgConfigUtil.round(MB,1)+" MB");
						}
						
						else if (line.startsWith("No.of.Registeredvms"))
						{
							Registeredvms=Value;
						}
						else if (line.startsWith("No.of.Templates"))
						{
							Templates=Value;
						}
						else if (line.startsWith("HostSystemConnectionState"))
						{	   
							Connection_state=Value;
						}
						else if (line.startsWith("DataStore"))
						{	  
							String dataStore=Value;		
						}
						else if (line.startsWith("MaintenanceMode"))
						{
							maintenance_mode=Value;
						}
						else if (line.startsWith("vmotionEnabled"))
						{
							VmotionEnabled=Value;
							// The value keeps the space that follows the colon, hence " true" and
							// " false"; any other text is reported unchanged.
							if(VmotionEnabled.equals(" true"))
							{
								VmotionEnabled="Yes";
							}
							else if(VmotionEnabled.equals(" false"))
							{
								VmotionEnabled="No";
							}
						}
						else if (line.startsWith("Vendor"))
						{
							Vendor=Value;
						}
						else if (line.startsWith("cpu model"))
						{	   
							CPU_Model=Value;		
						}
						else if (line.startsWith("logical processor"))
						{
							// The logical processor count is reported as the fourth value.
							CPU_core=Value;
						}
						
					}
					if(Esx_name==null)
					{
						Esx_name="-";
					}
					if(Esx_version==null)
					{
						Esx_version="-";
					}
					if(ProcessorSpeed==null)
					{
						ProcessorSpeed="-";
					}
					if(CPU_core==null)
					{
						CPU_core="-";
					}
					if(Memory_Size==null)
					{
						Memory_Size="-";
					}
					if(Registeredvms==null)
					{
						Registeredvms="-";
					}
					if(Templates==null)
					{
						Templates="-";
					}
					if(Connection_state==null)
					{
						Connection_state="-";
					}
					if(maintenance_mode==null)
					{
						maintenance_mode="-";
					}
					if(VmotionEnabled==null)
					{
						VmotionEnabled="-";
					}
					if(Vendor==null)
					{
						Vendor="-";
					}
					if(CPU_Model==null)
					{
						CPU_Model="-";
					}	
					// The order of these adds fixes the order of the reported values.
					ArrayList result = new ArrayList ();
					result.add (Esx_name);
					result.add (Esx_version);
					result.add (ProcessorSpeed);
					result.add (CPU_core);	
					result.add (Memory_Size);
					result.add (Registeredvms);
					result.add (Templates);
					result.add (Connection_state);
					result.add (maintenance_mode);
					result.add (VmotionEnabled);
					result.add (Vendor);
					result.add (CPU_Model);
					
					
								
					addNewMeasure (result);
				}
			}	
		}
	}	
	public static void main(String args[])
	 {
		 Hashtable  results  = new  Hashtable();
		 
		 VmhESXInfo_cf  test =  new  VmhESXInfo_cf (args);  
		 test.computeMeasures( results );
	 }
}
