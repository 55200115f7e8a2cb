/*
 * Measures the API server's reachability with one timed GET of /healthz per call and stores the
 * status and elapsed time in a static table keyed by reportingName. The table is shared by every
 * instance in the process, so tests for different clusters write their own keys side by side.
 */
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Base of the cluster tests: probes the cluster's API server at -host, port -port (default 6443),
 * over HTTPS unless -ssl is false.
 */
public class OpenshiftTestBase extends GenericTest
{
	/** "ApiAccessOutput:" + reportingName -> [Integer HTTP status, Long elapsed ms]. */
	public static Hashtable apiConnectivity_Hash = new Hashtable();

	public OpenshiftTestBase(String[] args)
	{
		super(args);
	}

	/** One GET of the API server's health path; on a failed connection the entry is removed. */
	public void collectMeasures()
	{
		String key = "ApiAccessOutput:" + reportingName;
		// The port and ssl parameters are read here, not in the constructor, so each call uses the
		// current values.
		String port = getValueForParam("port") != null ? getValueForParam("port") : "6443";
		// Only "false" in any case selects http; any other value, or none, keeps https.
		String scheme = "false".equalsIgnoreCase(getValueForParam("ssl")) ? "http" : "https";
		try
		{
			// The time covers connecting as well as waiting for the status line.
			long start = System.currentTimeMillis();
			HttpURLConnection con = (HttpURLConnection) new URL(scheme + "://" + targetHost + ":" + port + "/healthz").openConnection();
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);
			// Any HTTP status, even 401 or 500, is stored as a result; only a failure to connect
			// or read removes the entry.
			int status = con.getResponseCode();
			long elapsed = System.currentTimeMillis() - start;
			con.disconnect();
			ArrayList out = new ArrayList();
			out.add(Integer.valueOf(status));
			out.add(Long.valueOf(elapsed));
			apiConnectivity_Hash.put(key, out);
		}
		catch (Exception e)
		{
			apiConnectivity_Hash.remove(key);
			logToErrorFile("ERROR", entity, "API server " + targetHost + ":" + port + " not reached: " + e);
		}
	}
}
