/*
 * Reads the appliance's disk and NFS counters over SSH, running a fresh `cat` on each call and
 * summing the counters into a [reads, writes] pair. The constructor normalises the connection
 * parameters once; remoteLines opens one session per command and gives null on any failure, which
 * each getter passes on as null. The counts are cumulative since the appliance started, so a
 * caller must take differences between calls to get rates.
 */
import java.util.ArrayList;

/**
 * Base of the tests of the storage appliance that offloads I/O from disk. Its Linux counters are
 * read over SSH (EgJavaSSH) on -host, port -sshPort (default 22), as -username with -password;
 * the values "null", "none" and "$unconfigured" count as not configured.
 */
public class AtlantisILIOBase extends GenericTest
{
	private String host = "";
	private String user = "";
	private String password = "";
	/**
	 * Kept at 22 when -sshPort is empty or not a number.
	 */
	private int sshPort = 22;

	public AtlantisILIOBase(String[] args)
	{
		super(args);
		host = param("host");
		user = param("username");
		password = param("password");
		try
		{
			if (param("sshPort").length() > 0)
				sshPort = Integer.parseInt(param("sshPort"));
		}
		catch (NumberFormatException e)
		{
			sshPort = 22;
		}
	}

	/**
	 * Gives "" rather than null for absent or placeholder values, so the fields are never null.
	 */
	private String param(String name)
	{
		String value = getValueForParam(name);
		if (value == null || value.trim().equalsIgnoreCase("null") || value.trim().equalsIgnoreCase("none")
				|| value.trim().equalsIgnoreCase("$unconfigured"))
			return "";
		return value.trim();
	}

	/**
	 * [Double reads, Double writes] completed by the appliance's disks since it started, from
	 * /proc/diskstats (fields 4 and 8). A device whose name extends that of another listed device is
	 * one of its partitions and is not counted again. Null when the counters cannot be read.
	 */
	public ArrayList getIOPSOffLoad()
	{
		ArrayList lines = remoteLines("cat /proc/diskstats");
		if (lines == null)
			return null;
		// The first pass collects every device name, so that the second pass can recognise
		// partitions whichever order the lines come in.
		ArrayList names = new ArrayList();
		for (int i = 0; i < lines.size(); i++)
		{
			String[] f = ((String) lines.get(i)).trim().split("\\s+");
			if (f.length >= 8)
				names.add(f[2]);
		}
		double reads = 0, writes = 0;
		for (int i = 0; i < lines.size(); i++)
		{
			String[] f = ((String) lines.get(i)).trim().split("\\s+");
			// Lines are "major minor name reads ...", so f[3] is reads completed and f[7] is
			// writes completed; "sda1" is skipped when "sda" is listed.
			if (f.length < 8 || isPartition(f[2], names))
				continue;
			reads += Double.parseDouble(f[3]);
			writes += Double.parseDouble(f[7]);
		}
		return pair(reads, writes);
	}

	private static boolean isPartition(String name, ArrayList names)
	{
		for (int i = 0; i < names.size(); i++)
			if (name.length() > ((String) names.get(i)).length() && name.startsWith((String) names.get(i)))
				return true;
		return false;
	}

	/**
	 * [Double reads, Double writes] the appliance's NFS server has served since it started, from
	 * /proc/net/rpc/nfsd: the READ and WRITE calls of version 3 (line proc3, procedures 6 and 7)
	 * and the READ and WRITE operations of version 4 (line proc4ops, operations 25 and 38). Null
	 * when the counters cannot be read.
	 */
	public ArrayList getNFSIOPSUtilization()
	{
		ArrayList lines = remoteLines("cat /proc/net/rpc/nfsd");
		if (lines == null)
			return null;
		double reads = 0, writes = 0;
		for (int i = 0; i < lines.size(); i++)
		{
			// the word after the line's name is the number of counters that follow
			String[] f = ((String) lines.get(i)).trim().split("\\s+");
			// The counter for procedure k sits at f[2 + k], after the name and the count; 10
			// fields ensure that f[9] exists.
			if (f[0].equals("proc3") && f.length >= 10)
			{
				reads += Double.parseDouble(f[2 + 6]);
				writes += Double.parseDouble(f[2 + 7]);
			}
			else if (f[0].equals("proc4ops") && f.length >= 41)
			{
				reads += Double.parseDouble(f[2 + 25]);
				writes += Double.parseDouble(f[2 + 38]);
			}
		}
		return pair(reads, writes);
	}

	private static ArrayList pair(double reads, double writes)
	{
		ArrayList out = new ArrayList();
		out.add(Double.valueOf(reads));
		out.add(Double.valueOf(writes));
		return out;
	}

	/** The output lines of a command run on the appliance; null (and a log line) on a failure. */
	private ArrayList remoteLines(String command)
	{
		try
		{
			// result[0] holds the stdout lines and result[1] the stderr lines.
			ArrayList result = new EgJavaSSH(host, sshPort, user, password).executeCommand(command);
			ArrayList lines = (ArrayList) result.get(0);
			if (lines.size() > 0)
				return lines;
			// An empty output counts as a failure; the stderr lines go into the log.
			logToErrorFile("ERROR", entity, command + " on " + host + ":" + sshPort + " printed nothing " + result.get(1));
		}
		catch (Exception e)
		{
			logToErrorFile("ERROR", entity, command + " on " + host + ":" + sshPort + " failed: " + e);
		}
		return null;
	}
}
