/*
 * Reads every JMS queue of the server's messaging subsystem through JSON operations posted to the
 * management URL, then lists each queue's messages. Per queue it publishes messages added since
 * the last cycle and the current depth, and it records detail lines for messages not seen in the
 * previous cycle. Two pieces of state link the cycles: lastAdded holds each queue's counter, and
 * lastIds holds the message keys seen. call sends one operation, answers a single login challenge,
 * and throws unless the outcome is success.
 */
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;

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
	/**
	 * The same separator that EgTest_DD uses, so JBossEgJMSTest_DD can split the lines apart.
	 */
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

	public void computeMeasures(Hashtable params)
	{
		// Replaced each cycle, so the list holds only this cycle's new messages.
		mqJMSDDArrayList = new ArrayList();
		try
		{
			JSONObject queues = call(new JSONObject().put("operation", "read-children-resources").put("child-type", "jms-queue")
					.put("include-runtime", true).put("address", new JSONArray(QUEUES))).getJSONObject("result");
			HashSet ids = new HashSet();
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
			// Queues are visited in name order, so rows come out sorted.
			for (Iterator it = new TreeSet(queues.keySet()).iterator(); it.hasNext();)
			{
				String name = (String) it.next();
				JSONObject queue = queues.getJSONObject(name);
				long added = queue.getLong("messages-added");
				// put returns the previous counter, which is null for a queue seen for the first
				// time.
				Long before = (Long) lastAdded.put(name, Long.valueOf(added));
				JSONArray messages = call(new JSONObject().put("operation", "list-messages")
						.put("address", new JSONArray(QUEUES).put(new JSONObject().put("jms-queue", name)))).getJSONArray("result");
				for (int i = 0; i < messages.length(); i++)
				{
					JSONObject message = messages.getJSONObject(i);
					String id = message.getString("JMSMessageID");
					// A key counts once per cycle; before any complete cycle lastIds is null and
					// no detail lines are made, so backlog present at start-up is not reported.
					if (ids.add(name + " " + id) && lastIds != null && !lastIds.contains(name + " " + id))
						mqJMSDDArrayList.add(name + fieldSep + id + fieldSep + sdf.format(new Date(message.getLong("JMSTimestamp"))) + fieldSep
								+ message.get("JMSPriority"));
				}
				ArrayList measures = new ArrayList();
				// The first sight of a queue gives -5; otherwise the change in the counter, for
				// example 120 now and 100 before gives 20.
				measures.add(Double.valueOf(before == null ? -5 : added - before.longValue()));
				measures.add(Double.valueOf(queue.getLong("message-count")));
				addNewMeasure(name, measures);
			}
			// Replaced only when every queue is read; after a failure the next cycle compares
			// against the older set, while rows and counters already handled stay.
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
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		// A new authenticator for each connection, so its count starts fresh for every call.
		con.setAuthenticator(new Authenticator()
		{
			int asked = 0;

			/** Once: the JDK asks again after a refusal, and the login is not to be sent again. */
			protected PasswordAuthentication getPasswordAuthentication()
			{
				// The first challenge gets the login; any later one gets null, which makes the JDK
				// stop retrying.
				return asked++ > 0 ? null : new PasswordAuthentication(username, password.toCharArray());
			}
		});
		con.setConnectTimeout(timeout);
		con.setReadTimeout(timeout);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "application/json");
		con.setDoOutput(true);
		con.getOutputStream().write(operation.toString().getBytes("UTF-8"));
		// A 401 means the single login attempt was refused.
		if (con.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED)
			throw new Exception("login of " + username + " refused");
		// Responses of 400 and above carry their JSON on the error stream, which is read so
		// failure-description can be reported.
		InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
		JSONObject answer = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		if (!"success".equals(answer.optString("outcome")))
			throw new Exception(answer.optString("failure-description"));
		return answer;
	}
}
