/*
 * Builds alarm measures from vCenter alarm data. computeMeasures reads a table that maps entity
 * keys to lists of alarm tables, plus three reserved keys for last run time, current time and the
 * root folder reference. For each entity key, it counts alarms by status over all time and within
 * the window between the two times, and adds one ten-value measure row. It uses a second
 * VCTestBase built from the same arguments to turn host, VM and datastore keys into display names.
 * Record strings for each severity are kept in instance lists that are reset by freeTest and at
 * the start of each computation. The constructor reads four parameters that set which severities
 * are flagged for detailed diagnosis.
 */
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class VCAlarmTest extends VCTaskAndEventBase
{
	
	/**
	 * Each list holds one record string per alarm of that severity. The ok lists hold alarms whose
	 * status is "info", and the recent lists hold those triggered inside the run window.
	 */
	ArrayList ht_unknownAlarm = new ArrayList();
	ArrayList ht_okAlarm = new ArrayList();
	ArrayList ht_warmAlarm = new ArrayList();
	ArrayList ht_criticalAlarm	= new ArrayList();
	
	ArrayList ht_recent_unknownAlarm = new ArrayList();
	ArrayList ht_recent_okAlarm = new ArrayList();
	ArrayList ht_recent_warmAlarm = new ArrayList();
	ArrayList ht_recent_criticalAlarm = new ArrayList();
	
	ArrayList ht_recentAlarm = new ArrayList();
	
	/**
	 * Info and unknown alarms are off unless the parameter is "true" or "yes". Warning and
	 * critical alarms are on unless it is "false" or "no". A null or "none" value keeps the
	 * default.
	 */
	boolean isDDForInfo = false;
	boolean isDDForUnknown = false;
	boolean isDDForWarn = true;
	boolean isDDForCritical	= true;
	
	/**
	 * A separate base instance from which the host, VM and datastore lookup tables are fetched
	 * when it has collected data.
	 */
	VCTestBase vcTestBase = null;
	
	public VCAlarmTest(String[] args)
	{
		super(args);
		
		vcTestBase = new VCTestBase(args);
		
		String forInfo = getValueForParam("show_DD_info_alarms");
		
		if (forInfo != null && !forInfo.equalsIgnoreCase("none") )
		{
			if (forInfo.equalsIgnoreCase("true") || forInfo.equalsIgnoreCase("yes"))
			{
				isDDForInfo = true;
			}
		}
		
		String forWarn = getValueForParam("show_DD_warn_alarms");
		
		if (forWarn != null && !forWarn.equalsIgnoreCase("none") )
		{
			if (forWarn.equalsIgnoreCase("false") || forWarn.equalsIgnoreCase("no"))
			{
				isDDForWarn = false;
			}
		}
		
		String forCritical = getValueForParam("show_DD_critical_alarms");
		
		if (forCritical != null && !forCritical.equalsIgnoreCase("none") )
		{
			if (forCritical.equalsIgnoreCase("false") || forCritical.equalsIgnoreCase("no"))
			{
				isDDForCritical = false;
			}
		}
		
		String forUnknown = getValueForParam("show_DD_unknown_alarms");
		
		if (forUnknown != null && !forUnknown.equalsIgnoreCase("none") )
		{
			if (forUnknown.equalsIgnoreCase("true") || forUnknown.equalsIgnoreCase("yes"))
			{
				isDDForUnknown = true;
			}
		}
		
		// Set last in the constructor, after the parameter flags are read.
		isNewDynamicInfoTest = true;
	}
	
	public void freeTest()
	{
		 ht_unknownAlarm = new ArrayList();
		 ht_okAlarm = new ArrayList();
		 ht_warmAlarm = new ArrayList();
		 ht_criticalAlarm = new ArrayList();
		 
		 ht_recentAlarm = new ArrayList();
		 
		 ht_recent_unknownAlarm = new ArrayList();
		 ht_recent_okAlarm = new ArrayList();
		 ht_recent_warmAlarm = new ArrayList();
		 ht_recent_criticalAlarm = new ArrayList();
	}
	
	public void computeMeasures(Hashtable ht)
	{
			
		if(!isDataCollected())
		{
			return;
		} //end if block
		
		
		// Keys other than LastRunTimeForAlarm, currentTimeForAlarm and rootFolderRef are entity
		// keys, each mapping to a list of alarm tables.
		Hashtable allVCAlarmData = getAllVCAlarmData();
			
		if(allVCAlarmData == null || allVCAlarmData.size() == 0)
		{
			return;
		}
		
		Hashtable vmDetails = null;
		Hashtable esxhostDetails = null;
		Hashtable vcDataStore = null;
		
		// When the base instance has no data, all three lookups stay null and host, VM and
		// datastore alarms keep the entity name "-".
		if(vcTestBase.isDataCollected())
		{
			vmDetails = vcTestBase.getAllVCVmDetails();
			esxhostDetails = vcTestBase.getAllVCEsxHostDetails();
			vcDataStore = vcTestBase.getVCDatastoreRef();
		}
		
		// A missing last run time defaults to 0, so every alarm older than the current time counts
		// as recent.
		long lastRunTime = 0;
		
		Long lrt = (Long)allVCAlarmData.get("LastRunTimeForAlarm");
		
		if( lrt != null)
			lastRunTime = lrt.longValue();
		
		// A missing current time stays 0, so the strict less-than check below makes no alarm
		// recent.
		long currentTime = 0;
		
		Long ct = (Long)allVCAlarmData.get("currentTimeForAlarm");
		
		if( ct != null)
			currentTime = ct.longValue();
		
		String rootFolderReference = null;
		
		if(allVCAlarmData.containsKey("rootFolderRef")) 
				rootFolderReference = (String) allVCAlarmData.get("rootFolderRef");
		
		// Cleared on every run, so lists from an earlier run never leak into this one.
		ht_unknownAlarm = new ArrayList();
		ht_okAlarm = new ArrayList();
		ht_warmAlarm = new ArrayList();
		ht_criticalAlarm = new ArrayList();
		ht_recentAlarm = new ArrayList();
		ht_recent_unknownAlarm = new ArrayList();
		ht_recent_okAlarm = new ArrayList();
		ht_recent_warmAlarm = new ArrayList();
		ht_recent_criticalAlarm = new ArrayList();
		 
		if(allVCAlarmData != null)
		{
			Enumeration folderRfList = allVCAlarmData.keys();
			 
			while(folderRfList.hasMoreElements()) 
			{					
				String key = (String)folderRfList.nextElement();				
				
				if(key.equalsIgnoreCase("LastRunTimeForAlarm") 
					|| key.equalsIgnoreCase("currentTimeForAlarm")
					|| key.equalsIgnoreCase("rootFolderRef"))
				{
					//object stored fo last run time, current time and rootRef
				}
				else
				{
					// -5 marks counts as unavailable when an entity's alarm list is null or empty.
					// In that case the row reports a total of 0 and -5 for the other nine values.
					double total_alarms = 0;				 
					double current_total_alarms = -5;
					double total_info_alarms = -5;
					double total_unknown_alarms = -5;
					double total_warn_alarms = -5;
					double total_critical_alarms = -5;
					double current_total_info_alarms = -5;
					double current_total_unknown_alarms = -5;
					double current_total_warn_alarms = -5;
					double current_total_critical_alarms = -5;
			
					ArrayList alarmDetails = (ArrayList)allVCAlarmData.get(key);
								
					if(alarmDetails != null && alarmDetails.size() > 0)
					{
						total_alarms = alarmDetails.size();
						// A non-empty list switches all nine other counters from -5 to 0 before
						// counting.
						current_total_alarms = total_info_alarms = total_unknown_alarms = 
						total_warn_alarms = total_critical_alarms = current_total_unknown_alarms = 
						current_total_warn_alarms = current_total_critical_alarms = 
						current_total_info_alarms = 0;
						
						ArrayList unknown_alarms = new ArrayList();
						ArrayList info_alarms = new ArrayList();
						ArrayList warn_alarms = new ArrayList();
						ArrayList critical_alarms = new ArrayList();
				
						
						ArrayList recent_unknown_alarms = new ArrayList();
						ArrayList recent_info_alarms = new ArrayList();
						ArrayList recent_warn_alarms = new ArrayList();
						ArrayList recent_critical_alarms = new ArrayList();
						
						ArrayList recent_all_alarms = new ArrayList();
						
						for(int i=0;i<alarmDetails.size();i++)
						{							
							Hashtable currenAlarm = (Hashtable)alarmDetails.get(i);
							
							if(currenAlarm != null && currenAlarm.size() != 0)
							{		        						                       									
								String entity_name = "-";
								String status = "-";
								String message = "-";
								String acknowladge = "-";
								String acknowladge_user = "-";
								
								if(currenAlarm.containsKey("key"))
								{
									String entityKey = (String)currenAlarm.get("key");
									
									// Prefixes are tried in order: host, vm, datastore, group-d.
									// An unresolved host, VM or datastore keeps "-", while any
									// other key becomes its own name.
									if(entityKey.startsWith("host"))
									{
										//esxhost prefix
										//host-14
										
										if(esxhostDetails != null 
											&& esxhostDetails.containsKey(entityKey))
										{
											Hashtable host = (Hashtable)esxhostDetails.get(entityKey);
											
											if(host != null && host.containsKey("hostname") )
											{
												entity_name = (String)host.get("hostname");
											}
										}
									}
									else if(entityKey.startsWith("vm"))
									{
										// vm prefix
										//vm-2591
										
										if(vmDetails != null 
											&& vmDetails.containsKey(entityKey))
										{
											Hashtable vm = (Hashtable)vmDetails.get(entityKey);
											
											if(vm != null && vm.containsKey("name") )
											{
												entity_name = (String)vm.get("name");
											}
										}
									}
									else if(entityKey.startsWith("datastore"))
									{
										// datastore prefix
										//datastore-116
										
										if(vcDataStore != null 
											&& vcDataStore.containsKey(entityKey))
										{
											Hashtable datastore = (Hashtable)vcDataStore.get(entityKey);
											
											if(datastore != null && datastore.containsKey("name") )
											{
												entity_name = (String)datastore.get("name");
											}
										}
									}
									else if(entityKey.startsWith("group-d"))
									{
										//group-d1
										if(rootFolderReference != null && rootFolderReference.equalsIgnoreCase(entityKey))
										{
											entity_name = reportingName;
										}
										else
										{
											entity_name = entityKey;
										}
									}
									else
									{
										//other entity types: the key is used as the name
										entity_name = entityKey;
									}
								}
								
								if(currenAlarm.containsKey("message"))
								{
									message = (String)currenAlarm.get("message");
								}
								
								if(currenAlarm.containsKey("status"))
								{
									status = (String)currenAlarm.get("status");
								}
								
								if(currenAlarm.containsKey("acknowledge"))
								{
									// The acknowledge value must be a Boolean, or this cast throws
									// ClassCastException.
									acknowladge = ((Boolean)currenAlarm.get("acknowledge")).toString();
								}
								
								if(currenAlarm.containsKey("acknowladgedByUser"))
								{
									acknowladge_user = (String)currenAlarm.get("acknowladgedByUser");
								}
								
								String record = "";
								String formatted_triggerTime = "-";
								
								if(currenAlarm.containsKey("triggerTime"))
								{
									Date triggerTime = (Date)currenAlarm.get("triggerTime");
									
									formatted_triggerTime = triggerTime.toString();
									
									// Records use the form
									// entity~!~status~!~message#@#time#@#acknowledged~!~user, for
									// example "web01~!~warning~!~msg#@#time#@#false~!~-".
									record = entity_name +  "~!~" + status +  "~!~" +message + "#@#" + formatted_triggerTime
												+  "#@#" +  acknowladge +  "~!~" + acknowladge_user;
	
									if(triggerTime != null)
									{
										long triggeredTime = triggerTime.getTime();
										// Both window ends are exclusive. Example: with
										// lastRunTime 1000 and currentTime 5000, a trigger at 3000
										// is recent, while triggers at 1000 and 5000 are not.
										if(triggeredTime < currentTime && triggeredTime > lastRunTime )	
										{
											//alarm raised between last run time and current time
											current_total_alarms++;
											recent_all_alarms.add(record);
											
											// Statuses match case-insensitively. Any other status
											// adds to current_total_alarms but to no per-status
											// count or list.
											if(status.equalsIgnoreCase("critical"))
											{
												current_total_critical_alarms++;
												recent_critical_alarms.add(record);
											}
											else if(status.equalsIgnoreCase("warning"))
											{
												current_total_warn_alarms++;
												recent_warn_alarms.add(record);
											}
											else if(status.equalsIgnoreCase("info"))
											{
												current_total_info_alarms++;
												recent_info_alarms.add(record);
											}
											else if(status.equalsIgnoreCase("unknown"))
											{
												current_total_unknown_alarms++;
												recent_unknown_alarms.add(record);
											}
										}
									}
								} //end if block - triggerTime
								
								//array record of individual alarm
								record = entity_name +  "~!~" + status +  "~!~" + message + "#@#" + formatted_triggerTime
								+  "#@#" + acknowladge +  "~!~" + acknowladge_user;
								
								// An alarm whose status matches none of the four names counts only
								// toward total_alarms.
								if(status.equalsIgnoreCase("critical"))
								{
									total_critical_alarms++;
									critical_alarms.add(record);
								}
								else if(status.equalsIgnoreCase("warning"))
								{
									total_warn_alarms++;
									warn_alarms.add(record);
								}
								else if(status.equalsIgnoreCase("info"))
								{
									total_info_alarms++;
									info_alarms.add(record);
								}
								else if(status.equalsIgnoreCase("unknown"))
								{
									total_unknown_alarms++;
									unknown_alarms.add(record);
								}
								
							} //end if block -to check current alarm
						} //end for loop - to iterate over alarmData
						
						// Each entity's lists replace the instance lists only when non-empty.
						// After the loop, each instance list holds the records of the last entity
						// enumerated that had alarms of that kind, not a merge across entities.
						if(unknown_alarms != null && unknown_alarms.size() > 0)
							ht_unknownAlarm = unknown_alarms;
						
						if(info_alarms != null && info_alarms.size() > 0)
							ht_okAlarm = info_alarms;
						
						if(warn_alarms != null && warn_alarms.size() > 0)
							ht_warmAlarm = warn_alarms;
						
						if(critical_alarms != null && critical_alarms.size() > 0)
							ht_criticalAlarm = critical_alarms;		
								
						if(recent_unknown_alarms != null && recent_unknown_alarms.size() > 0)
							ht_recent_unknownAlarm = recent_unknown_alarms;
						
						if(recent_info_alarms != null && recent_info_alarms.size() > 0)
							ht_recent_okAlarm = recent_info_alarms;
						
						if(recent_warn_alarms != null && recent_warn_alarms.size() > 0)
							ht_recent_warmAlarm = recent_warn_alarms;
						
						if(recent_critical_alarms != null && recent_critical_alarms.size() > 0)
							ht_recent_criticalAlarm = recent_critical_alarms;
						
						if(recent_all_alarms != null && recent_all_alarms.size() > 0)
							ht_recentAlarm = recent_all_alarms;
						
						if(current_total_alarms < 0 && total_alarms > 0)
							current_total_alarms = 0;
	
						
						if(current_total_info_alarms < 0 && total_info_alarms > 0)
							current_total_info_alarms = 0;
	
						if(current_total_unknown_alarms < 0 && total_unknown_alarms > 0)
							current_total_unknown_alarms = 0;
	
						if(current_total_warn_alarms < 0 && total_warn_alarms > 0)
							current_total_warn_alarms = 0;
						
						if(current_total_critical_alarms < 0 && total_critical_alarms > 0)
							current_total_critical_alarms = 0;
					} //end if block - alarmData 
					
					// Ten values in fixed order: total, recent total, then all-time info, unknown,
					// warning and critical, then recent info, unknown, warning and critical.
					ArrayList cur_measure = new ArrayList();
					
					//data added to array, where the record added respresents individual measure of resource							
					cur_measure.add(new Double(total_alarms));
					cur_measure.add(new Double(current_total_alarms));
					cur_measure.add(new Double(total_info_alarms));
					cur_measure.add(new Double(total_unknown_alarms));
					cur_measure.add(new Double(total_warn_alarms));
					cur_measure.add(new Double(total_critical_alarms));
					cur_measure.add(new Double(current_total_info_alarms));
					cur_measure.add(new Double(current_total_unknown_alarms));
					cur_measure.add(new Double(current_total_warn_alarms));
					cur_measure.add(new Double(current_total_critical_alarms));
						
					// One row per entity key. The row is added without the key, so rows follow the
					// table's enumeration order.
					addNewMeasure(cur_measure);
				}              
			 }				
		 }				
	}	 
}
