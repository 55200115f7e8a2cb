import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the REST services of an OpenStack cloud (identity, compute, telemetry), on
 * 127.0.0.1, one port, answering from a data folder (stubs/data/openstack) read at each request:
 *   POST /v3/auth/tokens      identity, password auth scoped to a project: a user of users.json with
 *                             that password and project gets 201, a new token in X-Subject-Token
 *                             and a catalog (compute at /v2.1, metering at /); else 401
 *   GET /v2.1/servers/detail  compute: the servers of servers.json, those of ?host= alone
 *   GET /v2/samples           telemetry: the samples of samples.json matching q.field=q.value, newest first
 * The last two need a token it issued (X-Auth-Token), else 401.
 * Start: java OpenStackStandIn PORT [DATADIR]
 */
public class OpenStackStandIn
{
	public static HttpServer start(int port, final File dataDir) throws Exception
	{
		final Set tokens = new HashSet();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 10);
		server.createContext("/", ex -> {
			try
			{
				String path = ex.getRequestURI().getPath();
				Hashtable query = query(ex.getRequestURI().getRawQuery());
				if (path.equals("/v3/auth/tokens") && ex.getRequestMethod().equals("POST"))
				{
					JSONObject auth = new JSONObject(new String(ex.getRequestBody().readAllBytes(), "UTF-8")).getJSONObject("auth");
					// Any domain given for the user or the project is ignored, whereas Keystone
					// requires a domain when a user or project is named rather than given by id.
					JSONObject user = auth.getJSONObject("identity").getJSONObject("password").getJSONObject("user");
					String project = auth.getJSONObject("scope").getJSONObject("project").getString("name");
					JSONArray users = read(dataDir, "users.json").getJSONArray("users");
					for (int i = 0; i < users.length(); i++)
					{
						JSONObject u = users.getJSONObject(i);
						if (u.getString("name").equals(user.getString("name")) && u.getString("password").equals(user.getString("password"))
								&& u.getJSONArray("projects").toList().contains(project))
						{
							String token = UUID.randomUUID().toString().replace("-", "");
							tokens.add(token);
							String base = "http://127.0.0.1:" + ex.getLocalAddress().getPort();
							JSONArray catalog = new JSONArray().put(service("compute", base + "/v2.1")).put(service("metering", base));
							ex.getResponseHeaders().add("X-Subject-Token", token);
							// The token body lacks the expires_at and issued_at that Keystone v3
							// always returns, and tokens here never expire.
							reply(ex, 201, new JSONObject().put("token", new JSONObject().put("methods", new JSONArray().put("password"))
									.put("project", new JSONObject().put("name", project)).put("catalog", catalog)).toString());
							return;
						}
					}
					reply(ex, 401, "{\"error\": {\"code\": 401, \"title\": \"Unauthorized\", \"message\": \"The request you have made requires authentication.\"}}");
				}
				else if (!tokens.contains(ex.getRequestHeaders().getFirst("X-Auth-Token")))
					reply(ex, 401, "{\"error\": {\"code\": 401, \"title\": \"Unauthorized\"}}");
				else if (path.equals("/v2.1/servers/detail"))
				{
					JSONArray all = read(dataDir, "servers.json").getJSONArray("servers"), out = new JSONArray();
					for (int i = 0; i < all.length(); i++)
						if (!query.containsKey("host") || query.get("host").equals(all.getJSONObject(i).optString("OS-EXT-SRV-ATTR:host")))
							out.put(all.getJSONObject(i));
					reply(ex, 200, new JSONObject().put("servers", out).toString());
				}
				else if (path.equals("/v2/samples"))
				{
					JSONArray all = new JSONArray(new String(Files.readAllBytes(new File(dataDir, "samples.json").toPath()), "UTF-8"));
					ArrayList out = new ArrayList();
					for (int i = 0; i < all.length(); i++)
						if (!query.containsKey("q.field") || String.valueOf(query.get("q.value")).equals(all.getJSONObject(i).optString((String) query.get("q.field"))))
							out.add(all.getJSONObject(i));
					out.sort((a, b) -> ((JSONObject) b).getString("timestamp").compareTo(((JSONObject) a).getString("timestamp")));
					reply(ex, 200, new JSONArray(out).toString());
				}
				else
					reply(ex, 404, "{\"error\": {\"code\": 404, \"title\": \"Not Found\"}}");
			}
			catch (Exception e)
			{
				reply(ex, 400, new JSONObject().put("error", new JSONObject().put("code", 400).put("message", e.toString())).toString());
			}
		});
		server.start();
		return server;
	}

	private static JSONObject service(String type, String url)
	{
		JSONObject endpoint = new JSONObject().put("interface", "public").put("region", "RegionOne").put("url", url);
		return new JSONObject().put("type", type).put("endpoints", new JSONArray().put(endpoint));
	}

	private static JSONObject read(File dataDir, String name) throws Exception
	{
		return new JSONObject(new String(Files.readAllBytes(new File(dataDir, name).toPath()), "UTF-8"));
	}

	private static Hashtable query(String raw) throws Exception
	{
		Hashtable q = new Hashtable();
		for (String pair : (raw == null ? "" : raw).split("&"))
			if (pair.indexOf('=') > 0)
				q.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), "UTF-8"), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
		return q;
	}

	private static void reply(HttpExchange ex, int code, String body) throws java.io.IOException
	{
		byte[] b = body.getBytes("UTF-8");
		ex.getResponseHeaders().add("Content-Type", "application/json");
		ex.sendResponseHeaders(code, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	public static void main(String[] args) throws Exception
	{
		start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/data/openstack"));
		System.out.println("OpenStack stand-in on 127.0.0.1:" + args[0]);
	}
}
