/*
 * Walks each machine's processes list and tags every process object with its machine's name. It
 * rewrites the process name to "machine:process" and publishes it as its own row with a one-row
 * detail table.
 */
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The processes of the virtual machines of the account, one row each (descriptor "machine:process"):
 * state (1 running, 0 not), CPU % and memory (MB); detail: its id, virtual machine, command and
 * start (_processID_DD).
 */
public class ScpVmProcessTest extends ScpTestBase
{
	public ScpVmProcessTest(String[] args)
	{
		super(args);
	}

	public void computeMeasures(Hashtable params)
	{
		JSONArray vms = getResources("vms");
		for (int i = 0; i < vms.length(); i++)
		{
			JSONArray processes = list(vms.getJSONObject(i), "processes");
			for (int j = 0; j < processes.length(); j++)
			{
				// put changes the process object in place and returns it, so "vm" also becomes a
				// detail field. A process "java" on machine "web1" is published as "web1:java".
				JSONObject process = processes.getJSONObject(j).put("vm", vms.getJSONObject(i).getString("name"));
				process.put("name", process.getString("vm") + ":" + process.getString("name"));
				addRow(process, state(process, "RUNNING"), new double[] { process.optDouble("cpu", -1), process.optDouble("memory", -1) });
				putDD(process, "_processID_DD", new JSONArray().put(process), new String[] { "pid", "vm", "command", "started" });
			}
		}
	}
}
