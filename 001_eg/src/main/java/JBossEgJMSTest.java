import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The application server's JMS queues through its HTTP management interface
 * (http://host:port/management, JSON operations; digest or basic authentication, as the interface
 * asks): per queue, the messages added since the previous cycle (none yet on the first) and the
 * queue depth. mqJMSDDArrayList holds a line per message that has come into a queue's message
 * list since the previous cycle (queue, message id, timestamp, priority), which
 * JBossEgJMSTest_DD uploads.
 */
public class JBossEgJMSTest extends GenericTest
{
	static final String QUEUES = "[{\"subsystem\":\"messaging-activemq\"},{\"server\":\"default\"}]";
	ArrayList mqJMSDDArrayList = new ArrayList();
	String url, username, password;
	String fieldSep = new EgTesterInfo("agent").getDDSeparator1();
	/** Per queue, its messages-added counter at the previous cycle. */
	Hashtable lastAdded = new Hashtable();
	/** "queue id" of the messages listed at the previous cycle; null before the first. */
	HashSet lastIds = null;

	public JBossEgJMSTest(String[] args)
	{
		super(args);
		setMeasureCount(measureCount);
		url = "http://" + targetHost + ":" + portNo + "/management";
		username = getValueForParam("username");
		password = getValueForParam("password");
	}

	public void computeMeasures(Hashtable paramObj)
	{
		mqJMSDDArrayList = new ArrayList();
		try
		{
			JSONObject queues = call(new JSONObject().put("operation", "read-children-resources").put("child-type", "jms-queue")
					.put("include-runtime", true).put("address", new JSONArray(QUEUES))).getJSONObject("result");
			HashSet ids = new HashSet();
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
			for (Iterator it = new TreeSet(queues.keySet()).iterator(); it.hasNext();)
			{
				String name = (String) it.next();
				JSONObject queue = queues.getJSONObject(name);
				long added = queue.getLong("messages-added");
				Long before = (Long) lastAdded.put(name, Long.valueOf(added));
				JSONArray messages = call(new JSONObject().put("operation", "list-messages")
						.put("address", new JSONArray(QUEUES).put(new JSONObject().put("jms-queue", name)))).getJSONArray("result");
				for (int i = 0; i < messages.length(); i++)
				{
					JSONObject m = messages.getJSONObject(i);
					String id = m.getString("JMSMessageID");
					if (ids.add(name + " " + id) && lastIds != null && !lastIds.contains(name + " " + id))
						mqJMSDDArrayList.add(name + fieldSep + id + fieldSep + sdf.format(new Date(m.getLong("JMSTimestamp"))) + fieldSep
								+ m.get("JMSPriority"));
				}
				ArrayList measures = new ArrayList();
				measures.add(Double.valueOf(before == null ? -5 : added - before.longValue()));
				measures.add(Double.valueOf(queue.getLong("message-count")));
				addNewMeasure(name, measures);
			}
			lastIds = ids;
		}
		catch (Exception e)
		{
			errorMsg = "JMS queues of " + url + ": " + e.getMessage();
		}
	}

	/** Runs one management operation, authenticating when the interface asks to; its answer. */
	JSONObject call(JSONObject operation) throws Exception
	{
		HttpURLConnection con = post(operation, null);
		if (con.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED)
			con = post(operation, authorization(con.getHeaderField("WWW-Authenticate")));
		if (con.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED)
			throw new Exception("login of " + username + " refused");
		InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
		JSONObject answer = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		if (!"success".equals(answer.optString("outcome")))
			throw new Exception(answer.optString("failure-description"));
		return answer;
	}

	HttpURLConnection post(JSONObject operation, String authorization) throws Exception
	{
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(timeout);
		con.setReadTimeout(timeout);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "application/json");
		if (authorization != null)
			con.setRequestProperty("Authorization", authorization);
		con.setDoOutput(true);
		con.getOutputStream().write(operation.toString().getBytes("UTF-8"));
		return con;
	}

	/** The Authorization header answering the challenge: Basic, or Digest (qop auth) with its algorithm. */
	String authorization(String challenge) throws Exception
	{
		if (challenge == null || challenge.startsWith("Basic"))
			return "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes("UTF-8"));
		Hashtable f = new Hashtable();
		Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(challenge);
		while (m.find())
			f.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
		String algorithm = f.containsKey("algorithm") ? (String) f.get("algorithm") : "MD5";
		String cnonce = Long.toHexString(System.nanoTime());
		String uri = new URL(url).getPath();
		String ha1 = hash(algorithm, username + ":" + f.get("realm") + ":" + password);
		String response = hash(algorithm, ha1 + ":" + f.get("nonce") + ":00000001:" + cnonce + ":auth:" + hash(algorithm, "POST:" + uri));
		return "Digest username=\"" + username + "\", realm=\"" + f.get("realm") + "\", nonce=\"" + f.get("nonce") + "\", uri=\"" + uri
				+ "\", qop=auth, nc=00000001, cnonce=\"" + cnonce + "\", response=\"" + response + "\", algorithm=" + algorithm
				+ (f.containsKey("opaque") ? ", opaque=\"" + f.get("opaque") + "\"" : "");
	}

	static String hash(String algorithm, String text) throws Exception
	{
		StringBuffer hex = new StringBuffer();
		byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"));
		for (int i = 0; i < digest.length; i++)
			hex.append(String.format("%02x", digest[i] & 0xff));
		return hex.toString();
	}
}
