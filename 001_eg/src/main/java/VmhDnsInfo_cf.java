/*
 * For each entry of the table from getHostDns, reads its list of "name:value" lines into eleven
 * DNS and gateway fields and reports them as one measure in a fixed order. Each line is matched by
 * the prefix of its name, and the text after the first colon becomes the value. Fields with no
 * matching line stay "-", and a trailing comma is removed from searchDomain. Nothing is reported,
 * and configError is not set, when no data was collected or the table is empty.
 */
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class VmhDnsInfo_cf extends  VmEsxConfigBase
{
	public VmhDnsInfo_cf ( String args[])
	{
		super(args);
		// Eleven matches the eleven values added to the result list, in that order.
		setMeasureCount( 11 );
		setConfigInfoTestFlag( false );
	}
	
	public  void  computeMeasures (Hashtable  results)
	{
		com.egurkha.util.VmConfigDetail  configDetail  = null;
		
		if (isDataCollected())
		{	 	
			Hashtable hsCategory =  getHostDns();
			
			if (hsCategory != null && hsCategory.size() > 0)
			{
				
				Enumeration enuMapKey = hsCategory.keys ();

				while (enuMapKey.hasMoreElements())
				{
					// Reset for each entry so that values from one entry never carry into the
					// next.
					String DHCP="-";
					String domainName="-";
					String hostName="-";
					String searchDomain="-";
					String virtualNicDevice="-";
					String DefaultGateways="-";
					String preferedIp="-";
					String AlternateIp="-";
					String GatewayDevice="-";
					String DefaultGatewaysSC="-";
					String GatewaysDeviceSC="-";
					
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
						// A line without a colon, or starting with one, leaves Value empty. Text
						// after the colon is kept untrimmed, so "hostName: esx01" gives " esx01".
						if ( indx > 0 )
						{
							Value   =  line.substring( indx + 1, line.length() );
						}
						// startsWith is case sensitive, so "Default Gateways" and "default
						// gateways(sc)" go to different fields.
						if(line.startsWith("dhcp"))
						{
							DHCP=Value;
						}
						else
						{
							if(line.startsWith("domainName"))
							{
								domainName=Value;

							}
							else
							{
								if(line.startsWith("hostName"))
								{
									hostName=Value;
								}
								else
								{
									if(line.startsWith("searchDomain"))
									{
										searchDomain=Value; 
										
										// Example: " a.com,b.com," becomes " a.com,b.com".
										if(searchDomain.endsWith(","))
										{
											int last=searchDomain.length()-1;
											searchDomain=searchDomain.substring(0,last);
										}
									}
									else
									{
										if(line.startsWith("virtualNicDevice"))
										{
											virtualNicDevice=Value; 
										}
										else
											if(line.startsWith("Default Gateways"))
											{
												DefaultGateways=Value;
											}
											else
												if(line.startsWith("preferedIp"))
												{
													preferedIp=Value;
												}
												else
													if(line.startsWith("AlternateIp"))
													{
														AlternateIp=Value;	
													}
													else
														if(line.startsWith("gateway device"))
														{
															GatewayDevice=Value;
														}
														else
															if(line.startsWith("default gateways(sc)"))
															{
																DefaultGatewaysSC=Value;
															}
															else
																if(line.startsWith("gateways device(sc)"))
																{
																	GatewaysDeviceSC=Value;
																	
																}				
									} 
								}		
							}
						}

					}
					// Value is never null here, so only the domainName check changes anything: an
					// empty domain name becomes "-", while other fields found with an empty value
					// stay empty.
					if(DHCP==null)
					{
						DHCP="-";
					}
					if(domainName==null || domainName.length()==0)
					{
						domainName="-";
					}
					if(hostName==null)
					{
						hostName="-";
					}
					if(searchDomain==null)
					{
						searchDomain="-";
					}
					if(virtualNicDevice==null)
					{
						virtualNicDevice="-";
					}
					if(DefaultGateways==null)
					{
						DefaultGateways="-";
					}
					if(preferedIp==null)
					{
						preferedIp="-";
					}
					if(AlternateIp==null)
					{
						AlternateIp="-";
					}
					if(GatewayDevice==null)
					{
						GatewayDevice="-";
					}
					if(DefaultGatewaysSC==null)
					{
						DefaultGatewaysSC="-";
					}
					if(GatewaysDeviceSC==null)
					{
						GatewaysDeviceSC="-";
					}
					// The order of these adds fixes the order of the reported values.
					ArrayList result = new ArrayList ();
					result.add (DHCP);
					result.add (domainName);
					result.add (hostName);
					result.add (searchDomain);
					result.add (virtualNicDevice);
					result.add (DefaultGateways);
					result.add (preferedIp);
					result.add (AlternateIp);
					result.add (GatewayDevice);
					result.add (DefaultGatewaysSC);
					result.add (GatewaysDeviceSC);
					addNewMeasure (result);
				}

			}	
		}
	}
	
	public static void main(String args[])
	 {
		 Hashtable  results  = new  Hashtable();
		 
		 VmhDnsInfo_cf  test =  new  VmhDnsInfo_cf (args);  
		 test.computeMeasures( results );
	 }
}
