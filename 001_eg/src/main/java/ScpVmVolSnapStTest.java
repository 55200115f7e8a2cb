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
			JSONObject s = snapshots.getJSONObject(i);
			addRow(s, state(s, "AVAILABLE"), new double[] { s.optDouble("size", -1) });
			putDD(s, "_volsnap_DD", new JSONArray().put(s), new String[] { "volume", "created", "size", "state" });
		}
	}
}
