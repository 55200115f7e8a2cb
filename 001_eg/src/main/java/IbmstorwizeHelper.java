/*
 * Reaches a storage array's command line over SSH or rexec, using the login and port read once in
 * the constructor. getVDiskstats runs lsvdisk with a colon delimiter, finds columns by the header
 * line and builds two tables keyed by vdisk id: summary measures with capacity in GB, and detail
 * fields. rexec speaks the rexec protocol over a plain socket and returns a two-element list, as
 * getVDiskstats also reads from the SSH call, so both paths parse alike. A failure sets errorMsg,
 * logs it and leaves the result empty.
 */
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Base of the storage-system tests, which run agentless: the storage system's command line is
 * reached over SSH (-almode ssh, port -sshPort, default 22) or rexec (-almode rexec, port 512),
 * logging in as -aluser with -alpassword ("none" when not given).
 */
public class IbmstorwizeHelper extends GenericTest
{
	public boolean isSSH = false;
	public boolean isRexec = false;
	public String aluser = "none";
	public String alpassword = "none";
	public int sshPort = 22;

	public IbmstorwizeHelper(String[] args)
	{
		super(args);
		String mode = getValueForParam("almode");
		// equalsIgnoreCase on the literal tolerates a missing almode, which leaves both flags
		// false.
		isSSH = "ssh".equalsIgnoreCase(mode);
		isRexec = "rexec".equalsIgnoreCase(mode);
		if (getValueForParam("aluser") != null)
			aluser = getValueForParam("aluser");
		if (getValueForParam("alpassword") != null)
			alpassword = getValueForParam("alpassword");
		try
		{
			// A port that is not a number is ignored, and 22 stays.
			if (getValueForParam("sshPort") != null)
				sshPort = Integer.parseInt(getValueForParam("sshPort"));
		}
		catch (NumberFormatException e)
		{
		}
	}

	/**
	 * Lists the vdisks ("lsvdisk -delim :", a header line naming the columns, then one line per
	 * vdisk) and returns "measures": id -> [status, capacity in GB, fast_write_state] and
	 * "ddMeasures": id -> [name, vdisk_UID, mdisk_grp_name, capacity, type, IO_group_name,
	 * copy_count]. The table is empty when the command fails.
	 */
	public Hashtable getVDiskstats(String cmdExec)
	{
		Hashtable result = new Hashtable();
		String cmd = "lsvdisk -delim :";
		try
		{
			// Any cmdExec other than "rexec" goes through SSH, and element 1 of the result feeds
			// the no-output message.
			ArrayList out = cmdExec.equals("rexec") ? rexec(cmd)
					: new EgJavaSSH(targetHost, sshPort, aluser, alpassword).executeCommand(cmd);
			ArrayList lines = (ArrayList) out.get(0);
			if (lines.size() == 0)
			{
				errorMsg = "No output from " + cmd + ": " + out.get(1);
				logToErrorFile("ERROR", entity, errorMsg);
				return result;
			}
			// Columns are found by header name, not position, so extra or reordered columns still
			// map; the -1 limit keeps empty trailing fields.
			ArrayList header = new ArrayList(java.util.Arrays.asList(((String) lines.get(0)).split(":", -1)));
			String[] mCols = { "status", "capacity", "fast_write_state" };
			String[] ddCols = { "name", "vdisk_UID", "mdisk_grp_name", "capacity", "type", "IO_group_name", "copy_count" };
			Hashtable measures = new Hashtable();
			Hashtable ddMeasures = new Hashtable();
			for (int i = 1; i < lines.size(); i++)
			{
				String[] f = ((String) lines.get(i)).split(":", -1);
				// A line with fewer fields than the header is skipped rather than read out of
				// range.
				if (f.length < header.size())
					continue;
				// A column missing from the header gives index -1 and an exception, which empties
				// the whole result through the catch below.
				String id = f[header.indexOf("id")];
				ArrayList m = new ArrayList();
				for (int c = 0; c < mCols.length; c++)
					m.add(f[header.indexOf(mCols[c])]);
				// Only the summary capacity becomes GB; the detail row keeps the array's own text,
				// for example "10.50GB".
				m.set(1, String.valueOf(toGB((String) m.get(1))));
				ArrayList dd = new ArrayList();
				for (int c = 0; c < ddCols.length; c++)
					dd.add(f[header.indexOf(ddCols[c])]);
				// A repeated id replaces the earlier rows.
				measures.put(id, m);
				ddMeasures.put(id, dd);
			}
			result.put("measures", measures);
			result.put("ddMeasures", ddMeasures);
		}
		catch (Exception e)
		{
			errorMsg = "Failed to run " + cmd + " on " + targetHost + ": " + e;
			logToErrorFile("ERROR", entity, errorMsg);
		}
		return result;
	}

	/** "10.50GB", "512.00MB", "1.00TB" ... in GB. */
	static double toGB(String size)
	{
		String[] units = { "B", "KB", "MB", "GB", "TB", "PB" };
		String s = size.trim().toUpperCase();
		for (int u = units.length - 1; u >= 0; u--)
			if (s.endsWith(units[u]))
				return Double.parseDouble(s.substring(0, s.length() - units[u].length())) * Math.pow(1024, u - 3);
		// A figure with no unit is taken as bytes: 1073741824 gives 1.0.
		return Double.parseDouble(s) / Math.pow(1024, 3);
	}

	/** Runs the command with the rexec protocol; its output (stderr too) as [lines, []]. */
	ArrayList rexec(String cmd) throws Exception
	{
		try (Socket s = new Socket())
		{
			// Port 512 is the rexec service, and the same timeout bounds both connecting and each
			// read.
			s.connect(new InetSocketAddress(targetHost, 512), timeout);
			s.setSoTimeout(timeout);
			OutputStream os = s.getOutputStream();
			// The leading NUL is an empty stderr port, so the server sends error output on this
			// same stream, followed by user, password and command, each ending in NUL.
			os.write(("\0" + aluser + "\0" + alpassword + "\0" + cmd + "\0").getBytes());
			os.flush();
			InputStream in = s.getInputStream();
			// The first byte is the server's verdict: 0 means the command ran, and anything else
			// means the text that follows is the refusal.
			int status = in.read();
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			ArrayList lines = new ArrayList();
			String line;
			while ((line = br.readLine()) != null)
				lines.add(line);
			if (status != 0)
				throw new Exception("rexec refused: " + lines);
			ArrayList out = new ArrayList();
			out.add(lines);
			// The empty second element keeps the same two-element shape that getVDiskstats reads.
			out.add(new ArrayList());
			return out;
		}
	}
}
