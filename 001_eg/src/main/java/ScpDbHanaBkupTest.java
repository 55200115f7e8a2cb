/*
 * For each HANA database, the backups list drives every measure, and the latest backup is taken to
 * be the last element of that list.
 */
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The backups of each HANA database of the account: backup state (1 when the latest backup succeeded,
 * 0 when not), backups, failed backups and the size (GB) of the latest; detail: each backup (_dbBck_DD).
 */
public class ScpDbHanaBkupTest extends ScpTestBase
{
	public ScpDbHanaBkupTest(String[] args)
	{
		super(args);
	}

	public void computeMeasures(Hashtable params)
	{
		JSONArray dbs = getResources("databases?type=hana");
		for (int i = 0; i < dbs.length(); i++)
		{
			JSONObject db = dbs.getJSONObject(i);
			JSONArray backups = list(db, "backups");
			// With no backups, last gives an empty object, so the row is 0, 0, 0 and size -1. A
			// latest backup without a numeric size also gives -1.
			addRow(db, state(last(backups), "SUCCESSFUL"), new double[] { backups.length(), other(backups, "SUCCESSFUL").length(),
					last(backups).optDouble("size", -1) });
			putDD(db, "_dbBck_DD", backups, new String[] { "name", "type", "started", "size", "state" });
		}
	}
}
