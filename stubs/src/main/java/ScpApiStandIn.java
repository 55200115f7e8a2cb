import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the cloud platform's monitoring REST API, over HTTPS on 127.0.0.1 (its key is made
 * at start with keytool). Each account is a data file DATADIR/ACCOUNT.txt: "user NAME PASSWORD"
 * lines, and one object a line, "KIND NAME field=value ...", where "in=NAME" puts the object in
 * the list KINDs of the latest earlier top-level object NAME (objects of two kinds may share a
 * name); a metric gets its state from value, warn and crit.
 * POST /oauth2/token?account=ACCOUNT (HTTP Basic user:password) gives a bearer token, 401 on a
 * wrong user or password. GET /monitoring/v1/accounts/ACCOUNT/COLLECTION[?field=value...]
 * (COLLECTION apps, databases, vms, volumes or snapshots) gives {"account":..,COLLECTION:[..]}, the
 * top-level objects of that kind whose fields match the query; 401 without a token, 403 with one
 * of another account.
 * Start: java ScpApiStandIn PORT [DATADIR] (DATADIR default stubs/data/scp)
 */
public class ScpApiStandIn
{
	static final List COLLECTIONS = List.of("apps", "databases", "vms", "volumes", "snapshots");

	public static HttpsServer start(int port, final File dataDir) throws Exception
	{
		File ks = File.createTempFile("scp", ".p12");
		ks.delete();
		ks.deleteOnExit();
		// The key pair is a fresh self-signed certificate for CN=localhost, valid two days, so a
		// client must trust it explicitly, unlike the real service's certificate.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "scp", "-keyalg", "RSA",
				"-dname", "CN=localhost", "-validity", "2", "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", "changeit")
				.redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		if (p.waitFor() != 0)
			throw new Exception("keytool failed");
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(ks))
		{
			store.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "changeit".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 10);
		server.setHttpsConfigurator(new HttpsConfigurator(ctx));
		final Map tokens = new ConcurrentHashMap(); // token -> account
		server.createContext("/", ex -> {
			try
			{
				Map query = query(ex.getRequestURI().getRawQuery());
				String path = ex.getRequestURI().getPath();
				String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
				// grant_type, which RFC 6749 requires on every token request, is neither read nor
				// checked here.
				if (path.equals("/oauth2/token") && ex.getRequestMethod().equals("POST"))
				{
					String account = String.valueOf(query.get("account"));
					File f = new File(dataDir, account + ".txt");
					String user = auth.startsWith("Basic ") ? new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8) : "";
					if (account.contains("/") || !f.isFile() || !Files.readAllLines(f.toPath()).contains("user " + user.replaceFirst(":", " ")))
					{
						reply(ex, 401, new JSONObject().put("error", "invalid_client").put("error_description", "Bad credentials"));
						return;
					}
					String token = UUID.randomUUID().toString();
					tokens.put(token, account);
					// Tokens stay valid until the server stops, although expires_in tells the
					// client, as RFC 6749 defines it, that this one lasts 3600 seconds.
					reply(ex, 200, new JSONObject().put("access_token", token).put("token_type", "bearer").put("expires_in", 3600));
					return;
				}
				String[] seg = path.split("/");
				if (seg.length != 6 || !path.startsWith("/monitoring/v1/accounts/") || !COLLECTIONS.contains(seg[5]))
				{
					reply(ex, 404, new JSONObject().put("message", "No resource at " + path));
					return;
				}
				Object account = auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
				if (account == null || !account.equals(seg[4]))
				{
					reply(ex, account == null ? 401 : 403, new JSONObject().put("message", "Not authorized for account " + seg[4]));
					return;
				}
				JSONArray found = new JSONArray();
				for (JSONObject o : objects(new File(dataDir, seg[4] + ".txt")))
				{
					boolean match = plural(o.getString("kind")).equals(seg[5]);
					for (Object k : query.keySet())
						match &= String.valueOf(o.opt((String) k)).equals(query.get(k));
					if (match)
						found.put(o);
				}
				reply(ex, 200, new JSONObject().put("account", seg[4]).put(seg[5], found));
			}
			catch (Exception e)
			{
				reply(ex, 500, new JSONObject().put("message", String.valueOf(e)));
			}
		});
		server.start();
		return server;
	}

	/** The top-level objects of an account's data file, each with its nested lists, in file order. */
	static List<JSONObject> objects(File f) throws Exception
	{
		Map top = new LinkedHashMap(), named = new LinkedHashMap(); // "KIND NAME" -> object; NAME -> the latest one
		for (String line : Files.readAllLines(f.toPath()))
		{
			String[] w = line.trim().split("\\s+");
			if (w.length < 2 || w[0].startsWith("#") || w[0].equals("user"))
				continue;
			JSONObject o = new JSONObject().put("name", w[1]);
			String in = null;
			for (int i = 2; i < w.length; i++)
			{
				String[] kv = w[i].split("=", 2);
				if (kv[0].equals("in"))
					in = kv[1];
				else
					o.put(kv[0], JSONObject.stringToValue(kv[1]));
			}
			if (w[0].equals("metric"))
			{
				double v = o.getDouble("value");
				o.put("state", v >= o.getDouble("crit") ? "CRITICAL" : v >= o.getDouble("warn") ? "WARNING" : "OK");
			}
			if (in != null)
				((JSONObject) named.get(in)).append(plural(w[0]), o);
			else
			{
				top.put(w[0] + " " + w[1], o.put("kind", w[0]));
				named.put(w[1], o);
			}
		}
		return new ArrayList(top.values());
	}

	static String plural(String kind)
	{
		return kind + (kind.endsWith("s") ? "es" : "s");
	}

	static Map query(String q) throws Exception
	{
		Map m = new LinkedHashMap();
		for (String kv : q == null ? new String[0] : q.split("&"))
		{
			String[] p = kv.split("=", 2);
			m.put(URLDecoder.decode(p[0], "UTF-8"), p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
		}
		return m;
	}

	static void reply(HttpExchange ex, int status, JSONObject body)
	{
		try
		{
			byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json");
			ex.sendResponseHeaders(status, b.length);
			ex.getResponseBody().write(b);
		}
		catch (Exception e)
		{
		}
		ex.close();
	}

	public static void main(String[] args) throws Exception
	{
		start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/data/scp"));
		System.out.println("Monitoring API stand-in on https://127.0.0.1:" + args[0]);
	}
}
