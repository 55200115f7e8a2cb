/*
 * One row per object of the snapshots collection. Each snapshot is wrapped in a one-element array
 * so putDD gives it exactly one detail row.
 */
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each volume snapshot of the account: state (1 available, 0 not) and size (GB); detail: its volume
 * and creation time (_volsnap_DD).
 */
public class ScpVmVolSnapStTest extends ScpTestBase
{
	public ScpVmVolSnapStTest(String[] args)
	{
		super(args);
	}

	public void computeMeasures(Hashtable params)
	{
		JSONArray snapshots = getResources("snapshots");
		for (int i = 0; i < snapshots.length(); i++)
		{
			JSONObject snapshot = snapshots.getJSONObject(i);
			// A snapshot without a numeric size reports -1.
			addRow(snapshot, state(snapshot, "AVAILABLE"), new double[] { snapshot.optDouble("size", -1) });
			putDD(snapshot, "_volsnap_DD", new JSONArray().put(snapshot), new String[] { "volume", "created", "size", "state" });
		}
	}
}
