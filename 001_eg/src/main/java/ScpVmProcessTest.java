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
				JSONObject p = processes.getJSONObject(j).put("vm", vms.getJSONObject(i).getString("name"));
				p.put("name", p.getString("vm") + ":" + p.getString("name"));
				addRow(p, state(p, "RUNNING"), new double[] { p.optDouble("cpu", -1), p.optDouble("memory", -1) });
				putDD(p, "_processID_DD", new JSONArray().put(p), new String[] { "pid", "vm", "command", "started" });
			}
		}
	}
}
