import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the application server's HTTP management interface, on 127.0.0.1: POST
 * /management with a JSON operation, after HTTP digest authentication (MD5, qop auth, realm
 * ManagementRealm) of the one user it is given. Its JMS queues (subsystem messaging-activemq,
 * server default) come from a data file (stubs/data/jboss/queues), read at each request: a line
 * "queue messageId timestamp(ms) priority [consumed]" per message ever sent, so a run sends one by
 * adding a line. read-children-resources of child-type jms-queue gives each queue's
 * messages-added (its lines) and message-count (those not consumed); list-messages on a
 * jms-queue gives its messages not consumed.
 * Start: java JmsManagementStandIn PORT USER PASSWORD [DATAFILE]
 */
public class JmsManagementStandIn
{
	static final String REALM = "ManagementRealm";

	public static HttpServer start(int port, String user, String password, File data) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 10);
		Set nonces = Collections.synchronizedSet(new HashSet());
		server.createContext("/management", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
			int code = 401;
			JSONObject answer = null;
			try
			{
				if (!authorized(ex.getRequestHeaders().getFirst("Authorization"), user, password, nonces))
				{
					String nonce = Long.toHexString(new SecureRandom().nextLong());
					nonces.add(nonce);
					ex.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"" + REALM + "\", nonce=\"" + nonce
							+ "\", algorithm=MD5, qop=\"auth\"");
				}
				else
				{
					answer = operation(new JSONObject(body), data);
					code = answer.has("result") ? 200 : 500;
				}
			}
			catch (Exception e)
			{
				answer = new JSONObject().put("outcome", "failed").put("failure-description", e.toString());
				code = 500;
			}
			byte[] b = answer == null ? new byte[0] : answer.toString().getBytes("UTF-8");
			ex.getResponseHeaders().add("Content-Type", "application/json");
			ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		return server;
	}

	static boolean authorized(String header, String user, String password, Set nonces) throws Exception
	{
		if (header == null || !header.startsWith("Digest "))
			return false;
		Map f = new HashMap();
		Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(header);
		while (m.find())
			f.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
		if (!user.equals(f.get("username")) || !nonces.contains(f.get("nonce")))
			return false;
		String ha1 = md5(user + ":" + REALM + ":" + password);
		String ha2 = md5("POST:" + f.get("uri"));
		return md5(ha1 + ":" + f.get("nonce") + ":" + f.get("nc") + ":" + f.get("cnonce") + ":" + f.get("qop") + ":" + ha2).equals(f.get("response"));
	}

	static String md5(String text) throws Exception
	{
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
	}

	/** Runs one operation on the queues of the data file: its answer, "result" on success. */
	static JSONObject operation(JSONObject op, File data) throws Exception
	{
		Map queues = new LinkedHashMap();
		for (String line : Files.readAllLines(data.toPath()))
		{
			String[] f = line.trim().split("\\s+");
			if (f.length < 4 || f[0].startsWith("#"))
				continue;
			if (!queues.containsKey(f[0]))
				queues.put(f[0], new ArrayList());
			((ArrayList) queues.get(f[0])).add(f);
		}
		JSONArray address = op.optJSONArray("address");
		boolean server = address != null && address.length() >= 2 && "messaging-activemq".equals(address.getJSONObject(0).optString("subsystem"))
				&& "default".equals(address.getJSONObject(1).optString("server"));
		String queue = server && address.length() == 3 ? address.getJSONObject(2).optString("jms-queue") : null;
		JSONObject answer = new JSONObject().put("outcome", "success");
		// Only messages-added and message-count are returned, and include-runtime is not looked
		// at. The real management interface returns runtime metrics such as these only when
		// include-runtime is true, and returns each queue's other attributes too.
		if (server && address.length() == 2 && op.optString("operation").equals("read-children-resources")
				&& op.optString("child-type").equals("jms-queue"))
		{
			JSONObject result = new JSONObject();
			for (Object name : queues.keySet())
			{
				ArrayList messages = (ArrayList) queues.get(name);
				result.put((String) name, new JSONObject().put("messages-added", messages.size()).put("message-count", unconsumed(messages).length()));
			}
			return answer.put("result", result);
		}
		if (queues.containsKey(queue) && op.optString("operation").equals("list-messages"))
			return answer.put("result", unconsumed((ArrayList) queues.get(queue)));
		return new JSONObject().put("outcome", "failed").put("failure-description", "No operation " + op.optString("operation") + " at " + address);
	}

	static JSONArray unconsumed(ArrayList messages)
	{
		JSONArray list = new JSONArray();
		for (int i = 0; i < messages.size(); i++)
		{
			String[] f = (String[]) messages.get(i);
			if (f.length < 5 || !f[4].equals("consumed"))
				list.put(new JSONObject().put("JMSMessageID", f[1]).put("JMSTimestamp", Long.parseLong(f[2])).put("JMSPriority", Integer.parseInt(f[3])));
		}
		return list;
	}

	public static void main(String[] args) throws Exception
	{
		start(Integer.parseInt(args[0]), args[1], args[2], new File(args.length > 3 ? args[3] : "stubs/data/jboss/queues"));
		System.out.println("Management interface stand-in on 127.0.0.1:" + args[0]);
	}
}
