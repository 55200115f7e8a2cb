/*
 * Base of every test. The constructor parses "-name value" arguments into params and derives the
 * host, timings and zones from them. Each cycle, initTest resets the state, the test stores values
 * with addValueToResultSet, and updateAllResultSets prints them in insertion order and records the
 * descriptors for the diagnosis pass. Errors are printed once through printError, and printedError
 * lets the runner print a message that was set later.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of every test. It takes the agent's arguments as "-name value" pairs and publishes each
 * cycle's rows. No manager runs here: rows are printed on standard output, one line each:
 * MEASURE|test|descriptor|value|value..., ERROR|test|message and LOG|level|entity|message.
 */
public abstract class EgTest
{
	public String[] args;
	/** The arguments by name, without the dash. */
	public Hashtable params = new Hashtable();
	public String targetHost = null;
	/** The port parameter. */
	public String portNo = null;
	public String measurementHost;
	public String siteName;
	public String siteAndInfoSeparator = ":";
	public String infoFieldSeparator = ":";
	public String entity;
	public String reportingName;
	/** The number of measures configured: the measureCount parameter (default 0). */
	public int numOutputFields = 0;
	public String errorMsg = "";
	/** The errorMsg printError saw last; the runner prints one set later. */
	String printedError = null;
	/** Seconds since the previous cycle; 0 on the first. */
	public double timeSinceLastTest = 0;
	private long lastRunTime = 0;
	/** Time between cycles, ms: the measurePeriod parameter, in seconds (default 300). */
	public long measurePeriod = 300000L;
	/** Timeout, ms: the timeout parameter, in seconds (default 60). */
	public int timeout = 60000;
	public boolean meAgentless = false;
	public boolean firstTime = true;
	public boolean configError = false;
	public boolean isDynamicInfoTest = false;
	public boolean isNewDynamicInfoTest = false;
	public boolean isDebugOn = false;
	public boolean debug = false;
	public boolean needAgentlessDD = false;
	public Process process = null;
	/**
	 * Solaris zones: true when the test measures the zone it runs in; false when, run in the global
	 * zone with the zones parameter (a comma list), it measures each zone of zonenames.
	 */
	public boolean localZone = true;
	public ArrayList zonenames = new ArrayList();
	/** The descriptors the last cycle published ("" for a host-wide row). */
	public ArrayList reportedDescriptors = new ArrayList();
	private Map resultSet = new LinkedHashMap();

	public EgTest(String[] args)
	{
		this.args = args;
		// Every "-name" takes the next argument as its value, even one starting with "-": "-a -b
		// x" gives a="-b" and b="x"; a trailing "-name" gets "".
		for (int i = 0; args != null && i < args.length; i++)
		{
			if (args[i].startsWith("-") && args[i].length() > 1)
			{
				String value = (i + 1 < args.length) ? args[i + 1] : "";
				params.put(args[i].substring(1), value);
			}
		}
		portNo = getParam("port");
		String host = getParam("host");
		// A host given as "null" is ignored, so siteName falls back to this machine's name.
		if (host != null && !host.equalsIgnoreCase("null"))
			targetHost = host;
		measurementHost = getHostName();
		siteName = (targetHost != null) ? targetHost : measurementHost;
		entity = siteName;
		reportingName = getParam("rptName") != null ? getParam("rptName") : siteName;
		meAgentless = "true".equalsIgnoreCase(getParam("isAgentless"));
		isDebugOn = debug = "true".equalsIgnoreCase(getParam("debug"));
		String zones = getParam("zones");
		if (zones != null && zones.trim().length() > 0 && !zones.equalsIgnoreCase("none"))
		{
			localZone = false;
			zonenames.addAll(java.util.Arrays.asList(zones.trim().split("\\s*,\\s*")));
		}
		// The first unparsable number leaves it and every later value at its default.
		try
		{
			if (getParam("measurePeriod") != null)
				measurePeriod = (long) (Double.parseDouble(getParam("measurePeriod")) * 1000);
			if (getParam("timeout") != null)
				timeout = (int) (Double.parseDouble(getParam("timeout")) * 1000);
			if (getParam("measureCount") != null)
				numOutputFields = Integer.parseInt(getParam("measureCount"));
		}
		catch (NumberFormatException e)
		{
		}
	}

	/** The value of a parameter, its name in any case and without the dash; null when absent. */
	public String getParam(String name)
	{
		// A linear search that ignores case; when two keys differ only in case, whichever the
		// Hashtable lists first wins.
		for (Iterator it = params.keySet().iterator(); it.hasNext();)
		{
			String key = (String) it.next();
			if (key.equalsIgnoreCase(name))
				return (String) params.get(key);
		}
		return null;
	}

	public abstract boolean executeTest();

	/** Starts a cycle: the time since the previous one, and no rows or error yet. */
	public void initTest()
	{
		long now = System.currentTimeMillis();
		// 0 on the first cycle; otherwise, for example, a 300000 ms gap gives 300.0.
		timeSinceLastTest = (lastRunTime > 0) ? (now - lastRunTime) / 1000.0 : 0;
		lastRunTime = now;
		errorMsg = "";
		resultSet.clear();
	}

	public String getHostName()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (Exception e)
		{
			return "localhost";
		}
	}

	/**
	 * Columns never set read -1: with numOutputFields 3, col 5 makes a row of six values, -1
	 * everywhere but index 5; a later col past the end widens the row the same way.
	 */
	public void addValueToResultSet(String index, int col, double value)
	{
		double[] row = (double[]) resultSet.get(index);
		if (row == null)
		{
			row = new double[Math.max(numOutputFields, col + 1)];
			java.util.Arrays.fill(row, -1);
			resultSet.put(index, row);
		}
		else if (col >= row.length)
		{
			double[] wider = java.util.Arrays.copyOf(row, col + 1);
			java.util.Arrays.fill(wider, row.length, col + 1, -1);
			resultSet.put(index, row = wider);
		}
		row[col] = value;
	}

	public void updateAllResultSets()
	{
		updateAllResultSets(true);
	}

	/** Publishes the rows of this cycle, and its error message if any. */
	public void updateAllResultSets(boolean status)
	{
		// With siteName "h" and the default separators, the key "h::disk" is printed as "disk".
		String prefix = siteName + siteAndInfoSeparator + infoFieldSeparator;
		reportedDescriptors.clear();
		for (Iterator it = resultSet.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry e = (Map.Entry) it.next();
			String key = (String) e.getKey();
			if (key.startsWith(prefix))
				key = key.substring(prefix.length());
			ArrayList values = new ArrayList();
			double[] row = (double[]) e.getValue();
			for (int i = 0; i < row.length; i++)
				values.add(Double.valueOf(row[i]));
			// The LinkedHashMap keeps the order in which the rows were first added.
			printRow(key, values);
		}
		// Printing the error after the rows keeps it last in each cycle's output.
		resultSet.clear();
		printError();
		firstTime = false;
	}

	protected void printRow(String descriptor, ArrayList values)
	{
		// The list holds each descriptor once, however often its row is printed.
		if (!reportedDescriptors.contains(descriptor))
			reportedDescriptors.add(descriptor);
		StringBuffer sb = new StringBuffer("MEASURE|" + getClass().getName() + "|" + descriptor);
		for (int i = 0; values != null && i < values.size(); i++)
			sb.append("|").append(values.get(i));
		System.out.println(sb);
	}

	protected void printError()
	{
		if (errorMsg != null && errorMsg.length() > 0)
			System.out.println("ERROR|" + getClass().getName() + "|" + errorMsg);
		// The runner compares errorMsg with this value to catch a message set after this point.
		printedError = errorMsg;
	}

	/** Starts the command (no shell); [1] reads its stdout, [2] its stderr; null on failure. */
	public BufferedReader[] executeProgram(String cmd)
	{
		try
		{
			// exec(String) splits on whitespace with no shell, so quotes, pipes and redirections
			// are passed on as plain text.
			process = Runtime.getRuntime().exec(cmd);
			// stdin is closed, so a command that reads input gets end-of-file instead of waiting.
			process.getOutputStream().close();
			// readers[0] stays null.
			BufferedReader[] readers = new BufferedReader[3];
			readers[1] = new BufferedReader(new InputStreamReader(process.getInputStream()));
			readers[2] = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			return readers;
		}
		catch (Exception e)
		{
			process = null;
			return null;
		}
	}

	public void closeReader(BufferedReader br)
	{
		try
		{
			if (br != null)
				br.close();
		}
		catch (Exception e)
		{
		}
	}

	public void destroy(Process p)
	{
		if (p != null)
			p.destroy();
	}

	public void logToErrorFile(String level, String entity, String msg)
	{
		// Log lines go to stdout next to the measure rows.
		System.out.println("LOG|" + level + "|" + entity + "|" + msg);
	}

	/** Called by the agent when the test is no longer run. */
	public void freeTest()
	{
	}
}
