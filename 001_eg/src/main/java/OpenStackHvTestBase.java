/*
 * Logs in to the cloud's identity service, reads the compute and metering endpoints from the
 * returned catalog, then fills vmsHash with one row per server on the hypervisor named
 * reportingName. Each row starts blank and takes the name, status, vCPUs and the newest sample of
 * each meter in METERS. Every request goes through open, which sets the timeouts, JSON Accept and,
 * after login, the token, and through read, which rejects any non-2xx status. Any failure removes
 * the hypervisor's entry, so readers never see partial or stale rows.
 */
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the tests of one hypervisor (reportingName) of an OpenStack cloud. It logs in to the
 * identity service at -host, port -port (password auth: -username, -password, -project), lists the
 * servers on the hypervisor from the compute service and their latest figures from the telemetry
 * (metering) service, both found in the login's service catalog.
 */
public class OpenStackHvTestBase extends GenericTest
{
	/**
	 * reportingName -> (server id -> row of 37 strings): 1 the name, 11 the status, 12 the vCPUs,
	 * 14-35 the telemetry figures of METERS; a figure not served stays blank.
	 */
	public Hashtable vmsHash = new Hashtable();

	/** The meter whose latest sample fills row index 14 + i (null: none). */
	private static final String[] METERS = { "cpu", "memory.usage", "memory", "disk.usage", "memory.resident", null,
			"network.incoming.bytes", "network.outgoing.bytes", null, "network.incoming.packets", "network.outgoing.packets",
			"disk.read.bytes", "disk.write.bytes", null, "disk.capacity", null, null, null, null, null, null, "disk.allocation" };

	public OpenStackHvTestBase(String[] args)
	{
		super(args);
	}

	/** Fills vmsHash for reportingName; on a failure the entry is removed and the failure logged. */
	public void collectMetrics()
	{
		try
		{
			// A null token: the login request itself carries no token.
			HttpURLConnection con = open("http://" + targetHost + ":" + portNo + "/v3/auth/tokens", null);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json");
			// The user and the project are both looked up in the domain named "Default".
			JSONObject domain = new JSONObject().put("name", "Default");
			JSONObject user = new JSONObject().put("name", getValueForParam("username")).put("password", getValueForParam("password"))
					.put("domain", domain);
			JSONObject auth = new JSONObject().put("identity", new JSONObject().put("methods", new JSONArray().put("password"))
					.put("password", new JSONObject().put("user", user)))
					.put("scope", new JSONObject().put("project", new JSONObject().put("name", getValueForParam("project")).put("domain", domain)));
			con.getOutputStream().write(new JSONObject().put("auth", auth).toString().getBytes("UTF-8"));
			// The body is read first, which completes the request; the token then comes from the
			// X-Subject-Token header, not from the body.
			JSONArray catalog = new JSONObject(read(con)).getJSONObject("token").getJSONArray("catalog");
			String token = con.getHeaderField("X-Subject-Token");

			// all_tenants=1 with host filters the servers to this hypervisor across all projects;
			// the name is URL-encoded so spaces or symbols survive.
			con = open(endpoint(catalog, "compute") + "/servers/detail?all_tenants=1&host=" + URLEncoder.encode(reportingName, "UTF-8"), token);
			con.setRequestProperty("X-OpenStack-Nova-API-Version", "2.47"); // the flavor, with its vcpus, inside each server
			JSONArray servers = new JSONObject(read(con)).getJSONArray("servers");
			String metering = endpoint(catalog, "metering");
			Hashtable vms = new Hashtable();
			for (int i = 0; i < servers.length(); i++)
			{
				JSONObject server = servers.getJSONObject(i);
				// Every slot starts as "" so that fields never set read as blank, not null.
				String[] row = new String[37];
				Arrays.fill(row, "");
				row[1] = server.getString("name");
				row[11] = server.optString("status");
				// A flavor without vcpus gives the text "null", since opt returns null and
				// String.valueOf prints it.
				row[12] = String.valueOf(server.getJSONObject("flavor").opt("vcpus"));
				// newest first: the first sample of each meter is its latest
				JSONArray samples = new JSONArray(read(open(metering + "/v2/samples?q.field=resource_id&q.op=eq&q.value="
						+ URLEncoder.encode(server.getString("id"), "UTF-8"), token)));
				for (int s = 0; s < samples.length(); s++)
				{
					// Meter names are never null, so the null slots in METERS never match; unknown
					// meters give -1 and are skipped.
					int at = Arrays.asList(METERS).indexOf(samples.getJSONObject(s).getString("meter"));
					// Only the first sample of a meter fills its slot, and later, older samples
					// leave it alone.
					if (at >= 0 && row[14 + at].length() == 0)
						row[14 + at] = samples.getJSONObject(s).getBigDecimal("volume").toPlainString();
				}
				vms.put(server.getString("id"), new ArrayList(Arrays.asList(row)));
			}
			// The entry is replaced only after every server is read, so a failure midway never
			// leaves a partial table.
			vmsHash.put(reportingName, vms);
		}
		catch (Exception e)
		{
			vmsHash.remove(reportingName);
			logToErrorFile("ERROR", entity, "OpenStack services at " + targetHost + ":" + portNo + " not read: " + e);
		}
	}

	/** Rounds half away from zero to text with the given decimal places: round(0.505, 2) is "0.51". */
	public String round(double value, int places)
	{
		return EgConfigUtil.round(value, places);
	}

	private HttpURLConnection open(String url, String token) throws Exception
	{
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(timeout);
		con.setReadTimeout(timeout);
		con.setRequestProperty("Accept", "application/json");
		if (token != null)
			con.setRequestProperty("X-Auth-Token", token);
		return con;
	}

	private static String read(HttpURLConnection con) throws Exception
	{
		int code = con.getResponseCode();
		// Integer division keeps only the status class: 200 and 204 pass, while 301 or 404 throw
		// with the path and status.
		if (code / 100 != 2)
			throw new Exception(con.getURL().getPath() + ": HTTP " + code + " " + con.getResponseMessage());
		return new String(con.getInputStream().readAllBytes(), "UTF-8");
	}

	/** The public URL of a service type in the catalog. */
	private static String endpoint(JSONArray catalog, String type) throws Exception
	{
		// Takes the first entry of the type that has a public endpoint; an entry with none is
		// passed over for a later entry of the same type.
		for (int i = 0; i < catalog.length(); i++)
		{
			if (!catalog.getJSONObject(i).getString("type").equals(type))
				continue;
			JSONArray endpoints = catalog.getJSONObject(i).getJSONArray("endpoints");
			for (int e = 0; e < endpoints.length(); e++)
				if (endpoints.getJSONObject(e).getString("interface").equals("public"))
					return endpoints.getJSONObject(e).getString("url");
		}
		throw new Exception("no " + type + " service in the catalog");
	}
}
