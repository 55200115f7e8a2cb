/*
 * Walks an SNMP subtree and keeps the results in lhs and rhs, which stay parallel: entry i of each
 * belongs to the same varbind. Every call first resets both, opens its own UDP session, and closes
 * it in finally. When the walk finds nothing, a single GET on the OID itself is tried.
 */
import java.util.ArrayList;
import java.util.List;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeUtils;

/**
 * Base of the tests that read an SNMP device (SNMP4J). Parameters: -host, -snmpPort (161),
 * -snmpVersion (v1, v2c), -snmpCommunity (public); -timeout in seconds for each request
 * (default 2, one retry).
 */
public class EgSnmpGenericTest extends GenericTest
{
	public String snmpPortNo;
	public String snmpVersion;
	public String community;
	/** After runSnmpCmdForOid: per varbind, its index under the OID ("1045", "1045.1047") and its value as text. */
	public String[] lhs = new String[0];
	/**
	 * Same length and order as lhs.
	 */
	public String[] rhs = new String[0];

	public EgSnmpGenericTest(String[] args)
	{
		super(args);
		snmpPortNo = getValueForParam("snmpPort");
		snmpVersion = getValueForParam("snmpVersion");
		community = getValueForParam("snmpCommunity");
	}

	/**
	 * Walks the subtree under the OID on targetHost; where the OID has no subtree, gets the OID
	 * itself (its index is then ""). False when the device does not answer or has nothing there.
	 */
	public boolean runSnmpCmdForOid(String oid)
	{
		// Cleared first, so any failure leaves both empty rather than holding the previous call's
		// results.
		lhs = new String[0];
		rhs = new String[0];
		Snmp snmp = null;
		try
		{
			// A leading dot is dropped, so ".1.3.6" and "1.3.6" name the same root.
			OID root = new OID(oid.startsWith(".") ? oid.substring(1) : oid);
			CommunityTarget target = new CommunityTarget(
				GenericAddress.parse("udp:" + targetHost + "/" + (snmpPortNo == null ? "161" : snmpPortNo.trim())),
				new OctetString(community == null ? "public" : community));
			// Any version text containing '2' selects v2c; everything else, null included, selects
			// v1.
			target.setVersion(snmpVersion != null && snmpVersion.indexOf('2') >= 0 ? SnmpConstants.version2c : SnmpConstants.version1);
			// timeout is already in ms (seconds times 1000), so "-timeout 5" waits 5000 ms.
			target.setTimeout(getParam("timeout") != null ? timeout : 2000);
			target.setRetries(1);
			snmp = new Snmp(new DefaultUdpTransportMapping());
			snmp.listen();
			List names = new ArrayList();
			List values = new ArrayList();
			// An error event anywhere in the walk fails the whole call.
			List events = new TreeUtils(snmp, new DefaultPDUFactory()).getSubtree(target, root);
			for (int i = 0; events != null && i < events.size(); i++)
			{
				TreeEvent ev = (TreeEvent) events.get(i);
				if (ev.isError())
					return false;
				VariableBinding[] vbs = ev.getVariableBindings();
				for (int j = 0; vbs != null && j < vbs.length; j++)
				{
					names.add(vbs[j].getOid().subOID(root.size()).toDottedString());
					values.add(vbs[j].getVariable().toString());
				}
			}
			if (names.isEmpty())
			{
				PDU pdu = new PDU();
				pdu.add(new VariableBinding(root));
				ResponseEvent re = snmp.get(pdu, target);
				PDU resp = re.getResponse();
				// A missing response, an error status or an exception value such as noSuchObject
				// counts as nothing there.
				if (resp == null || resp.getErrorStatus() != 0 || resp.size() == 0 || resp.get(0).isException())
					return false;
				names.add("");
				values.add(resp.get(0).getVariable().toString());
			}
			lhs = (String[]) names.toArray(new String[0]);
			rhs = (String[]) values.toArray(new String[0]);
			return true;
		}
		catch (Exception e)
		{
			logToErrorFile("Error", entity, "SNMP request for " + oid + " to " + targetHost + " failed: " + e);
			return false;
		}
		finally
		{
			try
			{
				if (snmp != null)
					snmp.close();
			}
			catch (Exception e)
			{
			}
		}
	}
}
