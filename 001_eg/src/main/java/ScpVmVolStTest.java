/*
 * One row per volume object, with the volume wrapped in a one-element array so putDD keeps exactly
 * one detail row for it.
 */
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each volume of the virtual machines of the account: state (1 attached, 0 not), size (GB) and used
 * space (%); detail: its virtual machine, device and type (_volume_DD).
 */
public class ScpVmVolStTest extends ScpTestBase
{
	public ScpVmVolStTest(String[] args)
	{
		super(args);
	}

	public void computeMeasures(Hashtable params)
	{
		JSONArray volumes = getResources("volumes");
		for (int i = 0; i < volumes.length(); i++)
		{
			JSONObject volume = volumes.getJSONObject(i);
			// Size and used are -1 where missing or not numeric. Any state other than ATTACHED, in
			// any case, counts 0.
			addRow(volume, state(volume, "ATTACHED"), new double[] { volume.optDouble("size", -1), volume.optDouble("used", -1) });
			putDD(volume, "_volume_DD", new JSONArray().put(volume), new String[] { "vm", "device", "type", "state" });
		}
	}
}
