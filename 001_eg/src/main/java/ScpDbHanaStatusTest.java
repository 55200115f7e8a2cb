/*
 * Fetches the HANA databases and hands each to addStatusRow, which draws the state, CPU, memory,
 * disk and detail rows from the database's JSON.
 */
import java.util.Hashtable;

import org.json.JSONArray;

/**
 * Each HANA database of the account: state (1 running, 0 not), CPU %, memory (MB) and disk %; detail:
 * its metrics with their states (_dbMetrics_DD).
 */
public class ScpDbHanaStatusTest extends ScpTestBase
{
	public ScpDbHanaStatusTest(String[] args)
	{
		super(args);
	}

	public void computeMeasures(Hashtable params)
	{
		JSONArray dbs = getResources("databases?type=hana");
		for (int i = 0; i < dbs.length(); i++)
			addStatusRow(dbs.getJSONObject(i), "RUNNING", "_dbMetrics_DD");
	}
}
