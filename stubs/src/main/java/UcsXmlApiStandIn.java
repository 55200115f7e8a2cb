/*
 * Sessions here never lapse, though outRefreshPeriod is sent as 600. Once its cookie is open, any
 * method besides aaaLogin, aaaLogout and configResolveClass, aaaRefresh among them, gets errorCode
 * 103.
 */
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the UCS manager's XML API, on 127.0.0.1 (HTTP, or HTTPS with a PKCS12 key store):
 * POST /nuova with one method element. aaaLogin of the given user and password opens a session
 * (outCookie), else errorCode 551; configResolveClass, with an open session's cookie (else 552),
 * answers the objects of its classId from a data file (stubs/data/ucs/objects.xml, read at each
 * request); aaaLogout closes the session.
 * Start: java UcsXmlApiStandIn PORT USER PASSWORD [DATAFILE [KEYSTORE STOREPASS]]
 */
public class UcsXmlApiStandIn
{
	public static HttpServer start(int port, String user, String password, File data, String keystore, String storepass) throws Exception
	{
		InetSocketAddress at = new InetSocketAddress("127.0.0.1", port);
		HttpServer server = keystore == null ? HttpServer.create(at, 10) : HttpsServer.create(at, 10);
		if (keystore != null)
		{
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			kmf.init(KeyStore.getInstance(new File(keystore), storepass.toCharArray()), storepass.toCharArray());
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), null, null);
			((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(tls));
		}
		Set cookies = Collections.synchronizedSet(new HashSet());
		server.createContext("/nuova", ex -> {
			String answer;
			try
			{
				Element in = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ex.getRequestBody()).getDocumentElement();
				String method = in.getTagName();
				String head = "<" + method + " cookie=\"" + in.getAttribute("cookie") + "\" response=\"yes\"";
				if (method.equals("aaaLogin") && user.equals(in.getAttribute("inName")) && password.equals(in.getAttribute("inPassword")))
				{
					String cookie = System.currentTimeMillis() / 1000 + "/" + UUID.randomUUID();
					cookies.add(cookie);
					answer = head + " outCookie=\"" + cookie + "\" outRefreshPeriod=\"600\" outPriv=\"read-only\" />";
				}
				else if (method.equals("aaaLogin"))
					answer = head + " errorCode=\"551\" invocationResult=\"unidentified-fail\" errorDescr=\"Authentication failed\" />";
				else if (!cookies.contains(in.getAttribute(method.equals("aaaLogout") ? "inCookie" : "cookie")))
					answer = head + " errorCode=\"552\" invocationResult=\"unidentified-fail\" errorDescr=\"Authorization required\" />";
				else if (method.equals("aaaLogout") && cookies.remove(in.getAttribute("inCookie")))
					answer = head + " outStatus=\"success\" />";
				else if (method.equals("configResolveClass"))
					answer = head + " classId=\"" + in.getAttribute("classId") + "\"><outConfigs>" + objects(data, in.getAttribute("classId"))
							+ "</outConfigs></" + method + ">";
				else
					answer = head + " errorCode=\"103\" invocationResult=\"unidentified-fail\" errorDescr=\"Unknown method\" />";
			}
			catch (Exception e)
			{
				answer = "<error errorCode=\"101\" errorDescr=\"" + e.getMessage() + "\" />";
			}
			byte[] b = answer.getBytes("UTF-8");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		return server;
	}

	/** The data file's objects of the class, as XML. */
	static String objects(File data, String classId) throws Exception
	{
		// inHierarchical is not read: each matching element is copied with whatever it holds in
		// the data file, where the manager returns children only when inHierarchical is true.
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data).getElementsByTagName(classId);
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter out = new StringWriter();
		for (int i = 0; i < nodes.getLength(); i++)
			t.transform(new DOMSource(nodes.item(i)), new StreamResult(out));
		return out.toString();
	}

	public static void main(String[] args) throws Exception
	{
		start(Integer.parseInt(args[0]), args[1], args[2], new File(args.length > 3 ? args[3] : "stubs/data/ucs/objects.xml"),
				args.length > 5 ? args[4] : null, args.length > 5 ? args[5] : null);
		System.out.println("UCS XML API stand-in on 127.0.0.1:" + args[0]);
	}
}
