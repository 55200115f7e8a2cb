/*
 * Fetches the ASE databases and hands each to addStatusRow, which takes state, CPU, memory, disk
 * and detail rows from the database's own JSON.
 */
import java.util.Hashtable;

import org.json.JSONArray;

/**
 * Each ASE database of the account: state (1 running, 0 not), CPU %, memory (MB) and disk %; detail:
 * its metrics with their states (_sybase_DD).
 */
public class ScpDbAseStatusTest extends ScpTestBase
{
	public ScpDbAseStatusTest(String[] args)
	{
		super(args);
	}

	public void computeMeasures(Hashtable params)
	{
		JSONArray dbs = getResources("databases?type=ase");
		for (int i = 0; i < dbs.length(); i++)
			addStatusRow(dbs.getJSONObject(i), "RUNNING", "_sybase_DD");
	}
}
