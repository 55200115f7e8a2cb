/*
 * Reads the server's status page once per cycle and publishes one row of ten values: the number of
 * scoreboard slots in each of the eight states, then the busy and idle totals the page prints.
 * While it parses the workers' table, it fills one list per state for the diagnosis class to
 * upload. A failed fetch or a page without the scoreboard sets errorMsg and publishes no row for
 * that cycle.
 */
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The web server's status page (mod_status, ExtendedStatus On) at http://host:port/server-status,
 * or at the path -url: one row with the number of workers in each state of the scoreboard
 * (waiting, starting, reading, sending, keep-alive, DNS lookup, logging, gracefully finishing)
 * and the page's busy and idle totals; per state, the list of that state's workers as the status
 * table shows them (client, virtual host, request), which ApacheNewStatTest_DD uploads.
 */
public class ApacheNewStatTest extends GenericTest
{
	/** The scoreboard keys of the eight states, in the order of the measures and of the lists. */
	static final String STATES = "_SRWKDLG";
	/**
	 * Replaced on every computeMeasures call, so they only ever hold the current cycle's workers;
	 * list i holds the state STATES.charAt(i).
	 */
	ArrayList ddWaitConnectionList, ddStartUpList, ddReadRequestList, ddSendReplyList, ddKeepAliveList, ddDnsLookupList,
			ddLoggingList, ddGraceFinishList;
	String url;
	/**
	 * Separates the Client, VHost and Request parts within one worker's line.
	 */
	String fieldSep = new EgTesterInfo("agent").getDDSeparator1();

	public ApacheNewStatTest(String[] args)
	{
		super(args);
		setMeasureCount(measureCount);
		// The -url value is appended as it stands after host:port, so it must begin with "/";
		// without it the path is /server-status.
		url = "http://" + targetHost + ":" + portNo + (getValueForParam("url") != null ? getValueForParam("url") : "/server-status");
	}

	public void computeMeasures(Hashtable params)
	{
		ArrayList[] lists = new ArrayList[STATES.length()];
		for (int i = 0; i < lists.length; i++)
			lists[i] = new ArrayList();
		ddWaitConnectionList = lists[0];
		ddStartUpList = lists[1];
		ddReadRequestList = lists[2];
		ddSendReplyList = lists[3];
		ddKeepAliveList = lists[4];
		ddDnsLookupList = lists[5];
		ddLoggingList = lists[6];
		ddGraceFinishList = lists[7];
		String page;
		try
		{
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);
			// Any answer other than 200 leaves the row unpublished.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				errorMsg = url + " answered HTTP " + con.getResponseCode();
				return;
			}
			page = new String(con.getInputStream().readAllBytes(), "UTF-8");
		}
		catch (Exception e)
		{
			errorMsg = "Cannot read " + url + ": " + e;
			return;
		}
		// The first <pre> block is the scoreboard; all three matches are needed, otherwise nothing
		// is counted.
		Matcher board = Pattern.compile("<pre>(.*?)</pre>", Pattern.DOTALL).matcher(page);
		Matcher busy = Pattern.compile("(\\d+) requests currently being processed").matcher(page);
		Matcher idle = Pattern.compile("(\\d+) idle workers").matcher(page);
		if (!board.find() || !busy.find() || !idle.find())
		{
			errorMsg = url + " is not a server status page";
			return;
		}
		ArrayList measures = new ArrayList();
		// Each state is counted by its key character, in STATES order; for example, a scoreboard
		// "__WK_" gives waiting 3, sending 1, keep-alive 1 and 0 for the others.
		for (int s = 0; s < STATES.length(); s++)
		{
			int n = 0;
			for (int i = 0; i < board.group(1).length(); i++)
				if (board.group(1).charAt(i) == STATES.charAt(s))
					n++;
			measures.add(Double.valueOf(n));
		}
		measures.add(Double.valueOf(busy.group(1)));
		measures.add(Double.valueOf(idle.group(1)));

		// The workers' table (ExtendedStatus On): its header names the columns read
		int at = page.indexOf("<th>Srv</th>");
		if (at >= 0)
		{
			Matcher row = Pattern.compile("<tr>(.*?)</tr>", Pattern.DOTALL).matcher(page.substring(page.lastIndexOf("<tr>", at),
					page.indexOf("</table>", at)));
			ArrayList header = null;
			while (row.find())
			{
				ArrayList cells = new ArrayList();
				// Tags inside a cell are dropped and entities decoded, with "&amp;" last so that a
				// literal "&amp;lt;" ends as "&lt;" rather than "<".
				Matcher cell = Pattern.compile("<t[hd][^>]*>(.*?)</t[hd]>", Pattern.DOTALL).matcher(row.group(1));
				while (cell.find())
					cells.add(cell.group(1).replaceAll("<[^>]*>", "").trim().replace("&lt;", "<").replace("&gt;", ">")
							.replace("&quot;", "\"").replace("&amp;", "&"));
				// Columns are located by header name, so a different column order still reads the
				// right cells.
				if (header == null)
				{
					header = cells;
					continue;
				}
				String mode = (String) cells.get(header.indexOf("M"));
				// Only one-character modes found in STATES are listed; every other row is skipped.
				int state = mode.length() == 1 ? STATES.indexOf(mode.charAt(0)) : -1;
				if (state < 0)
					continue;
				String line = "";
				String[] columns = { "Client", "VHost", "Request" };
				for (int c = 0; c < columns.length; c++)
				{
					String value = (String) cells.get(header.indexOf(columns[c]));
					// An empty cell is written as "-", so cells "a", "" and "b" give "a", "-" and
					// "b" joined by fieldSep.
					line += (c > 0 ? fieldSep : "") + (value.length() == 0 ? "-" : value);
				}
				lists[state].add(line);
			}
		}
		// The row is published only after every worker list is filled.
		addNewMeasure(measures);
	}
}
