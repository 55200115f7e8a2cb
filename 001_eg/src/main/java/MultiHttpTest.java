/*
 * Fetches several URLs in parallel, one EgMultiHttpThread per desc:url item, each handing curl's
 * single output line back to processHttpResults. computeMeasures starts the threads, then polls
 * the shared running list until it empties or the timeout passes. processHttpResults is
 * synchronized on the test, the same lock used while registering threads, so rows and errorMsg are
 * updated one thread at a time.
 */
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Checks several URLs at once (-urls desc1:url1,desc2:url2): one EgMultiHttpThread per URL runs
 * curl and hands its output to processHttpResults. Per descriptor the row is availability (100
 * when the server answered, else 0), response code, response time (s) and content length
 * (bytes). A cycle waits for the threads up to the timeout.
 */
public class MultiHttpTest extends GenericTest
{
	/**
	 * The fetch command; the URL is appended. Its words are split on white space (no shell), so
	 * the format separates the three figures with \t, which curl prints as tabs.
	 */
	static final String FETCH = "curl -s -o /dev/null -w %{http_code}\\t%{time_total}\\t%{size_download}\\n ";

	public MultiHttpTest(String[] args)
	{
		super(args);
	}

	public void computeMeasures(Hashtable params)
	{
		Vector running = new Vector();
		// A missing urls parameter gives no items, so no threads start.
		StringTokenizer st = new StringTokenizer(getValueForParam("urls") == null ? "" : getValueForParam("urls"), ",");
		while (st.hasMoreTokens())
		{
			String item = st.nextToken().trim();
			int colon = item.indexOf(':');
			if (colon <= 0)
				continue;
			// each thread starts in its constructor and removes itself under this lock, so it is
			// listed before it can finish
			synchronized (this)
			{
				running.add(new EgMultiHttpThread(this, item.substring(colon + 1).trim(), item.substring(0, colon).trim(),
						FETCH + item.substring(colon + 1).trim(), running));
			}
		}
		// Polls every 50 ms and returns once the list empties or timeout milliseconds pass,
		// whichever comes first.
		long end = System.currentTimeMillis() + timeout;
		try
		{
			while (!running.isEmpty() && System.currentTimeMillis() < end)
				Thread.sleep(50);
		}
		catch (InterruptedException e)
		{
		}
	}

	/** The failed command, for the error message. */
	public String getErrString(String execString)
	{
		return execString.trim();
	}

	/** One row from curl's line "code time size"; code 000 (no answer) gives 0, 0, -5, -5. */
	public synchronized void processHttpResults(ArrayList results, String url, String desc)
	{
		// Any run of white space separates the figures, so the tabs curl prints are handled as
		// spaces would be.
		String[] figures = ((String) results.get(0)).trim().split("\\s+");
		ArrayList row = new ArrayList();
		try
		{
			double code = Double.parseDouble(figures[0]);
			// Example: "200 0.153 5120" gives 100, 200, 0.153, 5120.
			row.add(Double.valueOf(code > 0 ? 100 : 0));
			row.add(Double.valueOf(code));
			row.add(Double.valueOf(code > 0 ? Double.parseDouble(figures[1]) : -5));
			row.add(Double.valueOf(code > 0 ? Double.parseDouble(figures[2]) : -5));
		}
		catch (Exception e)
		{
			// Appends rather than replaces, so several failing URLs are all reported in one cycle.
			errorMsg += "Unexpected output for " + url + ": " + results.get(0) + "\n";
			return;
		}
		addNewMeasure(desc, row);
	}
}
