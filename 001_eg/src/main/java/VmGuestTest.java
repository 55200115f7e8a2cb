/*
 * Collects per-VM guest measures on an ESX host from a performance-counter dump and reports them
 * as rows of 31 values, keyed by VM, by user, or by user and VM. The constructor turns test
 * parameters into settings on the inherited esx object and into local flags. computeMeasures
 * drives a run: getMeasureData parses counter rows into a map from entity name to cpu, memory,
 * network and storage lists, and then the aggregate loop, getUserSessionDetails or
 * setGuestWithNoUserDetails turns those lists into rows. registeredVm is state shared by these
 * methods: getMeasureData fills it with the host's VM names, and the reporters remove the VMs they
 * report. Unless user reporting is on without reportbypoweredOs, computeMeasures ends by giving
 * the leftover names default rows that carry only a power value, so getMeasureData must run before
 * any reporter.
 */
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class VmGuestTest extends VMEsxServerBase{

	 int mc = 31; // number of measures to report
	 /**
	  * When true, computeMeasures groups VMs by logged-on user and reports user rows instead of
	  * plain VM rows.
	  */
	 boolean reportbyuser = false;
	 /**
	  * With user reporting on, this also reports entities that no user row covered, through
	  * setGuestWithNoUserDetails and the leftover power pass.
	  */
	 boolean reportbypoweredOs = false;

	 /**
	  * Affects only the leftover default rows: a power code other than 1 is reported only when
	  * this is true, otherwise -5.0.
	  */
	 boolean reportAvailability = false;
	 /**
	  * With user reporting on, this sums all of a user's VMs into one row keyed by the user,
	  * instead of one row per user and VM.
	  */
	 boolean aggregateUserSession = false;
	 /**
	  * Filled during user reporting: maps a user name (or a user_on_VM key in
	  * getUserSessionDetails) to a Hashtable of VM name to guest OS name, with N/A when the name
	  * is unknown. It is rebuilt on each user pass and by freeTest.
	  */
	 public Hashtable noOfSessionDt = null;
	 /**
	  * Maps a VM name to the third field of its four-field network port instance. getMeasureData
	  * records these in its first pass and matches them against physical disk ids in its second
	  * pass to assign disk rows to VMs. A later row for the same VM overwrites the earlier id.
	  */
	 public Hashtable vmGuestStorageId = null;
	 // for powered off vm
	 Vector registeredVm = new Vector();

	 /**
	  * Kept as instance fields rather than locals, so the aggregate loop and getUserSessionDetails
	  * each set them before building a row. Throughout the class, -5.0 marks a value as
	  * unavailable.
	  */
	 double noOfSession = -5.0;
	 double poweredOn = -5.0;

	 double totalMhz = EsxHardware.getCpuMhz();

	/**
	 * Lower-cased, trimmed VM name patterns from exclude_vms, checked by isVmInExcludeList.
	 */
	private ArrayList excludeVmList = new ArrayList();

	/**
	 * Reads the test parameters and pushes them into the inherited esx settings. For most text
	 * parameters, a null, empty or none (in any case) value leaves the esx setting untouched.
	 * Boolean options accept yes or true in any case and otherwise stay false. The measure count
	 * is fixed last, from mCount.
	 */
	public VmGuestTest(String[] param)
	{
		super(param);

		isDynamicInfoTest = true;

		vmGuestStorageId = new Hashtable();
		String reportByUser = getValueForParam("Report_By_User");
		String reportPoweredOs = getValueForParam("Report_Powered_Os");
		String aggregateUserSessions = getValueForParam("Aggregate_user_sessions");

		// The Windows admin domain, user and password reach esx whenever they are non-empty. Here,
		// unlike the ESX settings below, the text none is not treated as absent.
		String domain = getValueForParam("domain");
		if (domain != null && domain.length() != 0) {
		    esx.setWindowsAdminDomain(domain);
		}

		String adminUser = getValueForParam("admin_user");
		if (adminUser != null && adminUser.length() != 0) {
		    esx.setWindowsAdminUser(adminUser);
		}

		String adminPassword = getValueForParam("admin_password");
		if (adminPassword != null && adminPassword.length() != 0) {
		    esx.setWindowsAdminPassword(adminPassword);
		}

		String esxUser = getValueForParam("Esx_user");
		String esxPassword = getValueForParam("Esx_password");
		String ssl = getValueForParam("ssl");
		String virtualCenterHostIp = getValueForParam("virtual_center");
		String webPort = getValueForParam("webPort");

		if (targetHost != null && targetHost.length() != 0
				&& !targetHost.equalsIgnoreCase("none")) {
			esx.setEsxHostIp(targetHost);
		}

		// Supplying an ESX user also sets the static ESXInfo.isEsx3i flag, which is shared beyond
		// this instance. Leaving the user out sets the flag back to false.
		if (esxUser != null && esxUser.length() != 0
				&& !esxUser.equalsIgnoreCase("none")) {
			esx.setRootUser(esxUser);
			ESXInfo.isEsx3i = true;
		} else {
			ESXInfo.isEsx3i = false;
		}

		if (esxPassword != null && esxPassword.length() != 0
				&& !esxPassword.equalsIgnoreCase("none")) {
			esx.setRootPassword(esxPassword);
		}
		if (ssl != null && ssl.length() != 0 && !ssl.equalsIgnoreCase("none")) {
			esx.setSsl(ssl);
		}
		if (webPort != null && webPort.length() != 0
				&& !webPort.equalsIgnoreCase("none")) {
			esx.setWebPort(webPort);
		}
		if (reportByUser != null && (reportByUser.equalsIgnoreCase("yes") || reportByUser.equalsIgnoreCase("true")))
		    this.reportbyuser = true;

		if (reportPoweredOs != null && (reportPoweredOs.equalsIgnoreCase("yes") || reportPoweredOs.equalsIgnoreCase("true")))
		    this.reportbypoweredOs = true;

		if (aggregateUserSessions != null && (aggregateUserSessions.equalsIgnoreCase("yes") || aggregateUserSessions.equalsIgnoreCase("true")))
		    this.aggregateUserSession = true;

		String reportPoweredOn = getValueForParam("Report_Powered_On");
		if (reportPoweredOn != null && (reportPoweredOn.equalsIgnoreCase("yes") || reportPoweredOn.equalsIgnoreCase("true")))
		    reportAvailability = true;

		if (virtualCenterHostIp != null && virtualCenterHostIp.length() != 0 && !virtualCenterHostIp.equalsIgnoreCase("none")) {
			esx.setVirtualCenterHostIp(virtualCenterHostIp);
		}

		// Inside_view_using takes precedence over Inside_view_by. With neither set, the mode is
		// exe. An unrecognised value such as ssh makes no setInsideView call, so the esx mode
		// stays as it was.
		String insideview = getValueForParam("Inside_view_using");
		if(insideview == null)
			insideview = getValueForParam("Inside_view_by");

		if(insideview == null) {
			esx.setInsideView("exe");
		} else if(insideview.equalsIgnoreCase("exe")) {
			esx.setInsideView("exe");
		} else if(insideview.equalsIgnoreCase("wmi")) {
			esx.setInsideView("wmi");
		} else if(insideview.equalsIgnoreCase("tcp")) {
			esx.setInsideView("tcp");
		}

		esx.fromInsideView = true;
		// Unlike the other esx settings, a missing or none Exclude_IP is pushed as null rather
		// than left alone.
		String excludeIPs = getValueForParam("Exclude_IP");
		if (excludeIPs != null && excludeIPs.length() > 0
				&& !excludeIPs.equalsIgnoreCase("none")) {
			esx.setExcludeIps(excludeIPs);
		} else {
			esx.setExcludeIps(null);
		}

		esx.meAgentless = meAgentless;

		String winNT = getValueForParam("ignore_winNT");
		if (winNT != null && winNT.length() != 0
				&& !winNT.equalsIgnoreCase("none")) {
			esx.setToIgnoreWindowsNt(winNT);
		}

		String ignore_vms = getValueForParam("ignore_vms");
		if (ignore_vms != null && ignore_vms.length() > 0
				&& !ignore_vms.equalsIgnoreCase("none")) {
			esx.setIgnoreVms(ignore_vms);
		}

		// Exclude vms List
		String excludeVms = getValueForParam("exclude_vms");
		// Splits on commas, skips empty and none tokens, and stores the rest lower-cased and
		// trimmed. For example, Web01,none,DB* gives [web01, db*]. The esx copy is updated only
		// when the parameter is present.
		if (excludeVms != null && excludeVms.length() > 0
				&& !excludeVms.equalsIgnoreCase("none")) {
			excludeVmList = new ArrayList();
			StringTokenizer tokens = new StringTokenizer(excludeVms, ",");
			String excludeVm;
			int tokenCount = tokens.countTokens();
			if (tokenCount > 0) {
				while (tokens.hasMoreTokens()) {
					excludeVm = tokens.nextToken();
					if (!(excludeVm == null || excludeVm.length() <= 0 || excludeVm
							.equalsIgnoreCase("none"))) {
						excludeVmList.add(excludeVm.toLowerCase().trim());
					}
				}
			}
			esx.setExcludeVms(excludeVmList);
		}

		String measureCount = getValueForParam("mCount");

		if (measureCount != null) {
			try {
				this.mc = Integer.parseInt(measureCount);
			} catch (Exception e) {
				this.mc = 32;
			}
		}
		setMeasureCount(this.mc);
	}

	/**
	 * Runs a single collection with an empty previous-data table.
	 */
	public static void main(String[] param)
	{
		VmGuestTest vmGuestTestObj = new VmGuestTest(param);
		vmGuestTestObj.computeMeasures(new Hashtable());
	}

	/**
	 * Replaces the per-run maps with empty ones. vmGuestStorageId is also reset at the start of
	 * each computeMeasures.
	 */
	public void freeTest()
	{
		vmGuestStorageId = new Hashtable();
		noOfSessionDt= new Hashtable();
	}

	/**
	 * Counts distinct names with equals, so case matters: [bob, bob] gives true and [bob, Bob]
	 * gives false. A null list or a list of one entry counts as unique.
	 */
	private boolean isUniqueUser(ArrayList users) {
		boolean isUniqueUser = false;

		if(users == null || users.size() <= 1) {
			isUniqueUser = true;
		} else {
			ArrayList uniqueUsers = new ArrayList();
			for(int i=0; i<users.size(); i++) {
				String userName = (String)users.get(i);
				if(!uniqueUsers.contains(userName)) {
					uniqueUsers.add(userName);
				}
			}

			if(uniqueUsers.size() <=1 ) {
				isUniqueUser = true;
			}
		}

		return isUniqueUser;
	}

	/**
	 * Builds the measure map, picks a reporting path from reportbyuser, aggregateUserSession and
	 * reportbypoweredOs, then gives default rows to VMs still left in registeredVm. It returns
	 * without reporting anything when the helper gives no guest list.
	 */
	public void computeMeasures(Hashtable prevData)
	{
		vmGuestStorageId = new Hashtable();
		Hashtable vmLoggedOnUsers = new Hashtable();

		VmHelper helper = VmHelper.getVmHelper();

		ArrayList registeredVmGuests = helper.getRegisteredVmGuests(esx);
		if(registeredVmGuests == null) {
			return;
		}

		//Powered off vm, then deafult value is -5
		ArrayList defaultMeasures = new ArrayList(measureCount);

		// Template row for VMs with no parsed data: measureCount entries of -5.0, of which only
		// entry 0 (power) is changed per VM in the leftover pass.
		for(int i=0; i<measureCount; i++) {
			defaultMeasures.add(new Double(-5.0));
		}

		int statsCount=-5;

		// getMeasureData returns null when the counter output is short or any row fails to parse.
		// No rows are reported then, not even default power rows.
		Hashtable measureData = getMeasureData();
		if(measureData == null) {
			return;
		}

		Object  key1 = null;
                ArrayList measures = null;

		double cpuUsed = -5.0;
		double cpuSystem = -5.0;
		double cpuBusyWait = -5.0;
		double cpuLimited = -5.0;
		double cpuReady = -5.0;

		double memSize = -5.0;
		double memTarget = -5.0;
		double memTouched = -5.0;
		double memActive = -5.0;

		double memSwapped = -5.0;
		double memSwapRead = -5.0;
		double memSwapWritten = -5.0;

		double memCtl = -5.0;
		double memCtlMb = -5.0;
		double memCtlTarget = -5.0;
		double memCtlMax = -5.0;
		double memShared = -5.0;

		double netTx = -5.0;
		double netTxMb = -5.0;
		double netRx = -5.0;
		double netRxMb = -5.0;
		double netDroppedTx = -5.0;
		double netDroppedRx = -5.0;

		double storageActive = -5.0;
		double storageQueued = -5.0;
		double storageCommands = -5.0;
		double storageRead = -5.0;
		double storageWrite = -5.0;
		double storageLatency = -5.0;

		if(reportbyuser) {
			// users logged on per vm, regrouped below as vms per user
			Hashtable loggedOnUsers = helper.getLoggedOnUsers(registeredVmGuests);
			if (loggedOnUsers != null && loggedOnUsers.size() > 0) {
				Enumeration vms = loggedOnUsers.keys();
				while (vms.hasMoreElements()) {
					String vmName = (String)vms.nextElement();
					ArrayList users = (ArrayList) loggedOnUsers.get(vmName);
					if (users != null && users.size() > 0) {
				   			// A VM whose users all share one name is filed under that user, so
				   			// vmLoggedOnUsers maps each user to the distinct VMs they are on. For
				   			// example, web01 with [alice] and db01 with [alice, alice] give alice
				   			// the two VMs web01 and db01.
				   			if (users.size() == 1 || isUniqueUser(users) == true) {
				   				for (int i = 0; i < users.size(); i++) {
									String userName = (String) users.get(i);
									if (!vmLoggedOnUsers.containsKey(userName)) {
										ArrayList vmNames = new ArrayList();
										vmNames.add(vmName);
										vmLoggedOnUsers.put(userName, vmNames);
									} else {
										ArrayList vmNames = (ArrayList)vmLoggedOnUsers.get(userName);
										if (!vmNames.contains(vmName)) {
											vmNames.add(vmName);
										}
										vmLoggedOnUsers.put(userName, vmNames);
									}
								}
							} else {
								// A VM with two or more distinct users is filed under its own
								// name. Later code recognises this case by a key equal to the VM
								// name and reports no session count for it.
								ArrayList vmNames = new ArrayList();
								vmNames.add(vmName);
								vmLoggedOnUsers.put(vmName, vmNames);
							}
					}
				}
			}


			if(vmLoggedOnUsers != null && vmLoggedOnUsers.size() > 0) {
			    statsCount = vmLoggedOnUsers.size();
			}

			// One row per key: the values of all the key's VMs are combined with the running-sum
			// rule below, and every VM touched is removed from registeredVm.
			if(aggregateUserSession) {
			    if(vmLoggedOnUsers != null && vmLoggedOnUsers.size() > 0) {
					Enumeration users = vmLoggedOnUsers.keys();
					noOfSessionDt = new Hashtable();
					while(users.hasMoreElements()) {
						String userName = (String)users.nextElement();

						// Every total must be reset for each user; otherwise the running-sum rule
						// would add this user's values onto the previous user's.
						poweredOn = -5.0;
						cpuUsed = -5.0;
						cpuSystem = -5.0;
						cpuBusyWait = -5.0;
						cpuLimited = -5.0;
						cpuReady = -5.0;

						memSize = -5.0;
						memTarget = -5.0;
						memTouched = -5.0;
						memActive = -5.0;

						memSwapped = -5.0;
						memSwapRead = -5.0;
						memSwapWritten = -5.0;

						memCtl = -5.0;
						memCtlMb = -5.0;
						memCtlTarget = -5.0;
						memCtlMax = -5.0;
						memShared = -5.0;

						netTx = -5.0;
						netTxMb = -5.0;
						netRx = -5.0;
						netRxMb = -5.0;
						netDroppedTx = -5.0;
						netDroppedRx = -5.0;

						storageActive = -5.0;
						storageQueued = -5.0;
						storageCommands = -5.0;
						storageRead = -5.0;
						storageWrite = -5.0;
						storageLatency = -5.0;

					    ArrayList vmNames = (ArrayList)vmLoggedOnUsers.get(userName);
					    // The session count is the number of distinct VMs filed under the user,
					    // for example 2 for alice above.
					    noOfSession = vmNames.size();

						for(int i=0; i<vmNames.size(); i++) {
							String vmName = (String)vmNames.get(i);
							if(vmName == null) {
							    continue;
							}
							// A key equal to a VM name marks the multi-user VM case, so the
							// session count is reported as -5.0.
							if(vmName.equalsIgnoreCase(userName)) {
								noOfSession = -5.0;
							}
							if(registeredVmGuests != null && registeredVmGuests.size() > 0) {
								 for(int k=0; k<registeredVmGuests.size(); k++) {
								 	VmGuest vmGuest = (VmGuest)registeredVmGuests.get(k);
								 	String vmGuestOsName = "";
									VmGuestOsInfo vmGuestOsInfo = vmGuest.getOsInfo();
									if(vmGuestOsInfo != null) {
								 		vmGuestOsName = vmGuestOsInfo.getOsName();
									}

								 	if(vmGuest.getVmName().equalsIgnoreCase(vmName) ) {
								 		if(vmGuestOsName == null || vmGuestOsName.length() == 0) {
								 			vmGuestOsName = "N/A";
								 		}
								 		// Records the guest OS name of this VM under the user,
								 		// creating the inner table on the user's first VM.
								 		if(!noOfSessionDt.containsKey(userName)) {
								 			Hashtable vmDet = new Hashtable();
								 			vmDet.put(vmName,vmGuestOsName);

    								 		noOfSessionDt.put(userName, vmDet);
    								 	} else {
							 			Hashtable vmDet = (Hashtable)noOfSessionDt.get(userName);
					 					vmDet.put(vmName,vmGuestOsName);

							 			noOfSessionDt.put(userName,vmDet);
							 			}
								 	}
								 }
							}

							// A VM without parsed data adds nothing to the totals, but it still
							// counts toward the session number and is still removed from
							// registeredVm below.
							Hashtable vmMeasures = (Hashtable)measureData.get(vmName);
							if(vmMeasures != null) {
								ArrayList cpuMerics = (ArrayList)vmMeasures.get("cpu");
								if(cpuMerics != null && cpuMerics.size() >= 5) {
									// Running-sum rule for combining a user's VMs: add the new
									// value when both it and the total are non-negative (a zero
									// adds nothing), otherwise take the new value as it is. Since
									// every total starts at -5.0, the first VM's value replaces
									// it. For example, -5.0, then 10, then 20 gives 30.
									if((Double)cpuMerics.get(0) >= 0 && cpuUsed >= 0) {
									    cpuUsed += (Double)cpuMerics.get(0);
									}else {
										cpuUsed = (Double)cpuMerics.get(0);
									}
									if((Double)cpuMerics.get(1) >= 0 && cpuSystem >= 0) {
									    cpuSystem += (Double)cpuMerics.get(1);
									}else {
										cpuSystem = (Double)cpuMerics.get(1);
									}
									if((Double)cpuMerics.get(2) >= 0 && cpuBusyWait >= 0) {
									    cpuBusyWait += (Double)cpuMerics.get(2);
									}else {
										cpuBusyWait = (Double)cpuMerics.get(2);
									}
									if((Double)cpuMerics.get(3) >= 0 && cpuLimited >= 0) {
									    cpuLimited += (Double)cpuMerics.get(3);
									}else {
										cpuLimited = (Double)cpuMerics.get(3);
									}
									if((Double)cpuMerics.get(4) >= 0 && cpuReady >= 0) {
									    cpuReady  += (Double)cpuMerics.get(4);
									}else {
										cpuReady = (Double)cpuMerics.get(4);
									}

								}
								ArrayList memMerics = (ArrayList)vmMeasures.get("memory");
								if(memMerics != null && memMerics.size() >= 12) {

									if((Double)memMerics.get(0) >= 0 && memSize >= 0) {
									    memSize  += (Double)memMerics.get(0);
									}else {
										memSize = (Double)memMerics.get(0);
									}
									if((Double)memMerics.get(1) >= 0 && memTarget >= 0) {
									    memTarget  += (Double)memMerics.get(1);
									}else {
										memTarget = (Double)memMerics.get(1);
									}
									if((Double)memMerics.get(2) >= 0 && memTouched >= 0) {
									    memTouched  += (Double)memMerics.get(2);
									}else {
										memTouched = (Double)memMerics.get(2);
									}
									if((Double)memMerics.get(3) >= 0 && memActive >= 0) {
									    memActive  += (Double)memMerics.get(3);
									}else {
										memActive = (Double)memMerics.get(3);
									}
									if((Double)memMerics.get(4) >= 0 && memSwapped >= 0) {
									    memSwapped  += (Double)memMerics.get(4);
									}else {
										memSwapped = (Double)memMerics.get(4);
									}
									if((Double)memMerics.get(5) >= 0 && memSwapRead >= 0) {
									    memSwapRead  += (Double)memMerics.get(5);
									}else {
										memSwapRead = (Double)memMerics.get(5);
									}
									if((Double)memMerics.get(6) >= 0 && memSwapWritten >= 0) {
									    memSwapWritten  += (Double)memMerics.get(6);
									}else {
										memSwapWritten = (Double)memMerics.get(6);
									}
									// The memctl flag at index 7 is 1 when any of the user's VMs has
									// it on. The memctl sizes at indices 8 to 10 are only taken when
									// the flag is exactly 1. Otherwise they stay at -5.0.
									memCtl = Math.max(memCtl, (Double)memMerics.get(7));
									if((Double)memMerics.get(7) == 1) {
										if((Double)memMerics.get(8) >= 0 && memCtlMb >= 0) {
									    	memCtlMb +=(Double)memMerics.get(8);
										}else {
									   	 	memCtlMb = (Double)memMerics.get(8);
										}

										if((Double)memMerics.get(9) >= 0 && memCtlTarget >= 0) {
									    	memCtlTarget +=(Double)memMerics.get(9);
										}else {
									   	 	memCtlTarget = (Double)memMerics.get(9);
										}

										if((Double)memMerics.get(10) >= 0 && memCtlMax >= 0) {
									    	memCtlMax +=(Double)memMerics.get(10);
										}else {
									   	 	memCtlMax = (Double)memMerics.get(10);
										}
									}

									if((Double)memMerics.get(11) >= 0 && memShared >= 0) {
									    memShared  += (Double)memMerics.get(11);
									}else {
										memShared = (Double)memMerics.get(11);
									}

								}

								ArrayList netMerics = (ArrayList)vmMeasures.get("network");
								if(netMerics != null && netMerics.size() >= 6) {

 									if((Double)netMerics.get(0) >= 0 && netTx >= 0) {
									    netTx  += (Double)netMerics.get(0);
									}else {
										netTx = (Double)netMerics.get(0);
									}
									if((Double)netMerics.get(1) >= 0 && netTxMb >= 0) {
									    netTxMb  += (Double)netMerics.get(1);
									}else {
										netTxMb = (Double)netMerics.get(1);
									}
									if((Double)netMerics.get(2) >= 0 && netRx >= 0) {
									    netRx  += (Double)netMerics.get(2);
									}else {
										netRx = (Double)netMerics.get(2);
									}
									if((Double)netMerics.get(3) >= 0 && netRxMb >= 0) {
									    netRxMb  += (Double)netMerics.get(3);
									}else {
										netRxMb = (Double)netMerics.get(3);
									}
									if((Double)netMerics.get(4) >= 0 && netDroppedTx >= 0) {
									    netDroppedTx  += (Double)netMerics.get(4);
									}else {
										netDroppedTx = (Double)netMerics.get(4);
									}
									if((Double)netMerics.get(5) >= 0 && netDroppedRx >= 0) {
									    netDroppedRx  += (Double)netMerics.get(5);
									}else {
										netDroppedRx = (Double)netMerics.get(5);
									}


								}

								ArrayList stroMerics = (ArrayList)vmMeasures.get("storage");
								if(stroMerics != null && stroMerics.size() >= 6) {

 									if((Double)stroMerics.get(0) >= 0 && storageActive >= 0) {
									    storageActive  += (Double)stroMerics.get(0);
									}else {
										storageActive = (Double)stroMerics.get(0);
									}
									if((Double)stroMerics.get(1) >= 0 && storageQueued >= 0) {
									    storageQueued  += (Double)stroMerics.get(1);
									}else {
										storageQueued = (Double)stroMerics.get(1);
									}
									if((Double)stroMerics.get(2) >= 0 && storageCommands >= 0) {
									    storageCommands  += (Double)stroMerics.get(2);
									}else {
										storageCommands = (Double)stroMerics.get(2);
									}
									if((Double)stroMerics.get(3) >= 0 && storageRead >= 0) {
									    storageRead  += (Double)stroMerics.get(3);
									}else {
										storageRead = (Double)stroMerics.get(3);
									}
									if((Double)stroMerics.get(4) >= 0 && storageWrite >= 0) {
									    storageWrite  += (Double)stroMerics.get(4);
									}else {
										storageWrite = (Double)stroMerics.get(4);
									}
									if((Double)stroMerics.get(5) >= 0 && storageLatency >= 0) {
									    storageLatency  += (Double)stroMerics.get(5);
									}else {
										storageLatency = (Double)stroMerics.get(5);
									}



								}
							}


						 	// Removing the name keeps the leftover pass at the end of
						 	// computeMeasures from reporting this VM again with default values.
						 	if(registeredVm != null && registeredVm.size() > 0) {
								for(int k=0; k<registeredVm.size();k++) {
									String registeredName = (String)registeredVm.get(k);
									if(registeredName.equalsIgnoreCase(vmName)) {
										registeredVm.removeElement(registeredName);
										break;
									}

								}

							}

						}

		                measures = new ArrayList();
		                measures.add(new Double(poweredOn));
		                measures.add(new Double(noOfSession));
		                measures.add(new Double(cpuUsed));
		                measures.add(new Double(cpuSystem));
		                // A busy-wait value above 100 is reported as unavailable. Because this
		                // path sums several VMs, readings of 60 and 55 give 115, which is reported
		                // as -5.0.
		                if(cpuBusyWait > 100) {
		                    cpuBusyWait=-5.0;
		                }
						measures.add(new Double(cpuBusyWait));
						measures.add(new Double(cpuLimited));
		                measures.add(new Double(cpuReady));

						measures.add(new Double(memSize));
						measures.add(new Double(memTarget));
						measures.add(new Double(memTouched));
						measures.add(new Double(memActive));

						measures.add(new Double(memSwapped));
						measures.add(new Double(memSwapRead));
						measures.add(new Double(memSwapWritten));

						measures.add(new Double(memCtl));
						measures.add(new Double(memCtlMb));
						measures.add(new Double(memCtlTarget));
						measures.add(new Double(memCtlMax));
						measures.add(new Double(memShared));

						measures.add(new Double(netTx));
						measures.add(new Double(netTxMb));
						measures.add(new Double(netRx));
						measures.add(new Double(netRxMb));
						measures.add(new Double(netDroppedTx));
						measures.add(new Double(netDroppedRx));

						measures.add(new Double(storageActive));
						measures.add(new Double(storageQueued));
						measures.add(new Double(storageCommands));
						measures.add(new Double(storageRead));
						measures.add(new Double(storageWrite));
						measures.add(new Double(storageLatency));

						// poweredOn is still -5.0 from the reset above, so aggregated user rows
						// carry no power value.
						addNewMeasure(userName, fixMeasureList(measures));

					}
			    }

			    // After the user rows, plain VM rows are added for entities that are still in
			    // registeredVm.
			    if(reportbypoweredOs) {
					setGuestWithNoUserDetails(measureData);
		        }

			} else {
				// Without aggregation, each user and VM pair becomes its own row.
				getUserSessionDetails(vmLoggedOnUsers, measureData, registeredVmGuests);

				if(reportbypoweredOs) {
					setGuestWithNoUserDetails(measureData);
		        }
			}
	    } else {
			// Default mode: one plain row per parsed entity.
			setGuestWithNoUserDetails(measureData);
	    }

	   // The leftover pass runs whenever plain VM rows are wanted: with user reporting off, or on
	   // with reportbypoweredOs.
	   if(!reportbyuser || (reportbyuser && reportbypoweredOs)) {
	   	// Built from registeredVmGuests with names as given. The lookup below is therefore
	   	// case-sensitive, although the other name checks ignore case.
	   	Hashtable vmPowerstate = new Hashtable();
	   	if(registeredVmGuests != null && registeredVmGuests.size() > 0) {
			 for(int i=0; i<registeredVmGuests.size(); i++) {
			 	VmGuest vmGuest = (VmGuest)registeredVmGuests.get(i);
			 	String vmName = vmGuest.getVmName();
			        String vmState = vmGuest.getState();
			 	if(vmName != null) {
			 		vmPowerstate.put(vmName, vmState);
			 	}
			 }
		}

		// Only names that no reporter removed remain here, such as VMs that had no rows in the
		// counter output. Excluded names are skipped again.
		if(registeredVm != null && registeredVm.size() > 0) {
			for(int j=0; j<registeredVm.size();j++) {
				String vmName = (String)registeredVm.get(j);
				if(isVmInExcludeList(vmName)) {
	                                System.out.println("VmGuestTest "+reportingName+"1 vmName  "+vmName+"\tin exclude list so continue ");
					continue;
				}
				measures = new ArrayList();
				// clone gives a new list that shares the same Double objects, so set(0, ...)
				// changes only this row and defaultMeasures stays all -5.0.
				measures = (ArrayList)defaultMeasures.clone();
				String vmState = (String)vmPowerstate.get(vmName);
				double power = -5.0;
				 // Power code from the execution state string: ON 1, OFF 0, SUSPENDED 2, UNKNOWN
				 // 3, STANDBY 4, SHUTTINGDOWN 5, RESETTING 6, STUCK 7. A missing or other state
				 // keeps -5.0.
				 if(vmState != null) {
					if(vmState.equalsIgnoreCase("VM_EXECUTION_STATE_ON")) {
						power = 1;
					} else if(vmState.equalsIgnoreCase("VM_EXECUTION_STATE_OFF")) {
						power = 0;
					} else if(vmState.equalsIgnoreCase("VM_EXECUTION_STATE_SUSPENDED")) {
						power = 2;
					} else if(vmState.equalsIgnoreCase("VM_EXECUTION_STATE_UNKNOWN")) {
						power = 3;
					} else if(vmState.equalsIgnoreCase("VM_EXECUTION_STATE_STANDBY")) {
						power = 4;
					} else if(vmState.equalsIgnoreCase("VM_EXECUTION_STATE_SHUTTINGDOWN")) {
						power = 5;
					} else if(vmState.equalsIgnoreCase("VM_EXECUTION_STATE_RESETTING")) {
						power = 6;
					} else if(vmState.equalsIgnoreCase("VM_EXECUTION_STATE_STUCK")) {
						power = 7;
					}
				 }

				 // A running VM always reports 1. Any other code, for example 0 for a stopped VM,
				 // is reported only when reportAvailability is set, and -5.0 otherwise.
				 if(power == 1) {
				 	measures.set(0, new Double(power));
			         } else if(reportAvailability){
					measures.set(0, new Double(power));
			         } else {
			           measures.set(0, new Double(-5.0));
			         }

				addNewMeasure(vmName, measures);
			}
		}

	    }
	}

	/**
	 * Parses the counter output in two passes. It returns a Hashtable from entity name to a
	 * Hashtable whose keys cpu, memory, network and storage hold lists of 5, 12, 6 and 6 Doubles;
	 * an entity has only the keys its rows supplied. It returns null when getData gives fewer than
	 * two lists or any row throws. It also fills registeredVm and vmGuestStorageId, which the rest
	 * of the run depends on.
	 */
	public Hashtable getMeasureData()
	{
        ArrayList measures = new ArrayList();
		// These are declared outside the row loop, so each CPU and memory value keeps the last reading
		// parsed until another row of the same counter replaces it; the network and storage totals
		// start from the entity's stored list (-5.0 without one). Every list stored below is rebuilt
		// from the current values of all of them.
		double cpuUsed = -5.0;
		double cpuSystem = -5.0;
		double cpuBusyWait = -5.0;
		double cpuLimited = -5.0;
		double cpuReady = -5.0;

		double memSize = -5.0;
		double memTarget = -5.0;
		double memTouched = -5.0;
		double memActive = -5.0;

		double memSwapped = -5.0;
		double memSwapRead = -5.0;
		double memSwapWritten = -5.0;

		double memCtl = -5.0;
		double memCtlMb = -5.0;
		double memCtlTarget = -5.0;
		double memCtlMax = -5.0;
		double memShared = -5.0;

		double netTx = -5.0;
		double netTxMb = -5.0;
		double netRx = -5.0;
		double netRxMb = -5.0;
		double netDroppedTx = -5.0;
		double netDroppedRx = -5.0;

		double storageActive = -5.0;
		double storageQueued = -5.0;
		double storageCommands = -5.0;
		double storageRead = -5.0;
		double storageWrite = -5.0;
		double storageLatency = -5.0;
		String vmNameExp="";
		int numPCpu=0;

		Vector vm = getVMNames();
		// A copy, so the reporters can remove names without changing the list that isVmName and
		// the name expansion below search.
		registeredVm = (Vector)vm.clone();

        // Entry 0 holds the counter names and entry 1 the values at the same positions, so index l
        // in one list matches index l in the other.
        ArrayList output = getData();
        if (output == null || output.size() < 2) {
		System.out.println("VmGuestTest is failed to execute");
		return null;
        }

		ArrayList counterNames = (ArrayList) output.get(0);
		ArrayList counterValues = (ArrayList) output.get(1);

		Hashtable measureData = new Hashtable();

		try {
        String groupCpu = "Group Cpu";
		String groupMemory = "Group Memory";
		String networkPort = "Network Port";
		String physicalDisk="Physical Disk";

		String group = "";
		String physicalCpu = "\\Physical Cpu(";

		for (int l = 0; l < counterNames.size(); l++)
		{
		    String fieldsname = (String)counterNames.get(l);
		    ArrayList tmp = new ArrayList();
		    int groupCpuIndex = fieldsname.indexOf(groupCpu);
		    int groupMemoryIndex = fieldsname.indexOf(groupMemory);
		    int networkPortIndex = fieldsname.indexOf(networkPort);

		   int physicalCpuIndex = fieldsname.indexOf(physicalCpu);

		    String strCpu = "";
		    double net = 0;
		    String entityName = "";
		    // The first pass handles Group Cpu, Group Memory and Network Port rows, and Physical
		    // Cpu rows only add to numPCpu. Physical Disk rows wait for the second pass. The
		    // checks use indexOf greater than zero, so a name that starts with the group text is
		    // not taken.
		    if ((groupCpuIndex > 0) || (groupMemoryIndex > 0) || (networkPortIndex > 0))
		    {
		      int index = 0;
		      if (groupCpuIndex > 0)
		      {
		        group = groupCpu;
		        index = groupCpuIndex;
		      } else if (groupMemoryIndex >0){
		        group = groupMemory;
		        index = groupMemoryIndex;
		      } else {
		        group = networkPort;
		        index = networkPortIndex;
		      }

		      // After the group text, the rest must split on backslashes into exactly two parts:
		      // the instance and the counter name. Any other shape is skipped with continue.
		      String temp = fieldsname.substring(index + group.length());

		      StringTokenizer st = new StringTokenizer(temp, "\\");
		      int count = st.countTokens();
		      if (count == 2) {
		        String instance = st.nextToken();
		        StringTokenizer st1 = new StringTokenizer(instance, ":");
		        int count1 = st1.countTokens();
		        // Two colon fields: the entity is the second field with its last character
		        // dropped. For example, (12:web01) gives web01.
		        if (count1 == 2) {
		          st1.nextToken();
		          entityName = st1.nextToken().trim();
		          entityName = entityName.substring(0, entityName.length() - 1);

		        } else if (count1 == 4) {
		          // Four colon fields: the entity is the fourth field less its last character, and
		          // the third field is kept as an id. For example, (a:b:7:web01) gives web01 and
		          // id 7. Only Network Port rows store that id.
		          st1.nextToken();
				  st1.nextToken();
				  String scsiVal = st1.nextToken().trim();
		          entityName = st1.nextToken().trim();
		          entityName = entityName.substring(0, entityName.length() - 1);
				  if(networkPortIndex > 0) {
				  	boolean isVm = isVmName(vm,entityName);

				  	if (vm != null && vm.size() > 0 && isVm)
					{
						if(!vmGuestStorageId.containsKey(entityName)) {
					 	vmGuestStorageId.put(entityName,scsiVal);

						} else {
							String oldVal = (String)vmGuestStorageId.get(entityName);
							oldVal = scsiVal;
							vmGuestStorageId.put(entityName,oldVal);
					 }
				 }
				  }

		        } else {
		          continue;
		        }
		      } else {
		        continue;
		      }

		      // Rows for the idle entity are ignored. A name that isVmName accepts may be
		      // rewritten to its full registered form. Any other name is kept only if it starts
		      // with vmware; otherwise the row is skipped.
		      if (!entityName.equalsIgnoreCase("idle")) {

				boolean isVm = isVmName(vm,entityName);

		        if ((vm != null) && (vm.size() > 0) && isVm)
				{
				// vmware names are cut at their first dot, so vmware-vmx.1 becomes vmware-vmx.
				if(entityName.startsWith("vmware")) {
						int vmIndex = entityName.indexOf(".");
						if(vmIndex > 0) {
							entityName = entityName.substring(0,vmIndex);
						}
					}
					if(isVm) {
						// The first registered name that differs from the entity and begins with
						// it, ignoring case, replaces it; for example, web0 with registered web01
						// becomes web01. An exact match does not stop the search, so web with
						// registered web and web01 also becomes web01.
						for(int m=0; m<vm.size(); m++) {
							String registeredName = (String)vm.get(m);
							if(!registeredName.equalsIgnoreCase(entityName) && registeredName.toLowerCase().startsWith(entityName.toLowerCase()) ) {
							entityName = registeredName;
							break;
							}
					}
					}
		        }
				else if(entityName.startsWith("vmware")) {

				int vmIndex = entityName.indexOf(".");
				if(vmIndex > 0) {
				entityName = entityName.substring(0,vmIndex);
				}
			} else {
		           	continue;
		        }

		        // The counter name, with its last character dropped, is compared with exact,
		        // case-sensitive strings below.
		        String groupCounter = st.nextToken();
		        groupCounter = groupCounter.substring(0, groupCounter.length() - 1);

		        if (groupCpuIndex > 0)
		        {
		          if (groupCounter.equals("% Used")) {
		            // Values lose their first and last characters before parsing. A value that is
		            // still not numeric throws, and the whole method returns null.
		            strCpu = (String)counterValues.get(l);
		            strCpu = strCpu.trim();
		            cpuUsed = Double.parseDouble(strCpu.substring(1, strCpu.length() - 1));
		          } else if (groupCounter.equals("% System")) {
		            strCpu = (String)counterValues.get(l);
		            strCpu = strCpu.trim();
		            cpuSystem = Double.parseDouble(strCpu.substring(1, strCpu.length() - 1));
		          } else if ((groupCounter.equals("% Busy Wait")) || (groupCounter.equals("% Wait"))) {
		            // Both % Busy Wait and % Wait feed the busy-wait value.
		            strCpu = (String)counterValues.get(l);
		            strCpu = strCpu.trim();
		            cpuBusyWait = Double.parseDouble(strCpu.substring(1, strCpu.length() - 1));
		          } else if (groupCounter.equals("% Max Limited")) {
		            strCpu = (String)counterValues.get(l);
		            strCpu = strCpu.trim();
		            cpuLimited = Double.parseDouble(strCpu.substring(1, strCpu.length() - 1));
		          } else if (groupCounter.equals("% Ready")) {
		            strCpu = (String)counterValues.get(l);
		            strCpu = strCpu.trim();
		            cpuReady = Double.parseDouble(strCpu.substring(1, strCpu.length() - 1));
		 		}

		          // The cpu list is rebuilt from all five current values and replaces any earlier
		          // list for the entity, so the last rows read for an entity win.
		          ArrayList cpu = new ArrayList();
		          cpu.add(new Double(cpuUsed));
		          cpu.add(new Double(cpuSystem));
		          cpu.add(new Double(cpuBusyWait));
		          cpu.add(new Double(cpuLimited));
		          cpu.add(new Double(cpuReady));
		          if (measureData.containsKey(entityName)) {
		            Hashtable attributes = (Hashtable)measureData.get(entityName);
		            attributes.put("cpu", cpu);
		            measureData.put(entityName, attributes);
		          } else {
		            Hashtable attributes = new Hashtable();
		            attributes.put("cpu", cpu);
		            measureData.put(entityName, attributes);
		          }
		        }

		        if (groupMemoryIndex > 0)
		        {

		          if (groupCounter.equals("Memory Size MBytes")) {
		            strCpu = (String)counterValues.get(l);
		            strCpu = strCpu.trim();
		            memSize = Double.parseDouble(strCpu.substring(1, strCpu.length() - 1));
		          }else if (groupCounter.equals("Target Size MBytes")) {
		            strCpu = (String)counterValues.get(l);
		            strCpu = strCpu.trim();
		            memTarget = Double.parseDouble(strCpu.substring(1, strCpu.length() - 1));
		          }else if (groupCounter.equals("Touched MBytes")) {
		            strCpu = (String)counterValues.get(l);
		            strCpu = strCpu.trim();
		            memTouched = Double.parseDouble(strCpu.substring(1, strCpu.length() - 1));
		          }else if (groupCounter.equals("% Active Estimate")) {
		            strCpu = (String)counterValues.get(l);
		            strCpu = strCpu.trim();
		            memActive = Double.parseDouble(strCpu.substring(1, strCpu.length() - 1));
		          }else if (groupCounter.equals("Swapped MBytes")) {
		            strCpu = (String)counterValues.get(l);
		            strCpu = strCpu.trim();
		            memSwapped = Double.parseDouble(strCpu.substring(1, strCpu.length() - 1));
		          }else if (groupCounter.equals("Swap Read MBytes/sec")) {
		            strCpu = (String)counterValues.get(l);
		            strCpu = strCpu.trim();
		            memSwapRead = Double.parseDouble(strCpu.substring(1, strCpu.length() - 1));
		          }else if (groupCounter.equals("Swap Written MBytes/sec")) {
		            strCpu = (String)counterValues.get(l);
		            strCpu = strCpu.trim();
		            memSwapWritten = Double.parseDouble(strCpu.substring(1, strCpu.length() - 1));
				  }else if (groupCounter.equals("Memctl?")) {
		            strCpu = (String)counterValues.get(l);
		            strCpu = strCpu.trim();
		            memCtl = Double.parseDouble(strCpu.substring(1, strCpu.length() - 1));
		          }else if (groupCounter.equals("Memctl MBytes")) {
		            strCpu = (String)counterValues.get(l);
		            strCpu = strCpu.trim();
		            memCtlMb = Double.parseDouble(strCpu.substring(1, strCpu.length() - 1));
		          } else if (groupCounter.equals("Memctl Target MBytes")) {
		            strCpu = (String)counterValues.get(l);
		            strCpu = strCpu.trim();
		            memCtlTarget = Double.parseDouble(strCpu.substring(1, strCpu.length() - 1));
		          }else if (groupCounter.equals("Memctl Max MBytes")) {
		            strCpu = (String)counterValues.get(l);
		            strCpu = strCpu.trim();
		            memCtlMax = Double.parseDouble(strCpu.substring(1, strCpu.length() - 1));
		          }else if (groupCounter.equals("Shared MBytes")) {
		            strCpu = (String)counterValues.get(l);
		            strCpu = strCpu.trim();
		            memShared = Double.parseDouble(strCpu.substring(1, strCpu.length() - 1));
		          }

				  ArrayList memory = new ArrayList();
		          memory.add(new Double(memSize));
		          memory.add(new Double(memTarget));
		          memory.add(new Double(memTouched));
		          memory.add(new Double(memActive));

		          memory.add(new Double(memSwapped));
		          memory.add(new Double(memSwapRead));
		          memory.add(new Double(memSwapWritten));

		          memory.add(new Double(memCtl));
				  memory.add(new Double(memCtlMb));
		          memory.add(new Double(memCtlTarget));
		          memory.add(new Double(memCtlMax));

		          memory.add(new Double(memShared));

				  if (measureData.containsKey(entityName)) {
		            Hashtable attributes = (Hashtable)measureData.get(entityName);
		            attributes.put("memory", memory);
		            measureData.put(entityName, attributes);
		          } else {
		            Hashtable attributes = new Hashtable();
		            attributes.put("memory", memory);
		            measureData.put(entityName, attributes);
		          }
		        }

				if (networkPortIndex > 0)
		        {

		          // Network totals start from this entity's stored list, or from -5.0 when it has
		          // none, so rows for several ports of one entity add up instead of overwriting
		          // each other.
		          if (!measureData.containsKey(entityName) || !((Hashtable)measureData.get(entityName)).containsKey("network")) {
		            netTx = netTxMb = netRx = netRxMb = netDroppedTx = netDroppedRx = -5.0;
		          } else {
		            ArrayList netarray = (ArrayList)((Hashtable)measureData.get(entityName)).get("network");
		            netTx = ((Double)netarray.get(0)).doubleValue();
		            netTxMb = ((Double)netarray.get(1)).doubleValue();
		            netRx = ((Double)netarray.get(2)).doubleValue();
		            netRxMb = ((Double)netarray.get(3)).doubleValue();
		            netDroppedTx = ((Double)netarray.get(4)).doubleValue();
		            netDroppedRx = ((Double)netarray.get(5)).doubleValue();
		          }
		          if (groupCounter.equals("Packets Transmitted/sec")) {
		            strCpu = (String)counterValues.get(l);
		            strCpu = strCpu.trim();
		            net = Double.parseDouble(strCpu.substring(1, strCpu.length() - 1));
					// Network counters add up across the rows of one entity's ports while both values
					// are non-negative. A negative reading replaces the total.
					if(netTx >= 0 && net >= 0) {
						netTx +=net;
					} else {
						netTx = net;
					}
		          }else if (groupCounter.equals("MBits Transmitted/sec")) {
		            strCpu = (String)counterValues.get(l);
		            strCpu = strCpu.trim();
		            net = Double.parseDouble(strCpu.substring(1, strCpu.length() - 1));
					if(netTxMb >= 0 && net >= 0) {
						netTxMb +=net;
					} else {
						netTxMb = net;
					}
		          }else if (groupCounter.equals("Packets Received/sec")) {
		            strCpu = (String)counterValues.get(l);
		            strCpu = strCpu.trim();
		            net = Double.parseDouble(strCpu.substring(1, strCpu.length() - 1));
					if(netRx >= 0 && net >= 0) {
						netRx +=net;
					} else {
						netRx = net;
					}
		          }else if (groupCounter.equals("MBits Received/sec")) {
		            strCpu = (String)counterValues.get(l);
		            strCpu = strCpu.trim();
		            net = Double.parseDouble(strCpu.substring(1, strCpu.length() - 1));
					if(netRxMb >= 0 && net >= 0) {
						netRxMb +=net;
					} else {
						netRxMb = net;
					}
		          }else if (groupCounter.equals("% Outbound Packets Dropped")) {
		            strCpu = (String)counterValues.get(l);
		            strCpu = strCpu.trim();
		            net = Double.parseDouble(strCpu.substring(1, strCpu.length() - 1));
					if(netDroppedTx >= 0 && net >= 0) {
						netDroppedTx +=net;
					} else {
						netDroppedTx = net;
					}
		          } else if (groupCounter.equals("% Received Packets Dropped")) {
		            strCpu = (String)counterValues.get(l);
		            strCpu = strCpu.trim();
		            net = Double.parseDouble(strCpu.substring(1, strCpu.length() - 1));
					if(netDroppedRx >= 0 && net >= 0) {
						netDroppedRx +=net;
					} else {
						netDroppedRx = net;
					}
		          }


				// Stored after every network row, so the list always holds all six entries even
				// when the row matched none of the counters.
				ArrayList network = new ArrayList();
				network.add(new Double(netTx));
		        network.add(new Double(netTxMb));
		        network.add(new Double(netRx));
		        network.add(new Double(netRxMb));
		        network.add(new Double(netDroppedTx));
		        network.add(new Double(netDroppedRx));
						  if (measureData.containsKey(entityName)) {
		            Hashtable attributes = (Hashtable)measureData.get(entityName);
		            attributes.put("network", network);
		            measureData.put(entityName, attributes);
		          } else {
		            Hashtable attributes = new Hashtable();
		            attributes.put("network", network);
		            measureData.put(entityName, attributes);
		          }
		        }
		      }
		 } else if (physicalCpuIndex > 0) {
				   // count physical cpus, skipping the total
				   String str = fieldsname.substring(physicalCpuIndex+physicalCpu.length());
				   StringTokenizer st = new StringTokenizer(str, "\\");
				   int count = st.countTokens();
				   if (count == 2) {
				   String entName = st.nextToken();

				   // Adds one per Physical Cpu counter row, not per distinct instance, skipping
				   // instances that contain Total. For example, rows (0)\% Util, (1)\% Util and
				   // (_Total)\% Util give 2.
				   if(entName.substring(0, entName.length() - 1).indexOf("Total") < 0) {
				   	numPCpu++;
				   }

	 	   	}
		 }

		}

		// Get Disk Counter for vm storage
		String entityName = vmNameExp;
		// The second pass handles Physical Disk rows. It must follow the first because it matches
		// disk ids against vmGuestStorageId, which the Network Port rows fill.
		for(int i=0; i<counterNames.size(); i++) {
		    String fieldsname = (String)counterNames.get(i);
		    // Reset for each row, so a disk row that matches nothing keeps an empty name and is
		    // skipped below.
		    entityName = vmNameExp;
		    String strCpu = "";
		    String value = "";
		    int physicalDiskIndex = fieldsname.indexOf(physicalDisk);
		    if(physicalDiskIndex > 0) {
		    	String str = fieldsname.substring(physicalDiskIndex+physicalDisk.length());
				StringTokenizer st = new StringTokenizer(str, "\\");
				int count = st.countTokens();
				if(count == 2) {
					String entName = st.nextToken();
		  			StringTokenizer st1 = new StringTokenizer(entName, ":");
					int count1 = st1.countTokens();
					// Five colon fields: the fifth, less its last character, is compared with each
					// stored VM id. The first VM whose id is equal and that isVmName accepts owns
					// the row.
					if(count1 == 5)	{
						st1.nextToken();
						st1.nextToken();
						st1.nextToken();
						st1.nextToken().trim();
						String hdname = st1.nextToken().trim();
						hdname = hdname.substring(0, hdname.length() - 1);
						if(hdname != null && vmGuestStorageId != null && vmGuestStorageId.size() > 0) {
							Enumeration keys = vmGuestStorageId.keys();
							while(keys.hasMoreElements()) {
								String tempvm = (String)keys.nextElement();
								String vmscsi = (String)vmGuestStorageId.get(tempvm);

								boolean isVm = isVmName(vm,tempvm);

								if(isVm && hdname.equals(vmscsi)) {
									entityName = tempvm;
									break;
								}
							}
						}

					} else if (count1 == 1) {
					String dname = st1.nextToken().trim();
					if(dname != null) {
						 // After the Per-Device-Per-World prefix, the text must split on hyphens
						 // into exactly two parts. The second part, less its last character, is
						 // matched against the stored VM ids in the same way.
						 if (dname.startsWith("Per-Device-Per-World")) {
						 dname = dname.substring("Per-Device-Per-World".length());
						 				StringTokenizer deviceAndWorld = new StringTokenizer(dname,"-");

				   					   if(deviceAndWorld.countTokens() == 2) {
				   					   	 String device = deviceAndWorld.nextToken().trim();
										 String drName = deviceAndWorld.nextToken().trim();
										 drName = drName.substring(0, drName.length() - 1);
					  	 				  if(drName != null && vmGuestStorageId != null && vmGuestStorageId.size() > 0) {
												Enumeration keys = vmGuestStorageId.keys();
												while(keys.hasMoreElements()) {
													String tempvm = (String)keys.nextElement();
													String vmscsi = (String)vmGuestStorageId.get(tempvm);

													boolean isVm = isVmName(vm,tempvm);
													if(isVm && drName.equals(vmscsi)) {
														entityName = tempvm;
														break;
													}
												}
											}
					   					   }
				   			}
			  			// Any single-field name that isVmName accepts, with surrounding
			  			// parentheses removed, becomes the entity directly and overrides an id
			  			// match.
			  			if (dname.startsWith("(")) {
							dname = dname.substring(1, dname.length());
						}
						if (dname.endsWith(")")) {
							dname = dname.substring(0, dname.length() - 1);
						}

						if(isVmName(vm,dname)) {
							entityName = dname;
						}

					}
				 }

				 if (entityName.length() != 0) {

					boolean isVm = isVmName(vm,entityName);

					 // && binds tighter than ||, so a vmware-prefixed name passes even when it is
					 // not a registered VM. Only VM names get the prefix expansion.
					 if(vm != null && vm.size() > 0 && isVm || entityName.startsWith("vmware")) {
				 		if(isVm) {
							for(int m=0; m<vm.size(); m++) {
								String registeredName = (String)vm.get(m);
								if(!registeredName.equalsIgnoreCase(entityName) && registeredName.toLowerCase().startsWith(entityName.toLowerCase()) ) {
								entityName = registeredName;
								break;
								}
						}
				 	}
					String groupCounter = st.nextToken();
		        	groupCounter = groupCounter.substring(0, groupCounter.length() - 1);

					// Storage totals start from the entity's stored list when it has at least six
					// entries, and from -5.0 when there is no list. Rows for several disks of one
					// VM then add up under the same rule as network counters: a stored 3 active
					// commands plus a row of 2 gives 5.
					if(!measureData.containsKey(entityName)) {
							storageActive = -5.0;
							storageQueued = -5.0;
							storageCommands = -5.0;
							storageRead = -5.0;
							storageWrite = -5.0;
							storageLatency = -5.0;
					} else {
						Hashtable attributes = (Hashtable)measureData.get(entityName);
						ArrayList storagearray = (ArrayList)attributes.get("storage");
						if(storagearray == null ||storagearray.size() == 0) {
							storageActive = -5.0;
							storageQueued = -5.0;
							storageCommands = -5.0;
							storageRead = -5.0;
							storageWrite = -5.0;
							storageLatency = -5.0;
						} else {
							if(storagearray.size() >= 6) {
								storageActive = ((Double)storagearray.get(0)).doubleValue();
								storageQueued = ((Double)storagearray.get(1)).doubleValue();
								storageCommands = ((Double)storagearray.get(2)).doubleValue();
								storageRead = ((Double)storagearray.get(3)).doubleValue();
								storageWrite = ((Double)storagearray.get(4)).doubleValue();
								storageLatency = ((Double)storagearray.get(5)).doubleValue();
							}
						}
					}
		        if (groupCounter.equals("Active Commands")) {
		            strCpu = (String)counterValues.get(i);
		            strCpu = strCpu.trim();
		            value = strCpu.substring(1, strCpu.length() - 1);
					if(storageActive >= 0 && Double.parseDouble(value) >= 0) {
						storageActive +=Double.parseDouble(value);
					} else {
						storageActive= Double.parseDouble(value);
					}
		          }else if (groupCounter.equals("Queued Commands")) {
		            strCpu = (String)counterValues.get(i);
		            strCpu = strCpu.trim();
		            value = strCpu.substring(1, strCpu.length() - 1);
					if(storageQueued >= 0 && Double.parseDouble(value) >= 0) {
						storageQueued +=Double.parseDouble(value);
					} else {
						storageQueued= Double.parseDouble(value);
					}
		          }else if (groupCounter.equals("Commands/sec")) {
		            strCpu = (String)counterValues.get(i);
		            strCpu = strCpu.trim();
		            value = strCpu.substring(1, strCpu.length() - 1);
					if(storageCommands >= 0 && Double.parseDouble(value) >= 0) {
						storageCommands +=Double.parseDouble(value);
					} else {
						storageCommands= Double.parseDouble(value);
					}
		          }else if (groupCounter.equals("MBytes Read/sec")) {
		            strCpu = (String)counterValues.get(i);
		            strCpu = strCpu.trim();
		            value = strCpu.substring(1, strCpu.length() - 1);
					if(storageRead >= 0 && Double.parseDouble(value) >= 0) {
						storageRead +=Double.parseDouble(value);
					} else {
						storageRead= Double.parseDouble(value);
					}
		          }else if (groupCounter.equals("MBytes Written/sec")) {
		            strCpu = (String)counterValues.get(i);
		            strCpu = strCpu.trim();
		            value = strCpu.substring(1, strCpu.length() - 1);
					if(storageWrite >= 0 && Double.parseDouble(value) >= 0) {
						storageWrite +=Double.parseDouble(value);
					} else {
						storageWrite= Double.parseDouble(value);
					}
		          }else if (groupCounter.equals("Average Guest MilliSec/Command")) {
		            strCpu = (String)counterValues.get(i);
		            strCpu = strCpu.trim();
		            value = strCpu.substring(1, strCpu.length() - 1);
					if(storageLatency >= 0 && Double.parseDouble(value) >= 0) {
						storageLatency +=Double.parseDouble(value);
					} else {
						storageLatency= Double.parseDouble(value);
					}
		          }

				ArrayList storage = new ArrayList();
		        storage.add(new Double(storageActive));
		        storage.add(new Double(storageQueued));
		        storage.add(new Double(storageCommands));
		        storage.add(new Double(storageRead));
		        storage.add(new Double(storageWrite));
		        storage.add(new Double(storageLatency));

				// Creates the entity's table when no first-pass row made one, so a VM with only
				// disk rows still gets an entry holding only storage.
				if (!measureData.containsKey(entityName)) {
		            Hashtable attributes = new Hashtable();
		            attributes.put("storage", storage);
		            measureData.put(entityName, attributes);
		          } else {
		            Hashtable attributes = (Hashtable)measureData.get(entityName);
		            attributes.put("storage", storage);
		            measureData.put(entityName, attributes);
		          }
				}
				}
				}
				}
		}
		} catch (Exception ex) {
			// Any failure inside either pass, such as a malformed value or a short token, discards
			// all parsed data, and computeMeasures then reports nothing.
			System.out.println("Exception in VmGuestTest  :" + ex);
			return null;
		}

		// With a Physical Cpu count, each entity's CPU percentages above zero are divided by it,
		// while a 0 reading and the -5.0 marker pass through unchanged. For example, 150 used with
		// numPCpu 4 becomes 37.5.
		if (numPCpu > 0)
		{

		// divide Cpu by number of pcpu

		if(measureData != null && measureData.size() > 0) {
		    cpuUsed = -5.0;
			cpuSystem = -5.0;
			cpuBusyWait = -5.0;
			cpuLimited = -5.0;
			cpuReady = -5.0;
			Enumeration entities = measureData.keys();



			while(entities.hasMoreElements()) {
				String vmName = (String) entities.nextElement();
				Hashtable attributes = (Hashtable) measureData.get(vmName);
				ArrayList cpu = null;
				if(attributes != null && attributes.containsKey("cpu")) {
					cpu = (ArrayList)attributes.get("cpu");
					if(cpu != null && cpu.size() >= 5) {
					cpuUsed = ((Double)cpu.get(0)).doubleValue();
					if(cpuUsed > 0) {
						cpuUsed /= numPCpu;
					}
					cpuSystem = ((Double)cpu.get(1)).doubleValue();
					if(cpuSystem > 0) {
						cpuSystem /= numPCpu;
					}
					cpuBusyWait= ((Double)cpu.get(2)).doubleValue();
					if(cpuBusyWait > 0) {
						cpuBusyWait /= numPCpu;
					}
					cpuLimited= ((Double)cpu.get(3)).doubleValue();
					if(cpuLimited > 0) {
						cpuLimited /= numPCpu;
					}

					cpuReady= ((Double)cpu.get(4)).doubleValue();
					if(cpuReady > 0) {
						cpuReady /= numPCpu;
					}
					}
					ArrayList dividedCpu = new ArrayList();
					dividedCpu.add(new Double(cpuUsed));
					dividedCpu.add(new Double(cpuSystem));
					dividedCpu.add(new Double(cpuBusyWait));
					dividedCpu.add(new Double(cpuLimited));
					dividedCpu.add(new Double(cpuReady));
					attributes.put("cpu",dividedCpu);
					measureData.put(vmName,attributes);
				}
			}

		}

	}

        return measureData;

    }

	/**
	 * Leaves the list alone when mc is 31 or less. Otherwise it appends CPU MHz from entry 2 (CPU
	 * used percent): 25 of a 2400 MHz total gives 600, and a negative CPU used gives -5.0. The
	 * list is changed in place and also returned.
	 */
	public ArrayList fixMeasureList(ArrayList list)
	{
		if(mc <= 31)
		    return list;
		double cpuUsed = ((Double)list.get(2)).doubleValue();

		if (cpuUsed >= 0) {
			double mhz = cpuUsed * totalMhz / 100d;
			list.add(new Double(mhz));
		} else {
			list.add(new Double(-5.0));
		}
		return list;
	}

	/**
	 * Turns each parsed entity into a plain VM row with session count -5.0. While registeredVm is
	 * non-empty, only entities still in it are reported, so VMs already covered by a user row are
	 * skipped. Each reported name is then removed. Missing or short stat lists fall back to -5.0
	 * values.
	 */
	public void setGuestWithNoUserDetails(Hashtable measureData) {

		if(measureData != null && measureData.size() > 0) {

			Enumeration vms = measureData.keys();
			while(vms.hasMoreElements()) {
				ArrayList measures = new ArrayList();
				double noOfUserSessions = -5.0;
			    double cpuUsed = -5.0;
				double cpuSystem = -5.0;
				double cpuBusyWait = -5.0;
				double cpuLimited = -5.0;
				double cpuReady = -5.0;

				double memSize = -5.0;
				double memTarget = -5.0;
				double memTouched = -5.0;
				double memActive = -5.0;
				double memSwapped = -5.0;
				double memSwapRead = -5.0;
				double memSwapWritten = -5.0;
				double memCtl = -5.0;
				double memCtlMb = -5.0;
				double memCtlTarget = -5.0;
				double memCtlMax = -5.0;
				double memShared = -5.0;

				double netTx = -5.0;
				double netTxMb = -5.0;
				double netRx = -5.0;
				double netRxMb = -5.0;
				double netDroppedTx = -5.0;
				double netDroppedRx = -5.0;

				double storageActive = -5.0;
				double storageQueued = -5.0;
				double storageCommands = -5.0;
				double storageRead = -5.0;
				double storageWrite = -5.0;
				double storageLatency = -5.0;


			 	String vmName = (String)vms.nextElement();
				if(isVmInExcludeList(vmName)) {
	                                System.out.println("VmGuestTest "+reportingName+"2 vmName  "+vmName+"\tin exclude list so continue ");
					continue;
				}
			 	Hashtable attributes = (Hashtable)measureData.get(vmName);
			    ArrayList cpu = (ArrayList)attributes.get("cpu");
				// When registeredVm is empty, no filtering is done and every non-excluded entity
				// is reported.
				if(registeredVm != null && registeredVm.size() > 0) {
					boolean add = false;
					for(int i=0; i<registeredVm.size(); i++) {
						String registeredName = (String)registeredVm.get(i);
						if(registeredName.equalsIgnoreCase(vmName)) {
							add = true;
							break;
						}
					}
					if(!add) {
						continue;
					}
				}

				// Names that start with vmware-vmkauthd get no power value; every other entity
				// with data is reported as running.
				if (vmName.toLowerCase().startsWith("vmware-vmkauthd")) {
				    poweredOn = -5.0;
				} else {
				   poweredOn = 1;
				}
				measures.add(new Double(poweredOn));
				measures.add(new Double(noOfUserSessions));

				// A cpu list with at least five entries is copied as it is. The busy-wait cap
				// applies only to the fallback values.
				if(cpu != null && cpu.size() >= 5) {
					for(int i=0; i<cpu.size(); i++) {
						measures.add(cpu.get(i));
					}
				}else {
				measures.add(new Double(cpuUsed));
		        measures.add(new Double(cpuSystem));
		        if(cpuBusyWait > 100) {
		            cpuBusyWait=-5.0;
		        }
				measures.add(new Double(cpuBusyWait));
				measures.add(new Double(cpuLimited));
		        measures.add(new Double(cpuReady));
				}

				ArrayList memory = (ArrayList)attributes.get("memory");
				if(memory != null && memory.size() >= 12) {
					for(int i=0; i<memory.size(); i++) {
						// When the memctl flag at index 7 is zero or negative, entries 8 to 10 of
						// the stored list itself are set to -5.0 before copying, so measureData
						// changes too.
						if(i == 7 && ((Double)memory.get(i)).doubleValue() <= 0) {
							memory.set(8,new Double(-5.0));
							memory.set(9, new Double(-5.0));
							memory.set(10, new Double(-5.0));
						}
						measures.add(memory.get(i));
					}
				} else {
				measures.add(new Double(memSize));
				measures.add(new Double(memTarget));
				measures.add(new Double(memTouched));
				measures.add(new Double(memActive));
				measures.add(new Double(memSwapped));
				measures.add(new Double(memSwapRead));
				measures.add(new Double(memSwapWritten));
				measures.add(new Double(memCtl));
				measures.add(new Double(memCtlMb));
				measures.add(new Double(memCtlTarget));
				measures.add(new Double(memCtlMax));
				measures.add(new Double(memShared));
				}

				ArrayList network = (ArrayList)attributes.get("network");

				if(network != null && network.size() >= 6) {
					for(int i=0; i<network.size(); i++) {
						measures.add(network.get(i));
					}
				} else {
				measures.add(new Double(netTx));
				measures.add(new Double(netTxMb));
				measures.add(new Double(netRx));
				measures.add(new Double(netRxMb));
				measures.add(new Double(netDroppedTx));
				measures.add(new Double(netDroppedRx));
				}

				ArrayList storage = (ArrayList)attributes.get("storage");

				if(storage != null && storage.size() >= 6) {
					for(int i=0; i<storage.size(); i++) {
						measures.add(storage.get(i));
					}
				} else {
				measures.add(new Double(storageActive));
				measures.add(new Double(storageQueued));
				measures.add(new Double(storageCommands));
				measures.add(new Double(storageRead));
				measures.add(new Double(storageWrite));
				measures.add(new Double(storageLatency));
				}

				addNewMeasure(vmName, fixMeasureList(measures));

				 // Removing the name prevents a second, default row for this VM in the leftover
				 // pass.
				 if(registeredVm != null && registeredVm.size() > 0) {
					for(int k=0; k<registeredVm.size();k++) {
						String registeredName = (String)registeredVm.get(k);
						if(registeredName.equalsIgnoreCase(vmName)) {
							registeredVm.removeElement(registeredName);
							break;
						}

					}

				}
			}

		}

	}


/**
 * Reports one row per user and VM pair without summing: each VM's non-negative values are copied,
 * and negative ones stay -5.0. Rows are keyed user_on_VM, or by the VM name alone for VMs filed
 * under their own name. It also rebuilds noOfSessionDt with the same keys and removes each
 * reported VM from registeredVm.
 */
public void getUserSessionDetails(Hashtable vmLoggedOnUsers, Hashtable measureData, ArrayList registeredVmGuests) {
			    if(vmLoggedOnUsers != null && vmLoggedOnUsers.size() > 0) {
					Enumeration users = vmLoggedOnUsers.keys();
					noOfSessionDt = new Hashtable();
					while(users.hasMoreElements()) {
						String userName = (String)users.nextElement();

						double noOfSessions  = -5.0;

						ArrayList vmNames = (ArrayList)vmLoggedOnUsers.get(userName);

						for(int i=0; i<vmNames.size(); i++) {
							 double cpuUsed = -5.0;
							 double cpuSystem = -5.0;
							 double cpuBusyWait = -5.0;
							 double cpuLimited = -5.0;
							 double cpuReady = -5.0;

							 double memSize = -5.0;
							 double memTarget = -5.0;
							 double memTouched = -5.0;
							 double memActive = -5.0;

							 double memSwapped = -5.0;
							 double memSwapRead = -5.0;
							 double memSwapWritten = -5.0;

							 double memCtl = -5.0;
							 double memCtlMb = -5.0;
							 double memCtlTarget = -5.0;
							 double memCtlMax = -5.0;
							 double memShared = -5.0;

							 double netTx = -5.0;
							 double netTxMb = -5.0;
							 double netRx = -5.0;
							 double netRxMb = -5.0;
							 double netDroppedTx = -5.0;
							 double netDroppedRx = -5.0;

							 double storageActive = -5.0;
							 double storageQueued = -5.0;
							 double storageCommands = -5.0;
							 double storageRead = -5.0;
							 double storageWrite = -5.0;
							 double storageLatency = -5.0;

 		   					 noOfSessions = -5.0;
 		   					 String osTyp = "";

							String vmName = (String)vmNames.get(i);
							if(vmName == null) {
							    continue;
							}
							 // For example, alice on web01 gives the key alice_on_web01, while a
							 // multi-user VM db01 filed under itself gives db01 and no session
							 // count.
							 String measureKey = vmName;

							 if(vmName.equalsIgnoreCase(userName)) {
								measureKey = vmName;
								noOfSessions = -5.0;
							} else {
								measureKey = userName+"_on_"+vmName;
							}

							// Excluded VMs get no row and stay in registeredVm; the leftover pass
							// skips them again through the same check.
							if(isVmInExcludeList(vmName)) {
	                                System.out.println("VmGuestTest "+reportingName+"3 vmName  "+vmName+"\tin exclude list so continue ");
								continue;
							}

								 if(registeredVmGuests != null && registeredVmGuests.size() > 0) {
								 for(int j=0; j<registeredVmGuests.size(); j++) {
								 	// Set on each guest checked, so any pair whose key is not a VM
								 	// name reports one session once the guest list is non-empty.
								 	if(!vmName.equalsIgnoreCase(userName)) noOfSessions = 1;
 								 	VmGuest vmGuest = (VmGuest)registeredVmGuests.get(j);
 								 	String vmGuestOsName = "";
									VmGuestOsInfo vmGuestOsInfo = vmGuest.getOsInfo();
									if(vmGuestOsInfo != null) {
 								 		vmGuestOsName = vmGuestOsInfo.getOsName();
									}

								 	if(vmGuest.getVmName().equalsIgnoreCase(vmName) ) {
								 		if(vmGuestOsName == null || vmGuestOsName.length() == 0) {
								 			vmGuestOsName = "N/A";
								 		}
								 		if(!noOfSessionDt.containsKey(measureKey)) {
								 			Hashtable vmDet = new Hashtable();
								 			vmDet.put(vmName,vmGuestOsName);

    								 		noOfSessionDt.put(measureKey, vmDet);
    								 	} else {
							 			Hashtable vmDet = (Hashtable)noOfSessionDt.get(measureKey);
					 					vmDet.put(vmName,vmGuestOsName);

							 			noOfSessionDt.put(measureKey,vmDet);
							 			}
								 	}
								 }
							}


									Hashtable vmMeasures = (Hashtable)measureData.get(vmName);
											if(vmMeasures != null) {
												ArrayList cpuMerics = (ArrayList)vmMeasures.get("cpu");
												if(cpuMerics != null && cpuMerics.size() >= 5) {
												// Only non-negative readings replace the -5.0 start
												// values, so a stored negative marker is reported as
												// -5.0.
												if((Double)cpuMerics.get(0) >= 0) {
												cpuUsed = (Double)cpuMerics.get(0);
												}
												if((Double)cpuMerics.get(1) >= 0) {
												cpuSystem =(Double)cpuMerics.get(1);
												}
												if((Double)cpuMerics.get(2) >= 0) {
												cpuBusyWait = (Double)cpuMerics.get(2);
												}
												if((Double)cpuMerics.get(3) >= 0) {
												cpuLimited =(Double)cpuMerics.get(3);
												}
												if((Double)cpuMerics.get(4) >= 0) {
												cpuReady = (Double)cpuMerics.get(4);
												}

										   }

											ArrayList memMerics = (ArrayList)vmMeasures.get("memory");

										  if(memMerics != null && memMerics.size() >= 12) {
												if((Double)memMerics.get(0) >= 0) {
												memSize = (Double)memMerics.get(0);
												}
												if((Double)memMerics.get(1) >= 0) {
												memTarget =(Double)memMerics.get(1);
												}
												if((Double)memMerics.get(2) >= 0) {
												memTouched = (Double)memMerics.get(2);
												}
												if((Double)memMerics.get(3) >= 0) {
												memActive =(Double)memMerics.get(3);
												}
												if((Double)memMerics.get(4) >= 0) {
												memSwapped = (Double)memMerics.get(4);
												}
												if((Double)memMerics.get(5) >= 0) {
												memSwapRead =(Double)memMerics.get(5);
												}
												if((Double)memMerics.get(6) >= 0) {
												memSwapWritten = (Double)memMerics.get(6);
												}
												// The memctl flag is copied as it is, even when
												// negative. The sizes at 8 to 10 are copied only
												// when the flag is exactly 1.
												memCtl = (Double)memMerics.get(7);
												if((Double)memMerics.get(7) == 1) {
														if((Double)memMerics.get(8) >= 0) {
									    				memCtlMb =(Double)memMerics.get(8);
														}
														if((Double)memMerics.get(9) >= 0) {
									    				memCtlTarget =(Double)memMerics.get(9);
														}
														if((Double)memMerics.get(10) >= 0) {
									    				memCtlMax =(Double)memMerics.get(10);
														}
												}
												if((Double)memMerics.get(11) >= 0) {
												memShared = (Double)memMerics.get(11);
												}
										   }

										   ArrayList netMerics = (ArrayList)vmMeasures.get("network");

											if(netMerics != null && netMerics.size() >= 6) {
												if((Double)netMerics.get(0) >= 0) {
												netTx = (Double)netMerics.get(0);
												}
												if((Double)netMerics.get(1) >= 0) {
												netTxMb =(Double)netMerics.get(1);
												}
												if((Double)netMerics.get(2) >= 0) {
												netRx = (Double)netMerics.get(2);
												}
												if((Double)netMerics.get(3) >= 0) {
												netRxMb =(Double)netMerics.get(3);
												}
												if((Double)netMerics.get(4) >= 0) {
												netDroppedTx = (Double)netMerics.get(4);
												}
												if((Double)netMerics.get(5) >= 0) {
												netDroppedRx =(Double)netMerics.get(5);
												}
										   }

											ArrayList stroMerics = (ArrayList)vmMeasures.get("storage");

											if(stroMerics != null && stroMerics.size() >= 6) {
												if((Double)stroMerics.get(0) >= 0) {
												storageActive = (Double)stroMerics.get(0);
												}
												if((Double)stroMerics.get(1) >= 0) {
												storageQueued =(Double)stroMerics.get(1);
												}
												if((Double)stroMerics.get(2) >= 0) {
												storageCommands = (Double)stroMerics.get(2);
												}
												if((Double)stroMerics.get(3) >= 0) {
												storageRead =(Double)stroMerics.get(3);
												}
												if((Double)stroMerics.get(4) >= 0) {
												storageWrite = (Double)stroMerics.get(4);
												}
												if((Double)stroMerics.get(5) >= 0) {
												storageLatency =(Double)stroMerics.get(5);
												}
										   }
									}

									if(registeredVm != null && registeredVm.size() > 0) {
										for(int k=0; k<registeredVm.size();k++) {
											String registeredName = (String)registeredVm.get(k);
											if(registeredName.equalsIgnoreCase(vmName)) {
												registeredVm.removeElement(registeredName);
												break;
											}

										}

								   }

								   // User and VM pair rows carry no power value.
								   poweredOn = -5.0;

									ArrayList measures = new ArrayList();
									measures.add(new Double(poweredOn));
									measures.add(new Double(noOfSessions));
									measures.add(new Double(cpuUsed));
									measures.add(new Double(cpuSystem));
									if(cpuBusyWait > 100) {
		                    			    cpuBusyWait=-5.0;
		                			}
							measures.add(new Double(cpuBusyWait));
							measures.add(new Double(cpuLimited));
							measures.add(new Double(cpuReady));

							measures.add(new Double(memSize));
							measures.add(new Double(memTarget));
							measures.add(new Double(memTouched));
							measures.add(new Double(memActive));

							measures.add(new Double(memSwapped));
							measures.add(new Double(memSwapRead));
							measures.add(new Double(memSwapWritten));
							measures.add(new Double(memCtl));

							measures.add(new Double(memCtlMb));
							measures.add(new Double(memCtlTarget));
							measures.add(new Double(memCtlMax));
							measures.add(new Double(memShared));

							measures.add(new Double(netTx));
							measures.add(new Double(netTxMb));
							measures.add(new Double(netRx));
							measures.add(new Double(netRxMb));
							measures.add(new Double(netDroppedTx));
							measures.add(new Double(netDroppedRx));

							measures.add(new Double(storageActive));
							measures.add(new Double(storageQueued));
							measures.add(new Double(storageCommands));
							measures.add(new Double(storageRead));
							measures.add(new Double(storageWrite));
							measures.add(new Double(storageLatency));

								addNewMeasure(measureKey, fixMeasureList(measures));

								}

							}

					}

	}

/**
 * Returns true when the lower-cased name matches any exclude_vms pattern under isPatternMatch, and
 * false when there are no patterns. vmName must not be null, since it is lower-cased before
 * matching.
 */
public boolean isVmInExcludeList(String vmName) {
		boolean inList = false;
		if (excludeVmList != null && excludeVmList.size() > 0) {
			int excludeCount = excludeVmList.size();
			for (int i = 0; i < excludeCount; i++) {
				String pattern = (String) excludeVmList.get(i);
				if (pattern != null && isPatternMatch(vmName.toLowerCase(), pattern) ) {
					return true;
				}
			}
		}
		return inList;
	}

}
