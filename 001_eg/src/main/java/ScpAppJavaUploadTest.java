/*
 * For each application, reads its uploads list and publishes one row whose state comes from the
 * last upload only. It then keeps one detail row per upload.
 */
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The uploads (deployments) of each Java application of the account: update status (1 when the latest
 * upload is deployed, 0 when not), uploads and failed uploads; detail: each upload (_Total_DD).
 */
public class ScpAppJavaUploadTest extends ScpTestBase
{
	public ScpAppJavaUploadTest(String[] args)
	{
		super(args);
	}

	public void computeMeasures(Hashtable params)
	{
		JSONArray apps = getResources("apps");
		for (int i = 0; i < apps.length(); i++)
		{
			JSONObject app = apps.getJSONObject(i);
			JSONArray uploads = list(app, "uploads");
			// The measures are state, uploads and uploads not DEPLOYED. Uploads [DEPLOYED, FAILED]
			// give 0, 2, 1, and no uploads give 0, 0, 0.
			addRow(app, state(last(uploads), "DEPLOYED"), new double[] { uploads.length(), other(uploads, "DEPLOYED").length() });
			putDD(app, "_Total_DD", uploads, new String[] { "name", "time", "size", "state" });
		}
	}
}
