import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * VMs all guest status test
 *
 *     - get ipaddress and guest operting system of all the Vms
 *     - get count of Vms, count of Vms powered on, db data for Vms added and removed
 *     - get logged on users, Vms logged on and Vms logged off 
 *
 *
 */
public class VmGuestStatusTest extends VMEsxServerBase
{
	//indicates whether it is a Vdi server or not
	public boolean isVdiServer = false;
	/**
	 * poweredGuestOsDt holds only guests in state VM_EXECUTION_STATE_ON, registeredGuestOsDt holds
	 * every listed VM, and both map a VM name to [ip, os]. userLoginGuestOsDt maps a VM name to
	 * [users, ip, os].
	 */
	public Hashtable poweredGuestOsDt = null, registeredGuestOsDt = null, userLoginGuestOsDt = null;
	//vector to store the list of vm names of all vms in the esx server from the previous run
        private Vector prevVmNames = null;
	/**
	 * Both map a VM name to its last known IP address, or "N/A" when none is known.
	 */
	public Hashtable addedGuests = null, removedGuests = null;
	//stores the previous hashtable containing the vm name as key and ipaddress and os as value
	public Hashtable prevPoweredGuestOsDt = null;
	//indicates whether it is the first time for the test
	private boolean firstTime = true;

	public VmGuestStatusTest(String[] theArgs)
	{
		super(theArgs);
		prevVmNames = new Vector();
		prevPoweredGuestOsDt = new Hashtable();
		//get the paremeters
		String is_vdi_server = getValueForParam("IsVdiServer");
		if((is_vdi_server != null) && 
		  ((is_vdi_server.equalsIgnoreCase("yes")) || (is_vdi_server.equalsIgnoreCase("true"))))
			isVdiServer = true;

		String domain_name_str = getValueForParam("domain");
		if( domain_name_str != null && domain_name_str.length() != 0 )
			esx.setWindowsAdminDomain(domain_name_str);

		String user_name_str = getValueForParam("admin_user");
		if( user_name_str != null && user_name_str.length() != 0 )
			esx.setWindowsAdminUser(user_name_str);
		
		String password_str = getValueForParam("admin_password"); 
		if( password_str != null && password_str.length() != 0 )
			esx.setWindowsAdminPassword(password_str);

		String esx_user_str = getValueForParam("Esx_user");
		String esx_password_str = getValueForParam("Esx_password");
		String ssl_str = getValueForParam("ssl");
		String virtual_center_str = getValueForParam("virtual_center");
		String webPort = getValueForParam("webPort");

		if(targetHost != null && targetHost.length() != 0 && (! targetHost.equalsIgnoreCase("none")))
			esx.setEsxHostIp(targetHost);
                
		// ESXInfo.isEsx3i is a shared static flag, so giving an Esx_user here switches it for
		// every user of ESXInfo.
		if (esx_user_str != null && esx_user_str.length() != 0 && !esx_user_str.equalsIgnoreCase("none") )
		{
			esx.setRootUser(esx_user_str);
			ESXInfo.isEsx3i = true;
		}else
			ESXInfo.isEsx3i = false;

		if( esx_password_str != null && esx_password_str.length() != 0 && !esx_password_str.equalsIgnoreCase("none"))
			esx.setRootPassword(esx_password_str);

		if( ssl_str != null && ssl_str.length() != 0 && !ssl_str.equalsIgnoreCase("none"))
			esx.setSsl(ssl_str);	
	
		if(webPort != null && webPort.length() != 0 && !webPort.equalsIgnoreCase("none"))
			esx.setWebPort(webPort);

		if(virtual_center_str != null && virtual_center_str.length() != 0 && !virtual_center_str.equalsIgnoreCase("none"))
			esx.setVirtualCenterHostIp(virtual_center_str);

		// Inside_view_using wins over Inside_view_by. A value other than exe, wmi or tcp leaves
		// the inside view as it was.
		String insideMethod = getValueForParam("Inside_view_using");
		if( insideMethod==null )
			insideMethod = getValueForParam("Inside_view_by");

		if( insideMethod==null )
			esx.setInsideView("exe");
		else if( insideMethod.equalsIgnoreCase("exe") )
			esx.setInsideView("exe");
                else if ( insideMethod.equalsIgnoreCase("wmi") )
                        esx.setInsideView("wmi");
                else if( insideMethod.equalsIgnoreCase("tcp") )
			esx.setInsideView("tcp");
		esx.fromInsideView = true;

		String exclude_ips = getValueForParam("Exclude_IP");
		// The exclude list is reset to null when no usable value is given, so a previously set
		// list does not linger.
		if(exclude_ips != null && exclude_ips.length() > 0 && (! exclude_ips.equalsIgnoreCase("none")))
			esx.setExcludeIps(exclude_ips);
                else
			esx.setExcludeIps(null);

		esx.meAgentless = meAgentless;
		
		String ignore_nt = getValueForParam("ignore_winNT");
                if(ignore_nt != null && ignore_nt.length() != 0 && (! ignore_nt.equalsIgnoreCase("none")))
			esx.setToIgnoreWindowsNt(ignore_nt);

		String ignore_vms = getValueForParam("ignore_vms");
                if(ignore_vms != null && ignore_vms.length() > 0 && (! ignore_vms.equalsIgnoreCase("none")))
			esx.setIgnoreVms(ignore_vms);

		String exclude_vms = getValueForParam("exclude_vms");
		// Names are comma separated and stored lowercased and trimmed, e.g. "Web01, db02" becomes
		// [web01, db02]. Tokens equal to "none" are dropped.
		if(exclude_vms != null && exclude_vms.length() > 0 && (! exclude_vms.equalsIgnoreCase("none")))
                {
                        ArrayList excludeVmNameArray = new ArrayList();
                        StringTokenizer vmNameToken = new StringTokenizer(exclude_vms, ",");
                        int vmNameTokenCount = vmNameToken.countTokens();
                        if (vmNameTokenCount > 0)
                        {
                                while (vmNameToken.hasMoreTokens())
                                {
                                        String vmName_str = vmNameToken.nextToken();
                                        if (vmName_str != null && vmName_str.length() > 0 && (! vmName_str.equalsIgnoreCase("none")))
                                        {
                                                excludeVmNameArray.add(vmName_str.toLowerCase().trim());
                                        }
                                }
                        }
                        esx.setExcludeVms(excludeVmNameArray);
                }

		esx.meAgentless = meAgentless;
		isDynamicInfoTest = true;
		// The measure order is total, powered on, added, removed, logged on, logged off, and every
		// path through computeMeasures adds six values.
		setMeasureCount(6);	// required measure count
	}

	/**
	 * Only the per-run tables are reset here. prevVmNames and prevPoweredGuestOsDt survive so
	 * added and removed VMs can still be found on the next run.
	 */
	public void freeTest()
	{
		poweredGuestOsDt = new Hashtable();
		addedGuests = new Hashtable();
		removedGuests = new Hashtable();
		registeredGuestOsDt = new Hashtable();
		userLoginGuestOsDt = new Hashtable();
	}
	
	public static void main(String args[])
	{
		VmGuestStatusTest test = new VmGuestStatusTest(args);
		Hashtable recogId = new Hashtable();
		test.computeMeasures(recogId);
	}


	public void computeMeasures(Hashtable recogId)
	{
		// Any measure this run does not compute is reported as -5.
		double vmCount = -5, addedCount = -5, removedCount = -5, poweredCount = -5, loggedonCount = -5, loggedoffCount = -5;
		ArrayList measureList = new ArrayList();		

		//create a new hashtable containing vm name as key and ip address and os as values
		registeredGuestOsDt = new Hashtable();
		//initialize the hashtables addedGuests and removedGuests
		addedGuests = new Hashtable();
		removedGuests = new Hashtable();

		//force a refresh of the cached VM information
		VmInfo.isToRefreshCache = true;
		//get the list of all vm names
		Vector vmNames = getVMNames();
		// A null list ends the run with no measures and leaves the previous state untouched.
		if( vmNames == null )
			return;

                // The first run with no VMs reports all six measures as -5. A later run reports
                // every VM seen last time as removed, e.g. 4 previous VMs gives a removed count of
                // 4.
                if (vmNames.size() == 0)
		{
			//enters here only if no vm found
			if (firstTime)
			{	
				//adding default measures
				measureList.add(new Double(-5));
				measureList.add(new Double(-5));//2
				measureList.add(new Double(-5));//3
				measureList.add(new Double(-5));//4
				measureList.add(new Double(-5));//5
				measureList.add(new Double(-5));//6-default
				addNewMeasure(measureList);
				firstTime = false;
				return;
			}
			else 
			{	
				measureList.add(new Double(0));
				measureList.add(new Double(0));
				//if previously there are nyy vms and now there is no vms taken as all vms are removed to this esx host
				measureList.add(new Double(0));
				//computing total number of vms removed (vm removed includes orphaned vms)
				if(prevVmNames == null)
					measureList.add(new Double(-5));
				else
					measureList.add(new Double(prevVmNames.size()));
				//dynamic info
				measureList.add(new Double(-5));
				measureList.add(new Double(-5));
				
				addNewMeasure(measureList);
				//for the purpose of getting the ipaddress of all removed vms
				for(int i = 0; i < prevVmNames.size(); i++)
				{
					String prevRemovedVmName = (String)prevVmNames.get(i);
					if(prevPoweredGuestOsDt != null)
					{
						boolean found_status = false;
						//Retreive ip address
						Enumeration names_enum = prevPoweredGuestOsDt.keys();
						//retrieve the vms which are removed from the esx host represented by the vm name
						while(names_enum.hasMoreElements())
						{
							String prevVmName = (String)names_enum.nextElement();
							
							// Names are compared ignoring case, and each removed VM gets the IP it
							// had when last powered on, or "N/A".
							if(prevVmName.equalsIgnoreCase(prevRemovedVmName))
							{
								ArrayList ipaddressOsList = (ArrayList)prevPoweredGuestOsDt.get(prevVmName);
								if(ipaddressOsList != null && ipaddressOsList.size() > 0)
								{
									String prevIpaddress = (String)ipaddressOsList.get(0);
									//put the removed vms as key and ipaddress as value in removedGuests hashtable
									removedGuests.put(prevRemovedVmName, prevIpaddress);
									found_status = true;
								}else
								{
									//if ip address not found then assign N/A
									removedGuests.put(prevRemovedVmName,"N/A"); 
									found_status = true;
								}
								break;
							}
						}//end while(no mor eelements in Prevpowered vms.
						
						if(found_status == false)
							removedGuests.put(prevRemovedVmName,"N/A");//if ip not found then N/A

					}//end if(prevGuestOs != null)
					else
						removedGuests.put(prevRemovedVmName,"N/A");
				}
				// Clearing the previous state stops the same VMs from being reported as removed
				// again on the next run.
				prevVmNames = new Vector();
				prevPoweredGuestOsDt = new Hashtable();
				return;
			}
		}//end if(vmNames.size() == 0)
                		
		//get all the registered vms
		VmHelper helper = VmHelper.getVmHelper();
		ArrayList registeredGuests = helper.getRegisteredVmGuests(esx);
		// An empty registered list gives a powered count of 0, while a null list leaves it at -5.
		if(registeredGuests != null && registeredGuests.size() == 0)
		{
			poweredCount = 0;
		}
		if( registeredGuests != null && registeredGuests.size() > 0 )
		{
			// The powered table is rebuilt only when guests are returned. Otherwise it keeps its
			// earlier content, and that content is copied to prevPoweredGuestOsDt at the end.
			poweredGuestOsDt = new Hashtable();
			poweredCount = 0;
			for(int i = 0; i < registeredGuests.size(); i++)
			{
				VmGuest vmGuest = (VmGuest)registeredGuests.get(i);
				String guestPowerState = vmGuest.getState();
				String vmName = vmGuest.getVmName();
				String ipAddress = vmGuest.getIpAddresses();
				String ipAddresses = "";

				VmGuestOsInfo osInfo = vmGuest.getOsInfo();
				String guestOs = "";
				if(osInfo == null)
					guestOs = "N/A";
				else
				{
					guestOs = osInfo.getOsName();
					if(guestOs == null || guestOs.length() <= 0)
						guestOs = "N/A";
				}
				//default the ip address to N/A when it is missing
				if(ipAddress != null && ipAddress.length() > 0)
					ipAddresses = ipAddress;
				else	
					ipAddresses = "N/A";
				//To make registeredGuestOsDt which contains all 
				//currently active and all inactive guests
			
				// If the guest dont have an relation to the all VM list then, 
				// the guest is not considered to make the hashtable
				boolean found_vm = false;

				// Only guests whose name is in the full VM list go into registeredGuestOsDt. The
				// powered count and table take every guest in the on state.
				found_vm = isVmName(vmNames, vmName);
				
				if (found_vm)
				{
					ArrayList ipOs = new ArrayList();
					ipOs.add(ipAddresses);
					ipOs.add(guestOs);
					registeredGuestOsDt.put(vmName,ipOs);
				}
				// The state is compared exactly and with case.
				if( guestPowerState.equals("VM_EXECUTION_STATE_ON")) 
				{	
					poweredCount++;	
					ArrayList ipOsList = new ArrayList();

					ipOsList.add(ipAddresses);
					ipOsList.add(guestOs);
					poweredGuestOsDt.put(vmName,ipOsList);
				}
			}//end for
		}//end if registeredGuests
		
		// The logon measures are computed only for a VDI server, and stay -5 otherwise.
		if(isVdiServer)
		{	
			//create a new hashtable containing a vm name as key and the users logged on to it, ip and guest os as values
			userLoginGuestOsDt = new Hashtable();
			loggedonCount = 0; loggedoffCount = 0; 
			//get the logged on users
			Hashtable users = helper.getLoggedOnUsers(registeredGuests);
			
			if( users != null && users.size() > 0 )
			{
				Enumeration keys = users.keys();
				while(keys.hasMoreElements())
				{
					String vmName = (String)keys.nextElement();
					ArrayList loggedInUserList = (ArrayList) users.get(vmName);
					//only vms with logged in users are taken. ie userList != empty, userList has something
					if(loggedInUserList != null && loggedInUserList.size() > 0 && !loggedInUserList.get(0).equals("No one is"))
					{	
						// This counts VMs with users, once per VM, not once per user.
						loggedonCount++;
						for(int j = 0; j < loggedInUserList.size(); j++)		
						{
							String userName = (String)loggedInUserList.get(j);
							boolean vmExists = false;
							String existingVmName = null;
							// An existing entry is looked up ignoring case, so it is stored under
							// the key it was first added with.
							Enumeration statKeys = userLoginGuestOsDt.keys();
							while(statKeys.hasMoreElements())
							{
								String loggedVmName = (String) statKeys.nextElement();
								if(loggedVmName.equalsIgnoreCase(vmName))
								{
									existingVmName = loggedVmName;
									vmExists = true;
									break;
								}
							}
							//If the vm does not exist yet in the hashtable userLoginGuestOsDt
							if(!vmExists)
							{
								ArrayList uList = new ArrayList();
								uList.add(userName);// the value of the user will be stored in the first element of the arraylist
								// IP and OS come only from powered VMs. If no powered VM name
								// matches, the entry holds just the user names.
								if(poweredGuestOsDt != null && poweredGuestOsDt.size() > 0)
								{
							                Enumeration enum_K = poweredGuestOsDt.keys();
                                                			while(enum_K.hasMoreElements())
                                                			{
                                                        			String poweredVmName = (String) enum_K.nextElement();
									//find out whether the vm name matches with the vm name key of poweredGuestOsDt
                                                        			if(poweredVmName.equalsIgnoreCase(vmName))
									{
										ArrayList poweredIpOs = (ArrayList)poweredGuestOsDt.get(poweredVmName);
										if(poweredIpOs != null && poweredIpOs.size() > 0)
                                                           				{
											//if poweredIpOs is not null then get ipaddress and os of vm from the hashtable
											uList.add(poweredIpOs.get(0));
											uList.add(poweredIpOs.get(1));
                                					                	}              
                                                        					else
                                                           				{
                                                               					uList.add("N/A");
                                                               					uList.add("N/A");
                                                               				}
										break;
									}//end  if vm found in registeredGuests
								}//end while(enum.hasMoreElements())
							}//end if(poweredGuestOsDt != null) 
							else
							{
								uList.add("N/A");
								uList.add("N/A");
							}
							userLoginGuestOsDt.put(vmName,uList);
								
						}//end if vm does not exist
						else
						{
							//if the vm already exists then the user name will be added to the existing ones
							ArrayList uList = (ArrayList) userLoginGuestOsDt.get(existingVmName);
							String value = (String)uList.get(0);
							// Users are joined into one string, e.g. "u1" then "u2" gives "u1,
							// u2". A user equal to the whole current string is not added again.
							if(value.length() > 0 && (! value.equals(userName)) )
								userName = value + ", " + userName;
							ArrayList updatedList = new ArrayList();
							updatedList.add(userName);// the value of the user will be stored in the first element of the arraylist
							if(poweredGuestOsDt != null && poweredGuestOsDt.size() > 0)
							{
								Enumeration enum_K = poweredGuestOsDt.keys();
								while(enum_K.hasMoreElements())
								{
									String poweredVmName = (String) enum_K.nextElement();
									//find out whether the vm name matches with the vm name key of poweredGuestOsDt
									if(poweredVmName.equalsIgnoreCase(vmName))
									{	
										ArrayList poweredIpOs = (ArrayList)poweredGuestOsDt.get(poweredVmName);
										if(poweredIpOs != null && poweredIpOs.size() > 0)
										{
											updatedList.add(poweredIpOs.get(0));
											updatedList.add(poweredIpOs.get(1));
										}else
										{
											updatedList.add("N/A");
											updatedList.add("N/A");
										}
										break;
									}//end if vm found in registeredGuests
								}//end while(enum.hasMoreElements())
							}//end if(poweredGuestOsDt != null) 
							else
							{
								updatedList.add("N/A");
								updatedList.add("N/A");
							}
							userLoginGuestOsDt.put(existingVmName,updatedList);
						}//end else, if the vm already exist
					}//end for each logged in user
				}//end if vm having logins
				}//end while(users.hasMoreElements())
			}// end if(users != null && users.size() > 0)

			//computing the total number of vms logged on and logged off
			
			if(poweredCount >= loggedonCount && poweredCount >= 0 && loggedonCount >= 0)
				loggedoffCount = poweredCount - loggedonCount;
			
		}	
		//compute total number of vms
		if(vmNames != null)
		{
			vmCount = vmNames.size();

			//This is done to include the orphan vms in the hashtable registeredGuestOsDt as their ip and os value will be n/a
			int vmNameCount = vmNames.size();
			
			// VMs listed on the host but not among the registered guests are added with N/A for IP
			// and OS.
			for(int i = 0; i < vmCount; i++)
			{	
				String vmName = (String) vmNames.get(i);
				if(registeredGuestOsDt.containsKey(vmName) == false)
				//when vm does not match with the vm key of registeredGuestOsDt, put n/a for ip and os
				{
					ArrayList ipOs = new ArrayList();
					ipOs.add("N/A");
					ipOs.add("N/A");
					registeredGuestOsDt.put(vmName,ipOs);
				}
			}//end for each vm

			//find out added and removed vms
			if(!firstTime)
			{
				addedCount = 0;
			       	removedCount = 0;
			}
			// On the first run prevVmNames is the empty vector from the constructor, so both
			// counts become 0 rather than -5.
			if(prevVmNames != null)
			{
				double prevVmCount = prevVmNames.size();
				addedCount = 0;
				removedCount = 0;
				//enters here only if it is not the first time of test
				if( !firstTime && ((! vmNames.containsAll(prevVmNames)) || (! prevVmNames.containsAll(vmNames))) && (vmNameCount >= poweredCount))
				{
					addedCount = 0;
					for(int j = 0; j < vmNameCount; j++)
					{
						String newAddedVmName = (String) vmNames.get(j);
						if(! prevVmNames.contains(newAddedVmName))
						{
							addedCount++;
							// An added VM gets its IP only if it is powered on now, otherwise
							// "N/A".
							if(poweredGuestOsDt != null)
							{	
								boolean found_status = false;
								//Retreive ip address
								Enumeration keys_enum = poweredGuestOsDt.keys();
								//Retrieve the vm added to this esx host. Represented by vmName
								while(keys_enum.hasMoreElements())
								{
									String addedVmName = (String)keys_enum.nextElement();
									if(addedVmName.equalsIgnoreCase(newAddedVmName))
									{
										ArrayList ipaddressOsList = (ArrayList)poweredGuestOsDt.get(addedVmName);
										if(ipaddressOsList != null && ipaddressOsList.size() > 0)
										{
											String newIpaddress = (String)ipaddressOsList.get(0);
											found_status = true;
											addedGuests.put(newAddedVmName, newIpaddress);
										}else
										{
											//if ip address not found then assign N/A
											addedGuests.put(newAddedVmName,"N/A");
											found_status = true;
										}
										break;
									}
								}//end while(no mor eelements in power vms.
							
								//ip not found
								if(found_status == false)
									addedGuests.put(newAddedVmName,"N/A");
							}else
								addedGuests.put(newAddedVmName,"N/A");
						}//end if added vm not contains in previous vm list
					}//end for(int j = 0; j < vmNameCount; j++)
				}//end if(! firstTime...)
				// && binds tighter than ||, so the vmNameCount >= poweredCount test applies only
				// to the second containsAll check.
				if(! prevVmNames.containsAll(vmNames) || ! vmNames.containsAll(prevVmNames) && (vmNameCount >= poweredCount))
				{
					removedCount = 0;
					for(int k = 0; k < prevVmCount; k++)
					{
						String oldRemovedVmName = (String) prevVmNames.get(k);
						if(! vmNames.contains(oldRemovedVmName))
						{
							removedCount++;
							if(prevPoweredGuestOsDt != null)
							{
								boolean found_status = false;
								Enumeration oldKeys_enum = prevPoweredGuestOsDt.keys();
								while(oldKeys_enum.hasMoreElements())
								{
									String oldVmName = (String)oldKeys_enum.nextElement();
									if(oldVmName.equalsIgnoreCase(oldRemovedVmName))
									{
										ArrayList oldIpaddressOsList = (ArrayList)prevPoweredGuestOsDt.get(oldVmName);
										if(oldIpaddressOsList != null && oldIpaddressOsList.size() > 0)
										{
											String oldIpaddress = (String)oldIpaddressOsList.get(0);
											found_status = true;
											removedGuests.put(oldRemovedVmName, oldIpaddress);
										}else
										{
											removedGuests.put(oldRemovedVmName,"N/A"); //if ip not found then N/A
											found_status = true;
										}
										break;
									}//if(oldvmname == oldremovedvmName)
								}//while (!enum.have more element)
								if(found_status == false)
									removedGuests.put(oldRemovedVmName,"N/A"); //if ip not found then N/A
							}//end if(prevPowredipandos!= null)
							else
								removedGuests.put(oldRemovedVmName,"N/A"); //if ip not found then N/A
						}//end if (!vmnames.contains(oldvmname));
					}//end for ( for prevVmCount elements check whether it present in vmNames )
				}//end if vm lists differ
			}//end if (prevvmNames != null)
		}

		measureList.add(new Double(vmCount));
		measureList.add(new Double(poweredCount));
		measureList.add(new Double(addedCount));
		measureList.add(new Double(removedCount));
		measureList.add(new Double(loggedonCount));
		measureList.add(new Double(loggedoffCount));

		addNewMeasure(measureList);
		//holds the names of the previous vms into a vector named prevVmNames
		prevVmNames = (Vector)vmNames.clone();
		firstTime = false;

		//previous powered guest os will contain the powered guest os information of the previous test state
		if(poweredGuestOsDt != null)
			prevPoweredGuestOsDt = (Hashtable)poweredGuestOsDt.clone();
	}//end compute measures
}
