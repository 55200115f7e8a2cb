/*
 * Drives CiscoQosStatBase, JNexDevDetailTest_cf and JNexRealServerTest against one
 * SnmpAgentStandIn that is started for the whole class and answers from a temporary data file with
 * one "OID TYPE value" line per entry. Each test first rewrites that file with device(), then runs
 * the code through EgTestRunner, its own main or computeMeasures, and captures stdout with
 * StdoutCapture. It then matches the MEASURE rows or the static tables the code fills. All tests
 * share the one agent and file, so each run sees only the content its own test wrote.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.Hashtable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** CiscoQosStatBase, JNexDevDetailTest_cf and JNexRealServerTest against the SNMP agent stand-in. */
public class SnmpDeviceTestsTest
{
	/**
	 * OID prefixes that the data lines extend with a column number and then the row index, or for
	 * QOS a table path and one or two indexes.
	 */
	static final String QOS = ".1.3.6.1.4.1.9.9.166.1.", RS = ".1.3.6.1.4.1.38370.1.3.1.";
	static File data;
	/**
	 * Shared by every test; args() and the QoS run read its port back from agent.port.
	 */
	static SnmpAgentStandIn agent;

	@BeforeAll
	static void start() throws Exception
	{
		// The file starts empty and serves as the device's data; every test overwrites it before
		// it polls.
		data = File.createTempFile("snmp_device", "");
		agent = new SnmpAgentStandIn(0, data, "public");
	}

	@AfterAll
	static void stop() throws Exception
	{
		// The agent is closed before its data file is removed.
		agent.close();
		data.delete();
	}

	static void device(String text) throws Exception
	{
		// writeString replaces the whole file, so nothing from an earlier test's device is left
		// behind.
		Files.writeString(data.toPath(), text);
	}

	/** Real-server rows: index, name, port, in-pkts, in-bytes, failovers, state (out-pkts, out-bytes, conns fixed). */
	static String servers(String[][] rows)
	{
		// Every device starts with the model line that JNexDevDetailTest_cf reports, so even an
		// empty row set yields a model.
		StringBuilder sb = new StringBuilder(".1.3.6.1.4.1.38370.1.1.5.0 STRING LB-4000\n");
		for (int i = 0; i < rows.length; i++)
		{
			// Columns 7, 8 and 9 are fixed at 70, 80 and 9, which is why every expected server row
			// carries 70.0|80.0|9.0.
			String[] r = rows[i], col = { "3 STRING " + r[1], "4 INTEGER " + r[2], "5 Counter32 " + r[3],
					"6 Counter32 " + r[4], "7 Counter32 70", "8 Counter32 80", "9 Gauge32 9", "10 Counter32 " + r[5],
					"11 STRING " + r[6] };
			for (int c = 0; c < col.length; c++)
			{
				// The limit of 2 splits off only the column number, so a value with spaces such as
				// "Not Connected" stays whole.
				String[] f = col[c].split(" ", 2);
				// For example, row index 3 with column "3 STRING web3" appends RS + "3.3 STRING
				// web3".
				sb.append(RS + f[0] + "." + r[0] + " " + f[1] + "\n");
			}
		}
		return sb.toString();
	}

	static String[] args(String... first)
	{
		String[] base = { "-host", "127.0.0.1", "-snmpPort", "" + agent.port, "-snmpVersion", "v2c", "-snmpCommunity",
				"public" };
		// copyOf keeps the leading arguments, so the test class name still comes first, and pads
		// with nulls that the next line fills with the connection options.
		String[] all = java.util.Arrays.copyOf(first, first.length + base.length);
		System.arraycopy(base, 0, all, first.length, base.length);
		return all;
	}

	@Test
	void qosTableJoinsInterfacesAndMapsOfTwoPolicies() throws Exception
	{
		device(".1.3.6.1.2.1.2.2.1.2.1 STRING Gi0/0\n.1.3.6.1.2.1.2.2.1.2.2 STRING Gi0/1\n"
				+ QOS + "1.1.1.4.1045 INTEGER 1\n" + QOS + "1.1.1.4.1061 INTEGER 2\n"
				+ QOS + "5.1.1.2.1045.1045 STRING WAN\n" + QOS + "5.1.1.2.1045.1047 STRING VOICE\n"
				+ QOS + "5.1.1.2.1045.1049 STRING match-ef\n" + QOS + "5.1.1.2.1061.1061 STRING LAN\n"
				+ QOS + "5.1.1.2.1061.1063 STRING\n"
				+ QOS + "5.1.1.3.1045.1045 INTEGER 1\n" + QOS + "5.1.1.3.1045.1047 INTEGER 2\n"
				+ QOS + "5.1.1.3.1045.1049 INTEGER 3\n" + QOS + "5.1.1.3.1061.1061 INTEGER 1\n"
				+ QOS + "5.1.1.3.1061.1063 INTEGER 2\n");
		StdoutCapture.of(() -> EgTestRunner.main(new String[] { "CiscoQosStatBase", "-host", "127.0.0.1", "-snmpPort",
				"" + agent.port, "-port", "NULL", "-snmpVersion", "v1", "-snmpCommunity", "public", "-rptName", "CisQos" }));
		// totalHash is static and keyed by the -rptName value. Policy 1045 points at interface 1
		// and 1061 at interface 2, so InterfaceName joins Gi0/0 and Gi0/1. ClassMap holds only the
		// rows whose type is 2 and PolicyMap those whose type is 1; the type-3 row is in neither.
		// The expected strings depend on Hashtable's iteration order for these keys.
		Hashtable t = (Hashtable) CiscoQosStatBase.totalHash.get("CisQos");
		assertEquals("{1061=Gi0/1, 1045=Gi0/0}", t.get("InterfaceName").toString());
		// a blank class-map name stays blank, not the previous row's
		assertEquals("{1061.1063=, 1045.1047=VOICE}", t.get("ClassMap").toString());
		assertEquals("{1061.1061=LAN, 1045.1045=WAN}", t.get("PolicyMap").toString());
	}

	@Test
	void deviceModelFromTheRunner() throws Exception
	{
		device(servers(new String[0][]));
		String out = StdoutCapture.of(() -> EgTestRunner.main(args("JNexDevDetailTest_cf")));
		// The descriptor is empty and the single value is the model string.
		assertTrue(out.contains("MEASURE|JNexDevDetailTest_cf||LB-4000\n"), out);
	}

	@Test
	void realServersFirstPollFromMain() throws Exception
	{
		// the third server has no state row: its state is unknown (8), the others still report
		device(servers(new String[][] { { "1", "web1", "80", "100", "1000", "0", "Connected" },
				{ "2", "web2", "8080", "100", "1000", "1", "Standby" }, { "3", "web3", "81", "1", "1", "0", "gone" } })
				.replace(RS + "11.3 STRING gone\n", ""));
		// First poll, so there is no earlier counter: the fields are state code, two rates at -5,
		// the fixed 70, 80 and 9, then the failover delta at -5.
		String out = StdoutCapture.of(() -> JNexRealServerTest.main(args()));
		assertTrue(out.contains("MEASURE|JNexRealServerTest|web1/80|3.0|-5.0|-5.0|70.0|80.0|9.0|-5.0\n"), out);
		assertTrue(out.contains("MEASURE|JNexRealServerTest|web2/8080|2.0|-5.0|-5.0|70.0|80.0|9.0|-5.0\n"), out);
		assertTrue(out.contains("MEASURE|JNexRealServerTest|web3/81|8.0|-5.0|-5.0|70.0|80.0|9.0|-5.0\n"), out);
	}

	@Test
	void realServerDeltasAndStates() throws Exception
	{
		device(servers(new String[][] { { "1", "a", "1", "1000", "20480", "1", "Online" },
				{ "2", "b", "1", "1000", "20480", "1", "online" }, { "3", "c", "1", "0", "0", "0", "Draining" } }));
		// One instance is kept across polls so that the previous counters carry into the next
		// computeMeasures.
		JNexRealServerTest test = new JNexRealServerTest(args());
		assertTrue(StdoutCapture.of(() -> test.computeMeasures(new Hashtable())).contains("|c/1|4.0|-5.0|"));
		device(servers(new String[][] { { "1", "a", "1", "11240", "122880", "3", "Not Connected" },
				{ "2", "b", "1", "10", "10", "1", "Offline" }, { "3", "c", "1", "0", "0", "0", "Not Licenced" },
				{ "4", "d", "1", "0", "0", "0", "Not monitored" }, { "5", "e", "1", "0", "0", "0", "Rebooting" } }));
		// This is the interval the deltas are divided by. For a, 102400 bytes over 10 s is 10240
		// per second, shown as 10.0; 10240 packets give 1.0; failovers 3 - 1 give 2.0. For b, the
		// counters dropped and the failovers are unchanged.
		test.timeSinceLastTest = 10;
		String out = StdoutCapture.of(() -> test.computeMeasures(new Hashtable()));
		// 102400 bytes and 10240 packets more in 10 s; the counters that went down give -5
		assertTrue(out.contains("|a/1|0.0|10.0|1.0|70.0|80.0|9.0|2.0\n"), out);
		assertTrue(out.contains("|b/1|1.0|-5.0|-5.0|70.0|80.0|9.0|0.0\n"), out);
		assertTrue(out.contains("|c/1|7.0|0.0|0.0|70.0|80.0|9.0|0.0\n"), out);
		// servers not seen in the previous poll get no row yet
		assertFalse(out.contains("|d/1|") || out.contains("|e/1|"), out);
		// A third poll on the same data gives d and e a previous row, so they now report their
		// states, 5 and 8.
		out = StdoutCapture.of(() -> test.computeMeasures(new Hashtable()));
		assertTrue(out.contains("|d/1|5.0|") && out.contains("|e/1|8.0|"), out);
	}

	@Test
	void noAgentNoRows() throws Exception
	{
		// The UDP port is bound and released at once, so the runner's requests to it get no
		// answer.
		int dead;
		try (DatagramSocket s = new DatagramSocket(0))
		{
			dead = s.getLocalPort();
		}
		String out = StdoutCapture.of(() -> EgTestRunner.main(new String[] { "JNexRealServerTest", "-host", "127.0.0.1",
				"-snmpPort", "" + dead, "-snmpVersion", "v2c", "-timeout", "0.1" }));
		assertFalse(out.contains("MEASURE"), out);
		// When no server row arrives, the run prints this message and no MEASURE lines.
		assertTrue(out.contains("No real server configured"), out);
	}
}
