/*
 * For each app that getResources("apps") returns, publishes one row and two sets of detail through
 * ScpTestBase helpers, using the app's process list split against the "STARTED" state.
 */
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each Java application of the account: state (1 started, 0 not), running and stopped processes,
 * CPU % and memory (MB); detail: its metrics (_javaApp) and its stopped processes (_javaAppProcess).
 */
public class ScpAppJavaStTest extends ScpTestBase
{
	public ScpAppJavaStTest(String[] args)
	{
		super(args);
	}

	public void computeMeasures(Hashtable params)
	{
		JSONArray apps = getResources("apps");
		for (int i = 0; i < apps.length(); i++)
		{
			JSONObject app = apps.getJSONObject(i);
			JSONArray processes = list(app, "processes");
			JSONArray stopped = other(processes, "STARTED");
			// Running processes are the total less those picked out by other(), so 5 processes
			// with 2 picked out gives 3 and 2.
			addRow(app, state(app, "STARTED"), new double[] { processes.length() - stopped.length(), stopped.length(),
					metric(app, "cpu"), metric(app, "memory") });
			putDD(app, "_javaApp", list(app, "metrics"), METRIC_FIELDS);
			// Only the processes picked out by other() go to _javaAppProcess, each with its name,
			// state and start field.
			putDD(app, "_javaAppProcess", stopped, new String[] { "name", "state", "started" });
		}
	}
}
