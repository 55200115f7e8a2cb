/*
 * Fetches the virtual machines and hands each to addStatusRow, which draws state, CPU, memory,
 * disk and detail rows from the machine's JSON.
 */
import java.util.Hashtable;

import org.json.JSONArray;

/**
 * Each virtual machine of the account: state (1 running, 0 not), CPU %, memory % and disk %; detail:
 * its metrics with their states (_vm_DD).
 */
public class ScpVmStTest extends ScpTestBase
{
	public ScpVmStTest(String[] args)
	{
		super(args);
	}

	public void computeMeasures(Hashtable params)
	{
		JSONArray vms = getResources("vms");
		for (int i = 0; i < vms.length(); i++)
			addStatusRow(vms.getJSONObject(i), "RUNNING", "_vm_DD");
	}
}
