/*
 * Answers each /sdk request from the data files and two maps, cookie to session key and session
 * key to user and login time, which Login fills and Logout and TerminateSession empty. Every
 * operation but RetrieveServiceContent and Login needs a cookie with an open session. The
 * inventory is fixed to one folder and one datacenter over the listed hosts, VMs and datastores.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Stand-in for the vSphere web service (SOAP at /sdk) of an ESX host or a vCenter, on 127.0.0.1.
 * It answers the operations the vSphere Java client sends: RetrieveServiceContent, Login (a user
 * and password from the data; a wrong one is refused with InvalidLogin), Logout, CurrentTime,
 * RetrieveProperties (the properties each request names, of the objects it names, or of every
 * object of the type when it traverses the inventory), QueryOptions and BrowseDiagnosticLog. The
 * first answer to a client without a cookie sets one; Login opens a session (key, user, login
 * time; administrator@vsphere.local listed as VSPHERE.LOCAL\administrator) on it and Logout
 * ends it; TerminateSession ends the sessions it names and the
 * SessionManager's sessionList lists those open. Every answer is built from the request and the data files of
 * DATADIR (stubs/data/vsphere), read afresh at each request: about, users, hosts, vms,
 * datastores, host-options, vc-options, firewall, services, network, licenses, alarms and the
 * logs (KEY.log); each file says its columns in its first line.
 * Start: java VSphereStandIn PORT [DATADIR [KEYSTORE PASSWORD]]; with a keystore it speaks HTTPS.
 */
public class VSphereStandIn
{
	static final String ENV = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope"
			+ " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
			+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>";
	static final String END = "</soapenv:Body></soapenv:Envelope>";

	final File dir;
	/** session key -> {user name, login time}; Login adds, Logout removes */
	final Map sessions = new ConcurrentHashMap();
	/** cookie -> session key, once the cookie's client has logged in */
	final Map cookies = new ConcurrentHashMap();

	VSphereStandIn(File dir)
	{
		this.dir = dir;
	}

	public static void main(String[] args) throws Exception
	{
		File dir = new File(args.length > 1 ? args[1] : "stubs/data/vsphere");
		start(Integer.parseInt(args[0]), dir, args.length > 3 ? new File(args[2]) : null, args.length > 3 ? args[3] : null);
	}

	public static HttpServer start(int port, File dir, File keystore, String password) throws Exception
	{
		// answers at once, without waiting for the client to acknowledge the headers (read when the JVM's first server starts)
		System.setProperty("sun.net.httpserver.nodelay", "true");
		HttpServer server;
		// Without a keystore it speaks plain HTTP, where an ESX host or vCenter serves /sdk over
		// HTTPS.
		if (keystore == null)
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		else
		{
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			ks.load(new FileInputStream(keystore), password.toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, password.toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server = https;
		}
		final VSphereStandIn standIn = new VSphereStandIn(dir);
		server.createContext("/sdk", ex -> standIn.handle(ex));
		server.start();
		return server;
	}

	void handle(HttpExchange ex)
	{
		try
		{
			String req = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Matcher c = Pattern.compile("vmware_soap_session=\"?([^\";]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
			String cookie = c.find() ? c.group(1) : null;
			if (cookie == null)
			{
				cookie = UUID.randomUUID().toString();
				ex.getResponseHeaders().add("Set-Cookie", "vmware_soap_session=\"" + cookie + "\"; Path=/; HttpOnly");
			}
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Element body = first(f.newDocumentBuilder().parse(new InputSource(new StringReader(req))).getDocumentElement(), "Body");
			Element op = first(body, null);
			String name = op.getLocalName();
			String out;
			try
			{
				out = answer(name, op, cookie);
			}
			catch (Fault e)
			{
				reply(ex, 500, "<soapenv:Fault><faultcode>ServerFaultCode</faultcode><faultstring>" + esc(e.getMessage())
						+ "</faultstring><detail><" + e.type + "Fault xmlns=\"urn:vim25\" xsi:type=\"" + e.type + "\"/></detail></soapenv:Fault>");
				return;
			}
			reply(ex, 200, "<" + name + "Response xmlns=\"urn:vim25\">" + out + "</" + name + "Response>");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			try
			{
				reply(ex, 500, "<soapenv:Fault><faultcode>ServerFaultCode</faultcode><faultstring>" + esc(String.valueOf(e)) + "</faultstring></soapenv:Fault>");
			}
			catch (Exception e2)
			{
			}
		}
	}

	/** One operation: the content of its response element. */
	String answer(String name, Element op, String cookie) throws Exception
	{
		if (name.equals("RetrieveServiceContent"))
			return serviceContent();
		if (name.equals("Login"))
		{
			String user = text(op, "userName");
			if (!rows("users").stream().anyMatch(r -> r[0].equals(user) && r[1].equals(text(op, "password"))))
				throw new Fault("InvalidLogin", "Cannot complete login due to an incorrect user name or password.");
			String key = UUID.randomUUID().toString();
			String[] at = user.split("@", 2);
			sessions.put(key, new String[] { at.length > 1 ? at[1].toUpperCase() + "\\" + at[0] : user, now(new Date()) });
			cookies.put(cookie, key);
			return xml("returnval", userSession(key), false);
		}
		String session = (String) cookies.get(cookie);
		if (session == null || !sessions.containsKey(session))
			throw new Fault("NotAuthenticated", "The session is not authenticated.");
		switch (name)
		{
		case "Logout":
			sessions.remove(session);
			cookies.remove(cookie);
			return "";
		case "TerminateSession":
			for (Element k : children(op, "sessionId"))
				sessions.remove(k.getTextContent());
			return "";
		case "CurrentTime":
			return "<returnval>" + now(new Date()) + "</returnval>";
		case "RetrieveProperties":
			return retrieveProperties(op, session);
		case "QueryOptions":
			StringBuilder sb = new StringBuilder();
			String prefix = text(op, "name");
			for (String[] r : rows(optionsFile(text(op, "_this"))))
				if (prefix == null || r[0].equals(prefix) || prefix.endsWith(".") && r[0].startsWith(prefix))
					sb.append(xml("returnval", option(r), false));
			if (sb.length() == 0)
				throw new Fault("InvalidName", "A specified parameter was not correct: " + prefix);
			return sb.toString();
		case "BrowseDiagnosticLog":
			return xml("returnval", browseLog(op), false);
		default:
			throw new Fault("NotImplemented", "The operation " + name + " is not implemented by this stand-in.");
		}
	}

	String serviceContent() throws Exception
	{
		Map a = map("about");
		N about = obj("about", "AboutInfo");
		for (String k : new String[] { "name", "fullName", "vendor", "version", "build", "osType", "productLineId", "apiType", "apiVersion", "instanceUuid" })
			if (a.containsKey(k))
				about.kids.add(leaf(k, "xsd:string", (String) a.get(k)));
		N sc = obj("returnval", "ServiceContent", mor("rootFolder", "Folder", "group-d1"),
				mor("propertyCollector", "PropertyCollector", "propertyCollector"), about, mor("setting", "OptionManager", "VpxSettings"),
				mor("sessionManager", "SessionManager", "SessionManager"), mor("licenseManager", "LicenseManager", "LicenseManager"),
				mor("diagnosticManager", "DiagnosticManager", "DiagMgr"));
		return xml("returnval", sc, false);
	}

	N userSession(String key)
	{
		String[] s = (String[]) sessions.get(key);
		// lastActiveTime stays the login time and fullName repeats the user name, where a real
		// session updates its last active time with each call.
		return obj("returnval", "UserSession", leaf("key", "xsd:string", key), leaf("userName", "xsd:string", s[0]),
				leaf("fullName", "xsd:string", s[0]), leaf("loginTime", "xsd:dateTime", s[1]), leaf("lastActiveTime", "xsd:dateTime", s[1]),
				leaf("locale", "xsd:string", "en"), leaf("messageLocale", "xsd:string", "en"));
	}

	/** Each object set's object, or with a traversal every inventory object, by the property specs of its type. */
	String retrieveProperties(Element op, String session) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		for (Element spec : children(op, "specSet"))
			for (Element os : children(spec, "objectSet"))
			{
				Element o = first(os, "obj");
				List targets = new ArrayList();
				if (!"true".equals(text(os, "skip")))
					targets.add(new String[] { o.getAttribute("type"), o.getTextContent() });
				// Any selectSet adds the whole inventory, whatever its TraversalSpecs name, where
				// the property collector follows only the paths they describe.
				if (!children(os, "selectSet").isEmpty())
					targets.addAll(inventory());
				for (Object t : targets)
				{
					String[] m = (String[]) t;
					// The all flag of a propSet is not read: only the paths listed in pathSet are
					// answered, where all set to true asks for every property.
					for (Element ps : children(spec, "propSet"))
					{
						if (!text(ps, "type").equals(m[0]))
							continue;
						sb.append("<returnval><obj type=\"").append(m[0]).append("\">").append(m[1]).append("</obj>");
						for (Element p : children(ps, "pathSet"))
						{
							N v = property(m[0], m[1], p.getTextContent(), session);
							// A path with no answer here is left out silently, where the property
							// collector faults with InvalidProperty on a path the type does not
							// have.
							if (v != null)
								sb.append("<propSet><name>").append(p.getTextContent()).append("</name>").append(xml("val", v, true)).append("</propSet>");
						}
						sb.append("</returnval>");
					}
				}
			}
		return sb.toString();
	}

	/** The inventory's managed entities: {type, id}. */
	List inventory() throws Exception
	{
		List l = new ArrayList();
		l.add(new String[] { "Folder", "group-d1" });
		l.add(new String[] { "Datacenter", "datacenter-2" });
		for (String[] r : rows("hosts"))
			l.add(new String[] { "HostSystem", r[0] });
		for (String[] r : rows("vms"))
			l.add(new String[] { "VirtualMachine", r[0] });
		for (String[] r : rows("datastores"))
			l.add(new String[] { "Datastore", r[0] });
		return l;
	}

	/** A property path of an object; a path into a property walks its parts. null where unset. */
	N property(String type, String id, String path, String session) throws Exception
	{
		String[] parts = path.split("\\.");
		N n = root(type, id, parts[0], session);
		for (int i = 1; n != null && i < parts.length; i++)
			n = n.kid(parts[i]);
		return n;
	}

	N root(String type, String id, String name, String session) throws Exception
	{
		String[] r;
		switch (type + "." + name)
		{
		case "Folder.name":
			return leaf(name, "xsd:string", "Datacenters");
		case "Datacenter.name":
			// Datacenter answers only its name; hostFolder, vmFolder and its other properties are
			// left out.
			return leaf(name, "xsd:string", "Datacenter");
		case "Folder.childEntity":
			return mors(name, "Datacenter", Arrays.asList(new String[][] { { "datacenter-2" } }));
		case "Folder.triggeredAlarmState":
			N states = array(name, "AlarmState");
			List alarms = rows("alarms");
			for (int i = 0; i < alarms.size(); i++)
			{
				String[] a = (String[]) alarms.get(i);
				states.kids.add(obj("AlarmState", "AlarmState", leaf("key", "xsd:string", "alarm-" + (i + 1) + "." + a[0]),
						mor("entity", a[1], a[0]), mor("alarm", "Alarm", "alarm-" + (i + 1)), leaf("overallStatus", "ManagedEntityStatus", a[3]),
						leaf("time", "xsd:dateTime", a[4]), leaf("acknowledged", "xsd:boolean", a[5]), leaf("acknowledgedByUser", "xsd:string", a[6])));
			}
			return states;
		case "Alarm.info":
			r = (String[]) rows("alarms").get(Integer.parseInt(id.substring(6)) - 1);
			return obj(name, "AlarmInfo", leaf("name", "xsd:string", r[2]), leaf("key", "xsd:string", id), leaf("enabled", "xsd:boolean", "true"),
					mor("alarm", "Alarm", id));
		case "HostSystem.name":
		case "VirtualMachine.name":
		case "Datastore.name":
			r = row(type, id);
			return r == null ? null : leaf(name, "xsd:string", r[1]);
		case "HostSystem.summary":
			return hostSummary(row(type, id));
		case "HostSystem.vm":
			return mors(name, "VirtualMachine", filter(rows("vms"), 2, id));
		case "HostSystem.datastore":
			// Every datastore in the file is listed for every host, where a host lists only those
			// it mounts.
			return mors(name, "Datastore", rows("datastores"));
		case "HostSystem.configManager":
			// The firewall, service and network systems of every host read the same files, so all
			// hosts show the same firewall, services and DNS.
			return obj(name, "HostConfigManager", mor("advancedOption", "OptionManager", id + "-advopt"),
					mor("firewallSystem", "HostFirewallSystem", id + "-firewall"), mor("serviceSystem", "HostServiceSystem", id + "-services"),
					mor("networkSystem", "HostNetworkSystem", id + "-network"));
		case "VirtualMachine.runtime":
			r = row(type, id);
			// connectionState is always connected here, whatever the VM's state.
			return obj(name, "VirtualMachineRuntimeInfo", mor("host", "HostSystem", r[2]), leaf("connectionState", "VirtualMachineConnectionState", "connected"),
					leaf("powerState", "VirtualMachinePowerState", r[3]));
		case "VirtualMachine.guest":
			r = row(type, id);
			N g = obj(name, "GuestInfo", leaf("guestFullName", "xsd:string", r[5]),
					leaf("guestState", "xsd:string", r[3].equals("poweredOn") ? "running" : "notRunning"));
			if (r[4].length() > 0)
				g.kids.add(leaf("ipAddress", "xsd:string", r[4]));
			return g;
		case "VirtualMachine.config":
			r = row(type, id);
			return obj(name, "VirtualMachineConfigInfo", leaf("name", "xsd:string", r[1]), leaf("template", "xsd:boolean", r[6]),
					leaf("guestFullName", "xsd:string", r[5]));
		case "OptionManager.setting":
			N opts = array(name, "OptionValue");
			for (String[] o : rows(optionsFile(id)))
				opts.kids.add(option(o));
			return opts;
		case "HostFirewallSystem.firewallInfo":
			return firewall();
		case "HostServiceSystem.serviceInfo":
			N services = array("service", "HostService");
			for (String[] s : rows("services"))
				services.kids.add(obj("service", "HostService", leaf("key", "xsd:string", s[0]), leaf("label", "xsd:string", s[1]),
						leaf("required", "xsd:boolean", "false"), leaf("uninstallable", "xsd:boolean", "false"), leaf("running", "xsd:boolean", s[2]),
						leaf("policy", "xsd:string", s[3])));
			return obj(name, "HostServiceInfo", services);
		case "HostNetworkSystem.dnsConfig":
			Map d = map("network");
			return obj(name, "HostDnsConfig", leaf("dhcp", "xsd:boolean", (String) d.get("dhcp")), leaf("virtualNicDevice", "xsd:string", (String) d.get("virtualNicDevice")),
					leaf("hostName", "xsd:string", (String) d.get("hostName")), leaf("domainName", "xsd:string", (String) d.get("domainName")),
					strings("address", (String) d.get("address")), strings("searchDomain", (String) d.get("searchDomain")));
		case "HostNetworkSystem.ipRouteConfig":
		case "HostNetworkSystem.consoleIpRouteConfig":
			Map g2 = map("network");
			String p = name.startsWith("console") ? "console" : "";
			if (!g2.containsKey(p + "defaultGateway"))
				return null;
			return obj(name, "HostIpRouteConfig", leaf("defaultGateway", "xsd:string", (String) g2.get(p + "defaultGateway")),
					leaf("gatewayDevice", "xsd:string", (String) g2.get(p + "gatewayDevice")));
		case "LicenseManager.licenses":
			return licenses();
		case "SessionManager.currentSession":
			return userSession(session);
		case "SessionManager.sessionList":
			N list = array(name, "UserSession");
			for (Object k : sessions.keySet())
				list.kids.add(userSession((String) k));
			return list;
		default:
			return null;
		}
	}

	N hostSummary(String[] h)
	{
		// moid|name|version|build|vendor|model|cpuModel|cpuMhz|numCpuPkgs|numCpuCores|numCpuThreads|memorySize|connectionState|inMaintenanceMode|vmotionEnabled
		N product = obj("product", "AboutInfo", leaf("name", "xsd:string", "VMware ESXi"), leaf("fullName", "xsd:string", "VMware ESXi " + h[2] + " build-" + h[3]),
				leaf("vendor", "xsd:string", "VMware, Inc."), leaf("version", "xsd:string", h[2]), leaf("build", "xsd:string", h[3]),
				leaf("apiType", "xsd:string", "HostAgent"));
		return obj("summary", "HostListSummary", mor("host", "HostSystem", h[0]),
				obj("hardware", "HostHardwareSummary", leaf("vendor", "xsd:string", h[4]), leaf("model", "xsd:string", h[5]), leaf("cpuModel", "xsd:string", h[6]),
						leaf("cpuMhz", "xsd:int", h[7]), leaf("numCpuPkgs", "xsd:short", h[8]), leaf("numCpuCores", "xsd:short", h[9]),
						leaf("numCpuThreads", "xsd:short", h[10]), leaf("memorySize", "xsd:long", h[11])),
				obj("runtime", "HostRuntimeInfo", leaf("connectionState", "HostSystemConnectionState", h[12]), leaf("inMaintenanceMode", "xsd:boolean", h[13])),
				obj("config", "HostConfigSummary", leaf("name", "xsd:string", h[1]), leaf("port", "xsd:int", "443"), product,
						leaf("vmotionEnabled", "xsd:boolean", h[14])));
	}

	/** firewall lines: ruleset|label|enabled|service|port|direction|protocol, one per rule */
	N firewall() throws Exception
	{
		N sets = array("ruleset", "HostFirewallRuleset");
		N set = null;
		for (String[] r : rows("firewall"))
		{
			if (set == null || !set.kid("key").text.equals(r[0]))
			{
				set = obj("ruleset", "HostFirewallRuleset", leaf("key", "xsd:string", r[0]), leaf("label", "xsd:string", r[1]),
						leaf("required", "xsd:boolean", "false"));
				sets.kids.add(set);
				if (r[3].length() > 0)
					set.kids.add(leaf("service", "xsd:string", r[3]));
				set.kids.add(leaf("enabled", "xsd:boolean", r[2]));
				set.kids.add(array("rule", "HostFirewallRule"));
			}
			set.kid("rule").kids.add(obj("rule", "HostFirewallRule", leaf("port", "xsd:int", r[4]), leaf("direction", "HostFirewallRuleDirection", r[5]),
					leaf("protocol", "xsd:string", r[6])));
		}
		return obj("firewallInfo", "HostFirewallInfo", obj("defaultPolicy", "HostFirewallDefaultPolicy",
				leaf("incomingBlocked", "xsd:boolean", "true"), leaf("outgoingBlocked", "xsd:boolean", "true")), sets);
	}

	/** licenses lines: licenseKey|editionKey|name|product|total|used|costUnit|expirationDate|features|label */
	N licenses() throws Exception
	{
		N l = array("licenses", "LicenseManagerLicenseInfo");
		for (String[] r : rows("licenses"))
		{
			N props = array("properties", "KeyAnyValue");
			props.kids.add(obj("properties", "KeyAnyValue", leaf("key", "xsd:string", "ProductName"), typed(leaf("value", "xsd:string", r[3]))));
			if (r[7].length() > 0)
				props.kids.add(obj("properties", "KeyAnyValue", leaf("key", "xsd:string", "expirationDate"), typed(leaf("value", "xsd:dateTime", r[7]))));
			for (String feature : r[8].split(","))
				if (feature.trim().length() > 0)
					props.kids.add(obj("properties", "KeyAnyValue", leaf("key", "xsd:string", "feature"), typed(obj("value", "KeyValue",
							leaf("key", "xsd:string", feature.trim().toLowerCase().replace(' ', '_')), leaf("value", "xsd:string", feature.trim())))));
			N info = obj("licenses", "LicenseManagerLicenseInfo", leaf("licenseKey", "xsd:string", r[0]), leaf("editionKey", "xsd:string", r[1]),
					leaf("name", "xsd:string", r[2]), leaf("total", "xsd:int", r[4]), leaf("used", "xsd:int", r[5]), leaf("costUnit", "xsd:string", r[6]), props);
			if (r[9].length() > 0)
				info.kids.add(obj("labels", "KeyValue", leaf("key", "xsd:string", "label"), leaf("value", "xsd:string", r[9])));
			l.kids.add(info);
		}
		return l;
	}

	/** The lines of log KEY.log from start (default 1) on, as many as lines asks (default all). */
	N browseLog(Element op) throws Exception
	{
		File log = new File(dir, text(op, "key") + ".log");
		if (!log.isFile())
			throw new Fault("InvalidArgument", "A specified parameter was not correct: key");
		List all = Files.readAllLines(log.toPath());
		long start = text(op, "start") == null ? 1 : Long.parseLong(text(op, "start"));
		long end = text(op, "lines") == null ? all.size() : Math.min(all.size(), start + Long.parseLong(text(op, "lines")) - 1);
		N lines = array("lineText", "xsd:string");
		for (long i = start; i <= end; i++)
			lines.kids.add(leaf("lineText", "xsd:string", (String) all.get((int) i - 1)));
		return obj("returnval", "DiagnosticManagerLogHeader", leaf("lineStart", "xsd:int", String.valueOf(start)),
				leaf("lineEnd", "xsd:int", String.valueOf(all.size())), lines);
	}

	String optionsFile(String optionManager)
	{
		// Every OptionManager but VpxSettings reads host-options, so all hosts share one set of
		// advanced options, where each host has its own.
		return optionManager.equals("VpxSettings") ? "vc-options" : "host-options";
	}

	N option(String[] r)
	{
		String t = r[1].matches("true|false") ? "xsd:boolean" : r[1].matches("-?\\d{1,9}") ? "xsd:int" : "xsd:string";
		return obj("OptionValue", "OptionValue", leaf("key", "xsd:string", r[0]), typed(leaf("value", t, r[1])));
	}

	// ---- data ----

	/** The lines of a data file split at '|', without the column line and comments. */
	List<String[]> rows(String file) throws Exception
	{
		List<String[]> l = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(dir, file).toPath()))
			if (line.trim().length() > 0 && !line.startsWith("#"))
				l.add(line.split("\\|", -1));
		return l;
	}

	Map map(String file) throws Exception
	{
		Map m = new java.util.LinkedHashMap();
		for (String[] r : rows(file))
			m.put(r[0], r[1]);
		return m;
	}

	String[] row(String type, String id) throws Exception
	{
		List<String[]> l = filter(rows(type.equals("HostSystem") ? "hosts" : type.equals("VirtualMachine") ? "vms" : "datastores"), 0, id);
		return l.isEmpty() ? null : l.get(0);
	}

	static List<String[]> filter(List<String[]> rows, int col, String value)
	{
		List<String[]> l = new ArrayList<String[]>();
		for (String[] r : rows)
			if (r[col].equals(value))
				l.add(r);
		return l;
	}

	static String now(Date d)
	{
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}

	// ---- XML ----

	/** A node of an answer: a value (text), an object (kids), an array (kids) or a reference (morType). */
	static class N
	{
		String name, type, text, morType;
		List<N> kids;
		boolean isArray, showType;

		N kid(String k)
		{
			for (int i = 0; kids != null && i < kids.size(); i++)
				if (kids.get(i).name.equals(k))
					return kids.get(i);
			return null;
		}
	}

	static N leaf(String name, String type, String text)
	{
		N n = new N();
		n.name = name;
		n.type = type;
		n.text = text == null ? "" : text;
		return n;
	}

	static N obj(String name, String type, N... kids)
	{
		N n = leaf(name, type, null);
		n.kids = new ArrayList<N>(Arrays.asList(kids));
		return n;
	}

	static N array(String name, String itemType)
	{
		N n = obj(name, "ArrayOf" + (itemType.startsWith("xsd:") ? "String" : itemType));
		n.isArray = true;
		return n;
	}

	static N mor(String name, String type, String id)
	{
		N n = leaf(name, "ManagedObjectReference", id);
		n.morType = type;
		return n;
	}

	static N mors(String name, String type, List<String[]> rows)
	{
		N n = array(name, "ManagedObjectReference");
		for (String[] r : rows)
			n.kids.add(mor("ManagedObjectReference", type, r[0]));
		return n;
	}

	static N strings(String name, String commaList)
	{
		N n = array(name, "xsd:string");
		for (String s : (commaList == null ? "" : commaList).split(","))
			if (s.trim().length() > 0)
				n.kids.add(leaf("string", "xsd:string", s.trim()));
		return n;
	}

	/** A field of type anyType: its element names its type. */
	static N typed(N n)
	{
		n.showType = true;
		return n;
	}

	/** The node as element tag; a top value (val) names its type, and its array items theirs. */
	static String xml(String tag, N n, boolean top)
	{
		StringBuilder sb = new StringBuilder();
		if (n.isArray && !top)
		{
			for (N k : n.kids)
				sb.append(xml(tag, k, false));
			return sb.toString();
		}
		sb.append('<').append(tag);
		if (n.morType != null)
			sb.append(" type=\"").append(n.morType).append('"');
		if (top || n.showType)
			sb.append(" xsi:type=\"").append(n.type).append('"');
		sb.append('>');
		if (n.kids == null)
			sb.append(esc(n.text));
		else
			for (N k : n.kids)
				sb.append(n.isArray ? xml(k.type.replace("xsd:", ""), typed(k), false) : xml(k.name, k, false));
		return sb.append("</").append(tag).append('>').toString();
	}

	static String esc(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static Element first(Element parent, String localName)
	{
		List<Element> l = children(parent, localName);
		return l.isEmpty() ? null : l.get(0);
	}

	static List<Element> children(Element parent, String localName)
	{
		List<Element> l = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName())))
				l.add((Element) n);
		return l;
	}

	static String text(Element parent, String localName)
	{
		Element e = first(parent, localName);
		return e == null ? null : e.getTextContent();
	}

	static void reply(HttpExchange ex, int code, String body) throws Exception
	{
		byte[] b = (ENV + body + END).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(code, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	/** A vSphere fault: its type (InvalidLogin, NotAuthenticated...) and message. */
	static class Fault extends Exception
	{
		String type;

		Fault(String type, String msg)
		{
			super(msg);
			this.type = type;
		}
	}
}
