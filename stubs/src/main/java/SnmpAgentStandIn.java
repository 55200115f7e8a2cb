/*
 * Answers GET, GETNEXT and GETBULK from a TreeMap rebuilt from the data file at each request, so
 * walks follow OID order through higherEntry. SET and every other request type get no reply here,
 * unlike a device's agent, which answers a SetRequest with a Response.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Stand-in for an SNMP device (a Cisco router's CBQoS tables, a load balancer's real-server
 * table): an SNMP v1/v2c agent on 127.0.0.1 answering GET, GETNEXT and GETBULK from a data
 * file (stubs/data/snmp_device), read at each request so a run may change it between polls.
 * File lines: OID TYPE VALUE, TYPE one of INTEGER STRING Counter32 Counter64 Gauge32; '#' comments.
 * Requests with another community are dropped, as a device does.
 * Start: java SnmpAgentStandIn PORT [DATAFILE [COMMUNITY]]   (PORT 0: a free one, printed)
 */
public class SnmpAgentStandIn implements CommandResponder
{
	private final File data;
	private final String community;
	public Snmp snmp;
	public int port;

	public SnmpAgentStandIn(int port, File data, String community) throws Exception
	{
		this.data = data;
		this.community = community;
		DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/" + port));
		snmp = new Snmp(transport);
		snmp.addCommandResponder(this);
		snmp.listen();
		this.port = transport.getListenAddress().getPort();
	}

	public void close() throws Exception
	{
		snmp.close();
	}

	TreeMap read() throws Exception
	{
		TreeMap mib = new TreeMap();
		List lines = Files.readAllLines(data.toPath());
		for (int i = 0; i < lines.size(); i++)
		{
			String[] f = ((String) lines.get(i)).trim().split("\\s+", 3);
			if (f.length < 2 || f[0].startsWith("#"))
				continue;
			String v = f.length > 2 ? f[2] : "";
			Variable var = f[1].equals("INTEGER") ? new Integer32(Integer.parseInt(v))
				: f[1].equals("Counter32") ? new Counter32(Long.parseLong(v))
				: f[1].equals("Counter64") ? new Counter64(Long.parseLong(v))
				: f[1].equals("Gauge32") ? (Variable) new Gauge32(Long.parseLong(v))
				: new OctetString(v);
			mib.put(new OID(f[0].startsWith(".") ? f[0].substring(1) : f[0]), var);
		}
		return mib;
	}

	public <A extends org.snmp4j.smi.Address> void processPdu(CommandResponderEvent<A> ev)
	{
		PDU req = ev.getPDU();
		if (req == null || !community.equals(new String(ev.getSecurityName())))
			return;
		int type = req.getType();
		if (type != PDU.GET && type != PDU.GETNEXT && type != PDU.GETBULK)
			return;
		ev.setProcessed(true);
		try
		{
			TreeMap mib = read();
			boolean v1 = req instanceof PDUv1;
			PDU resp = (PDU) req.clone();
			resp.clear();
			resp.setRequestID(req.getRequestID());
			resp.setType(PDU.RESPONSE);
			resp.setErrorStatus(0);
			resp.setErrorIndex(0);
			int n = req.size();
			int nonRep = type == PDU.GETBULK ? Math.min(Math.max(req.getNonRepeaters(), 0), n) : n;
			int reps = type == PDU.GETBULK ? Math.max(req.getMaxRepetitions(), 0) : 1;
			for (int i = 0; i < n; i++)
			{
				OID oid = req.get(i).getOid();
				for (int r = 0; r < (i < nonRep ? 1 : reps); r++)
				{
					Map.Entry e = type == PDU.GET ? (mib.containsKey(oid) ? Map.entry(oid, mib.get(oid)) : null)
						: mib.higherEntry(oid);
					while (v1 && e != null && e.getValue() instanceof Counter64) // SNMPv1 has no Counter64: skipped
						e = type == PDU.GET ? null : mib.higherEntry(e.getKey());
					if (e == null && v1)
					{
						resp = (PDU) req.clone();
						resp.setType(PDU.RESPONSE);
						resp.setErrorStatus(PDU.noSuchName);
						resp.setErrorIndex(i + 1);
						i = n;
						break;
					}
					if (e == null)
					{
						// A GET of an absent OID always gets noSuchObject here, whereas an agent
						// answers noSuchInstance when the object type exists but that instance
						// does not.
						resp.add(new VariableBinding(oid, type == PDU.GET ? Null.noSuchObject : Null.endOfMibView));
						break;
					}
					resp.add(new VariableBinding((OID) e.getKey(), (Variable) e.getValue()));
					oid = (OID) e.getKey();
				}
			}
			ev.getMessageDispatcher().returnResponsePdu(ev.getMessageProcessingModel(), ev.getSecurityModel(),
				ev.getSecurityName(), ev.getSecurityLevel(), resp, ev.getMaxSizeResponsePDU(),
				ev.getStateReference(), new StatusInformation());
		}
		catch (Exception e)
		{
			System.err.println("SnmpAgentStandIn: " + e);
		}
	}

	public static void main(String[] args) throws Exception
	{
		SnmpAgentStandIn agent = new SnmpAgentStandIn(Integer.parseInt(args[0]),
			new File(args.length > 1 ? args[1] : "stubs/data/snmp_device"), args.length > 2 ? args[2] : "public");
		System.out.println("SNMP agent stand-in on 127.0.0.1/" + agent.port);
		Thread.currentThread().join();
	}
}
