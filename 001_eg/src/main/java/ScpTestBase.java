/*
 * Every subclass's computeMeasures calls getResources once, then turns each resource object into a
 * row with addRow or addStatusRow and into detail rows with putDD. getResources logs in afresh on
 * each call, exchanging the basic credentials for a bearer token before the GET. It also resets
 * hshListDD, so the detail table holds the current cycle's rows. The helpers state, list, last,
 * other and metric read the JSON leniently: missing fields become 0, empty lists or -1 instead of
 * exceptions.
 */
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;

import com.eg.EgSSL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the tests of one cloud platform account: logs in to the platform's monitoring REST API
 * (HTTPS at -host, port -port, default 443) as -username/-password, GETs a collection of the
 * account -account as JSON, publishes one row per resource (descriptor the resource's name) and
 * keeps its detail rows in hshListDD under "<name><suffix>" for the test's _DD class.
 */
public class ScpTestBase extends GenericTest
{
	/** "<resource name><suffix>" -> ArrayList of detail rows, each an ArrayList of fields. */
	public Hashtable hshListDD = new Hashtable();
	/**
	 * Field order of each metric's detail row, used by addStatusRow.
	 */
	static final String[] METRIC_FIELDS = { "name", "value", "unit", "state" };

	public ScpTestBase(String[] args)
	{
		super(args);
		setMeasureCount(measureCount);
	}

	/**
	 * The resources of a collection of the account ("vms", "databases?type=ase", ...); none after
	 * a failed login or request, whose message goes to errorMsg. Clears the detail rows.
	 */
	public JSONArray getResources(String collection)
	{
		// Reset before the request, so a failed read leaves no detail rows from the previous
		// cycle.
		hshListDD = new Hashtable();
		// Port 443 where -port is not given.
		String base = "https://" + targetHost + ":" + (portNo != null ? portNo : "443");
		try
		{
			HttpsURLConnection con = open(base + "/oauth2/token?grant_type=client_credentials&account="
					+ URLEncoder.encode(getValueForParam("account"), "UTF-8"));
			con.setRequestMethod("POST");
			String user = getValueForParam("username") + ":" + getValueForParam("password");
			con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
			String token = read(con).getString("access_token");
			// The account goes into this path as given, while the token request encodes it as a
			// query value.
			con = open(base + "/monitoring/v1/accounts/" + getValueForParam("account") + "/" + collection);
			con.setRequestProperty("Authorization", "Bearer " + token);
			// The answer holds its list under the collection's name less any query, so
			// "databases?type=ase" reads the "databases" array.
			return read(con).getJSONArray(collection.split("\\?")[0]);
		}
		catch (Exception e)
		{
			errorMsg = "Monitoring API of account " + getValueForParam("account") + " at " + base + " not read: " + e.getMessage();
			// An empty array makes the caller publish no rows this cycle.
			return new JSONArray();
		}
	}

	private HttpsURLConnection open(String url) throws Exception
	{
		EgSSL.enableSSL();
		HttpsURLConnection con = (HttpsURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(timeout);
		con.setReadTimeout(timeout);
		return con;
	}

	/** The JSON document answered; an exception with the API's message for a status other than 200. */
	private JSONObject read(HttpsURLConnection con) throws Exception
	{
		int code = con.getResponseCode();
		// A non-200 answer's body is read from the error stream. Where there is none, "{}" is
		// parsed, so the message below is empty.
		InputStream in = code == 200 ? con.getInputStream() : con.getErrorStream();
		JSONObject doc = new JSONObject(in == null ? "{}" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
		con.disconnect();
		if (code != 200)
			throw new Exception("HTTP " + code + " " + doc.optString("message", doc.optString("error_description")));
		return doc;
	}

	/** 1 when the state of the resource (process, upload, ...) is the ok one, 0 when not. */
	public double state(JSONObject res, String ok)
	{
		// A resource with no state gives "", hence 0. The comparison ignores case, so "running"
		// matches "RUNNING".
		return ok.equalsIgnoreCase(res.optString("state")) ? 1 : 0;
	}

	/** A row for the resource (descriptor its name): the state given, then the values. */
	public void addRow(JSONObject res, double state, double[] values)
	{
		ArrayList measures = new ArrayList();
		measures.add(Double.valueOf(state));
		for (int i = 0; i < values.length; i++)
			measures.add(Double.valueOf(values[i]));
		// getString throws for a resource without a name, which ends computeMeasures for the rest
		// of the list.
		addNewMeasure(res.getString("name"), measures);
	}

	/** A row of state, CPU, memory and disk for the resource, and its metrics as detail under suffix. */
	public void addStatusRow(JSONObject res, String ok, String suffix)
	{
		addRow(res, state(res, ok), new double[] { metric(res, "cpu"), metric(res, "memory"), metric(res, "disk") });
		putDD(res, suffix, list(res, "metrics"), METRIC_FIELDS);
	}

	/** The value of the resource's metric of this name; -1 where the API gives none. */
	public double metric(JSONObject res, String name)
	{
		JSONArray metrics = list(res, "metrics");
		// The first metric of the name wins. A value that is missing or not numeric also gives -1.
		for (int i = 0; i < metrics.length(); i++)
			if (name.equals(metrics.getJSONObject(i).optString("name")))
				return metrics.getJSONObject(i).optDouble("value", -1);
		return -1;
	}

	/** The resource's list of this name (its processes, backups, ...); empty when it has none. */
	public JSONArray list(JSONObject res, String name)
	{
		JSONArray a = res.optJSONArray(name);
		return a != null ? a : new JSONArray();
	}

	/** The elements of the list whose state is not the ok one (the stopped, the failed). */
	public JSONArray other(JSONArray list, String ok)
	{
		JSONArray out = new JSONArray();
		for (int i = 0; i < list.length(); i++)
			if (state(list.getJSONObject(i), ok) == 0)
				out.put(list.getJSONObject(i));
		return out;
	}

	/** The last element of the list (the latest upload, backup); an empty object when there is none. */
	public JSONObject last(JSONArray list)
	{
		return list.length() > 0 ? list.getJSONObject(list.length() - 1) : new JSONObject();
	}

	/** Keeps one detail row (these fields) for each element of the list under "<resource name><suffix>". */
	public void putDD(JSONObject res, String suffix, JSONArray list, String[] fields)
	{
		ArrayList rows = new ArrayList();
		for (int i = 0; i < list.length(); i++)
		{
			ArrayList row = new ArrayList();
			for (int j = 0; j < fields.length; j++)
				row.add(list.getJSONObject(i).optString(fields[j]));
			rows.add(row);
		}
		// The same name and suffix twice keeps only the later list.
		hshListDD.put(res.getString("name") + suffix, rows);
	}
}
