/*
 * isDataCollected reads the first host of the inventory and hands each part of it to a reader that
 * replaces one table. The getters return those tables, so they are null until a cycle's read
 * reaches them. readServices must run before readFirewall, since a ruleset's Daemon is looked up
 * in the serviceByKey table readServices builds. getVmConfigParam and getHostAdvSettings both
 * serve the options table, the first with the group prefix stripped from each key.
 */
import java.util.ArrayList;
import java.util.Hashtable;

import com.vmware.vim25.HostDnsConfig;
import com.vmware.vim25.HostFirewallRule;
import com.vmware.vim25.HostFirewallRuleset;
import com.vmware.vim25.HostHardwareSummary;
import com.vmware.vim25.HostIpRouteConfig;
import com.vmware.vim25.HostListSummary;
import com.vmware.vim25.HostService;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.HostNetworkSystem;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.VirtualMachine;

/**
 * Base of the ESX host configuration tests. Once per cycle isDataCollected logs in to the host's
 * web service (VSphereConnection) and reads the host's advanced options, firewall rulesets,
 * services, DNS and routes and summary; the getters give them in the tables the tests read.
 */
public class VmEsxConfigBase extends GenericTest
{
	/** option group (the key up to its first dot) -> (option key -> value) */
	Hashtable options;
	/**
	 * ruleset label -> the table readFirewall builds.
	 */
	Hashtable firewall;
	/**
	 * service label -> Running or Stopped.
	 */
	Hashtable services;
	/** service key -> Running or Stopped */
	Hashtable serviceByKey;
	/**
	 * host name -> the DNS and route lines of readDns.
	 */
	Hashtable dns;
	/**
	 * host name -> the summary lines of readEsx.
	 */
	Hashtable esx;

	public VmEsxConfigBase(String[] args)
	{
		super(args);
	}

	public boolean isDataCollected()
	{
		return VSphereConnection.read(this, "the configuration", si -> {
			HostSystem host = VSphereConnection.firstHost(si);
			readOptions(host.getOptionManager().getSetting());
			// Must run before readFirewall, which reads serviceByKey.
			readServices(host.getHostServiceSystem().getServiceInfo().getService());
			readFirewall(host.getHostFirewallSystem().getFirewallInfo().getRuleset());
			readDns(host.getName(), host.getHostNetworkSystem());
			readEsx(host);
		});
	}

	void readOptions(OptionValue[] settings)
	{
		options = new Hashtable();
		for (int i = 0; settings != null && i < settings.length; i++)
		{
			String key = settings[i].getKey();
			// "Disk.MaxLUN" falls in group "Disk". A key without a dot, or starting with one, is
			// its own group.
			String group = key.indexOf('.') > 0 ? key.substring(0, key.indexOf('.')) : key;
			if (!options.containsKey(group))
				options.put(group, new Hashtable());
			((Hashtable) options.get(group)).put(key, String.valueOf(settings[i].getValue()));
		}
	}

	/** service label -> Running or Stopped; the ruleset's Daemon is the state of the service it names */
	void readServices(HostService[] list)
	{
		services = new Hashtable();
		for (int i = 0; list != null && i < list.length; i++)
			services.put(list[i].getLabel(), list[i].isRunning() ? "Running" : "Stopped");
		serviceByKey = new Hashtable();
		for (int i = 0; list != null && i < list.length; i++)
			serviceByKey.put(list[i].getKey(), services.get(list[i].getLabel()));
	}

	/** ruleset label -> IsEnabled, the inbound and outbound ports, the protocols and Daemon */
	void readFirewall(HostFirewallRuleset[] sets)
	{
		firewall = new Hashtable();
		for (int i = 0; sets != null && i < sets.length; i++)
		{
			ArrayList in = new ArrayList(), out = new ArrayList(), protocols = new ArrayList();
			HostFirewallRule[] rules = sets[i].getRule();
			for (int r = 0; rules != null && r < rules.length; r++)
			{
				// A single port gives "80", and a rule with an end port gives "8000-8100".
				String port = rules[r].getPort() + (rules[r].getEndPort() != null ? "-" + rules[r].getEndPort() : "");
				// Any direction other than outbound, including none, counts as inbound.
				ArrayList ports = "outbound".equals(String.valueOf(rules[r].getDirection())) ? out : in;
				// Ports and protocols are each kept once, in first-seen order.
				if (!ports.contains(port))
					ports.add(port);
				if (!protocols.contains(rules[r].getProtocol()))
					protocols.add(rules[r].getProtocol());
			}
			Hashtable set = new Hashtable();
			set.put("IsEnabled", String.valueOf(sets[i].isEnabled()));
			set.put("Incoming", in);
			set.put("Outgoing", out);
			set.put("Protocol", protocols);
			String daemon = sets[i].getService() != null ? (String) serviceByKey.get(sets[i].getService()) : null;
			// "-" where the ruleset names no service, or one not found among the host's services.
			set.put("Daemon", daemon != null ? daemon : "-");
			firewall.put(sets[i].getLabel(), set);
		}
	}

	/** host name -> "name: value" lines */
	void readDns(String hostName, HostNetworkSystem network) throws Exception
	{
		HostDnsConfig d = network.getDnsConfig();
		ArrayList lines = new ArrayList();
		lines.add("dhcp: " + d.isDhcp());
		// value turns a null string into "", so a missing setting gives an empty line value.
		lines.add("domainName: " + value(d.getDomainName()));
		lines.add("hostName: " + value(d.getHostName()));
		String search = "";
		for (int i = 0; d.getSearchDomain() != null && i < d.getSearchDomain().length; i++)
			search += d.getSearchDomain()[i] + ",";
		lines.add("searchDomain: " + search);
		lines.add("virtualNicDevice: " + value(d.getVirtualNicDevice()));
		String[] address = d.getAddress() != null ? d.getAddress() : new String[0];
		// The first DNS address is the preferred one and the second the alternate. A missing one
		// leaves the value empty.
		lines.add("preferedIp: " + (address.length > 0 ? address[0] : ""));
		lines.add("AlternateIp: " + (address.length > 1 ? address[1] : ""));
		HostIpRouteConfig route = network.getIpRouteConfig();
		if (route != null)
		{
			lines.add("Default Gateways: " + value(route.getDefaultGateway()));
			lines.add("gateway device: " + value(route.getGatewayDevice()));
		}
		// The console route lines are added only where the host reports a console route config.
		route = network.getConsoleIpRouteConfig();
		if (route != null)
		{
			lines.add("default gateways(sc): " + value(route.getDefaultGateway()));
			lines.add("gateways device(sc): " + value(route.getGatewayDevice()));
		}
		dns = new Hashtable();
		// One host per table, replaced each cycle.
		dns.put(hostName, lines);
	}

	/** host name -> "name: value" lines of its summary, guests and datastores */
	void readEsx(HostSystem host) throws Exception
	{
		HostListSummary s = host.getSummary();
		HostHardwareSummary hw = s.getHardware();
		int vms = 0, templates = 0;
		VirtualMachine[] list = host.getVms();
		for (int i = 0; list != null && i < list.length; i++)
			if (list[i].getConfig() != null && list[i].getConfig().isTemplate())
				templates++;
			else
				vms++;
		String stores = "";
		Datastore[] ds = host.getDatastores();
		for (int i = 0; ds != null && i < ds.length; i++)
			stores += (i > 0 ? "," : "") + ds[i].getName();
		ArrayList lines = new ArrayList();
		lines.add("EsxName: " + s.getConfig().getName());
		lines.add("EsxVersion: " + s.getConfig().getProduct().getFullName());
		lines.add("No.of Processors: " + hw.getNumCpuPkgs());
		// CPU speed in MHz divided by 1000 before EgConfigUtil.round with 1, so 2394 MHz gives
		// 2.394 before rounding.
		lines.add("Processor speed: " + EgConfigUtil.round(hw.getCpuMhz() / 1000.0, 1));
		lines.add("logical processor: " + hw.getNumCpuThreads());
		lines.add("memory size: " + hw.getMemorySize());
		lines.add("No.of.Registeredvms: " + vms);
		lines.add("No.of.Templates: " + templates);
		lines.add("HostSystemConnectionState: " + s.getRuntime().getConnectionState());
		lines.add("MaintenanceMode: " + s.getRuntime().isInMaintenanceMode());
		lines.add("vmotionEnabled: " + s.getConfig().isVmotionEnabled());
		lines.add("Vendor: " + value(hw.getVendor()));
		lines.add("cpu model: " + value(hw.getCpuModel()));
		lines.add("DataStore: " + stores);
		esx = new Hashtable();
		// Keyed by the summary's config name.
		esx.put(s.getConfig().getName(), lines);
	}

	static String value(String s)
	{
		return s == null ? "" : s;
	}

	/** option group -> (option name within the group -> value) */
	public Hashtable getVmConfigParam()
	{
		Hashtable all = new Hashtable();
		// A fresh table on each call, so callers can change it without touching options; the value
		// strings themselves are shared.
		for (java.util.Enumeration g = options.keys(); g.hasMoreElements();)
		{
			String group = (String) g.nextElement();
			Hashtable params = new Hashtable();
			Hashtable values = (Hashtable) options.get(group);
			for (java.util.Enumeration k = values.keys(); k.hasMoreElements();)
			{
				String key = (String) k.nextElement();
				// Keeps the text after the first dot, so "Disk.MaxLUN" gives "MaxLUN". A key
				// without a dot stays whole, since indexOf gives -1 and the substring starts at 0.
				params.put(key.substring(key.indexOf('.') + 1), values.get(key));
			}
			all.put(group, params);
		}
		return all;
	}

	/** The advanced options of a group (Cpu, Disk, FileSystem...), option key -> value. */
	public Hashtable getHostAdvSettings(String group)
	{
		Hashtable values = (Hashtable) options.get(group);
		// An unknown group gives an empty table rather than null.
		return values != null ? values : new Hashtable();
	}

	public Hashtable getHostDns()
	{
		return dns;
	}

	public Hashtable getHostEsx()
	{
		return esx;
	}

	public Hashtable getHostFirewall()
	{
		return firewall;
	}

	public Hashtable getHostServices()
	{
		return services;
	}
}
