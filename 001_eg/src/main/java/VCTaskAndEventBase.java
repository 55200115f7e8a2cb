/*
 * isDataCollected fills alarmData with one list of alarm tables under the root folder's id, plus
 * the three bookkeeping entries. lastRunTime carries the end of one cycle's window into the next.
 */
import java.util.ArrayList;
import java.util.Hashtable;

import com.vmware.vim25.AlarmState;
import com.vmware.vim25.mo.Alarm;

/**
 * Base of the vCenter alarm test. Once per cycle isDataCollected logs in (VSphereConnection) and
 * reads the alarms triggered in the inventory (the root folder's triggered alarm states) and the
 * vCenter's current time; the time of the previous cycle (on the first, one measure period
 * earlier) bounds the alarms that are recent.
 */
public class VCTaskAndEventBase extends GenericTest
{
	Hashtable alarmData;
	long lastRunTime = 0;

	public VCTaskAndEventBase(String[] args)
	{
		super(args);
	}

	public boolean isDataCollected()
	{
		return VSphereConnection.read(this, "the alarms", si -> {
			long now = si.currentTime().getTimeInMillis();
			String root = si.getRootFolder().getMOR().getVal();
			AlarmState[] states = si.getRootFolder().getTriggeredAlarmState();
			ArrayList alarms = new ArrayList();
			Hashtable names = new Hashtable();
			for (int i = 0; states != null && i < states.length; i++)
			{
				String alarm = states[i].getAlarm().getVal();
				// Alarm names are fetched once per distinct alarm per cycle, and states of the
				// same alarm reuse the cached name.
				if (!names.containsKey(alarm))
					names.put(alarm, new Alarm(si.getServerConnection(), states[i].getAlarm()).getAlarmInfo().getName());
				Hashtable a = new Hashtable();
				a.put("key", states[i].getEntity().getVal());
				a.put("message", names.get(alarm));
				a.put("status", status(String.valueOf(states[i].getOverallStatus())));
				// A null acknowledged flag counts as false.
				a.put("acknowledge", Boolean.valueOf(Boolean.TRUE.equals(states[i].getAcknowledged())));
				if (states[i].getAcknowledgedByUser() != null && states[i].getAcknowledgedByUser().length() > 0)
					a.put("acknowladgedByUser", states[i].getAcknowledgedByUser());
				// The trigger time is stored as a Date.
				a.put("triggerTime", states[i].getTime().getTime());
				alarms.add(a);
			}
			alarmData = new Hashtable();
			alarmData.put(root, alarms);
			alarmData.put("rootFolderRef", root);
			// On the first cycle the window starts one measure period before now: now 1,000,000
			// and measurePeriod 300,000 give 700,000.
			alarmData.put("LastRunTimeForAlarm", Long.valueOf(lastRunTime > 0 ? lastRunTime : now - measurePeriod));
			alarmData.put("currentTimeForAlarm", Long.valueOf(now));
			// Updated last, so a failed read leaves the next window starting at the last
			// successful cycle.
			lastRunTime = now;
		});
	}

	/** The alarm's overall status as the test names it: red critical, yellow warning, green info, gray unknown. */
	static String status(String color)
	{
		// Any other color, gray included, gives "unknown".
		return color.equals("red") ? "critical" : color.equals("yellow") ? "warning" : color.equals("green") ? "info" : "unknown";
	}

	/** root folder id -> the triggered alarms; rootFolderRef, LastRunTimeForAlarm, currentTimeForAlarm */
	public Hashtable getAllVCAlarmData()
	{
		return alarmData;
	}
}
