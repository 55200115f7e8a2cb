/*
 * Any request other than login or logout that carries an open session is answered as a query,
 * where the partner API has many more operations. Sessions here end only at logout, never by
 * timeout.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the hosted CRM's SOAP partner API, on 127.0.0.1: answers login (a session id and
 * the server URL; a wrong user or password is refused with a login fault), query (the contacts,
 * as many as the query's LIMIT) and logout (ends the session). Users and contacts come from a data
 * file (stubs/data/soapapi.txt): lines "user EMAIL PASSWORD" and "contact FIRSTNAME LASTNAME".
 * Start: java SoapApiStandIn PORT [DATAFILE]; the login address is http://127.0.0.1:PORT/services/Soap/u/58.0
 */
public class SoapApiStandIn
{
	private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope"
			+ " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns=\"urn:partner.soap.sforce.com\""
			+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:sf=\"urn:sobject.partner.soap.sforce.com\""
			+ " xmlns:fns=\"urn:fault.partner.soap.sforce.com\"><soapenv:Body>";
	private static final String TAIL = "</soapenv:Body></soapenv:Envelope>";

	public static HttpServer start(int port, final File data) throws Exception
	{
		final Set sessions = new HashSet();
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/services/Soap/u/", ex -> {
			try
			{
				java.io.InputStream in = ex.getRequestBody();
				if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")))
					in = new java.util.zip.GZIPInputStream(in);
				String req = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				List lines = Files.readAllLines(data.toPath());
				if (Pattern.compile("<(\\w+:)?login[\\s>]").matcher(req).find())
				{
					if (!lines.contains("user " + field(req, "username") + " " + field(req, "password")))
					{
						fault(ex, "INVALID_LOGIN", "Invalid username, password, security token; or user locked out.");
						return;
					}
					String id = UUID.randomUUID().toString();
					sessions.add(id);
					String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/services/Soap/u/58.0/00D000000000001";
					reply(ex, 200, "<loginResponse><result><metadataServerUrl>" + url + "</metadataServerUrl>"
							+ "<passwordExpired>false</passwordExpired><sandbox>false</sandbox><serverUrl>" + url
							+ "</serverUrl><sessionId>" + id + "</sessionId><userId>005000000000001AAA</userId>"
							+ "</result></loginResponse>");
					return;
				}
				if (!sessions.contains(field(req, "sessionId")))
				{
					fault(ex, "INVALID_SESSION_ID", "Invalid Session ID found in SessionHeader");
					return;
				}
				if (Pattern.compile("<(\\w+:)?logout[\\s>/]").matcher(req).find())
				{
					sessions.remove(field(req, "sessionId"));
					reply(ex, 200, "<logoutResponse/>");
					return;
				}
				// Only the query's LIMIT is read: whatever object and fields the query names, the
				// answer is the data file's contacts with first and last name.
				Matcher limit = Pattern.compile("LIMIT\\s+(\\d+)", Pattern.CASE_INSENSITIVE).matcher(field(req, "queryString"));
				int max = limit.find() ? Integer.parseInt(limit.group(1)) : Integer.MAX_VALUE;
				StringBuilder recs = new StringBuilder();
				int n = 0;
				for (int i = 0; i < lines.size() && n < max; i++)
				{
					String[] w = ((String) lines.get(i)).trim().split("\\s+");
					if (w.length == 3 && w[0].equals("contact"))
					{
						recs.append("<records xsi:type=\"sf:sObject\"><sf:type>Contact</sf:type><sf:Id xsi:nil=\"true\"/><sf:FirstName>")
								.append(w[1]).append("</sf:FirstName><sf:LastName>").append(w[2]).append("</sf:LastName></records>");
						n++;
					}
				}
				// done is always true with no queryLocator, so every record comes in one answer,
				// where the real API hands large results over in batches.
				reply(ex, 200, "<queryResponse><result xsi:type=\"QueryResult\"><done>true</done><queryLocator xsi:nil=\"true\"/>"
						+ recs + "<size>" + n + "</size></result></queryResponse>");
			}
			catch (Exception e)
			{
				fault(ex, "UNKNOWN_EXCEPTION", String.valueOf(e));
			}
		});
		server.start();
		return server;
	}

	/** The text of the first element of this local name in the request, "" when absent. */
	private static String field(String xml, String name)
	{
		Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>([^<]*)</").matcher(xml);
		return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : "";
	}

	private static void fault(HttpExchange ex, String code, String msg)
	{
		String type = code.equals("INVALID_LOGIN") ? "LoginFault" : "UnexpectedErrorFault";
		reply(ex, 500, "<soapenv:Fault><faultcode>fns:" + code + "</faultcode><faultstring>" + code + ": " + msg
				+ "</faultstring><detail><fns:" + type + " xsi:type=\"fns:" + type + "\"><fns:exceptionCode>" + code
				+ "</fns:exceptionCode><fns:exceptionMessage>" + msg + "</fns:exceptionMessage></fns:" + type
				+ "></detail></soapenv:Fault>");
	}

	private static void reply(HttpExchange ex, int status, String body)
	{
		try
		{
			byte[] b = (HEAD + body + TAIL).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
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
		File data = new File(args.length > 1 ? args[1] : "stubs/data/soapapi.txt");
		start(Integer.parseInt(args[0]), data);
		System.out.println("SOAP API stand-in on 127.0.0.1:" + args[0]);
	}
}
