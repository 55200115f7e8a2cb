/*
 * Runs UtDevServiceTest, UtSessionTest, MultiHostNetTest and VMServerConnTest in four ways: by
 * main, through EgTestRunner, with a replaced EgUtilities, or in a child JVM given a temporary
 * directory through ChildJvm.run. Each test compares the printed lines exactly. Where the code
 * gives no fixed order, the lines are sorted before comparing.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** UtDevServiceTest, UtSessionTest(+_DD), MultiHostNetTest(+_DD) and VMServerConnTest, from their starts. */
public class SunRayAndConnectivityTest
{
	@TempDir
	Path dir;

	@Test
	void deviceServicesAreUpWhenEnabled() throws Exception
	{
		String[] out = StdoutCapture.of(() -> UtDevServiceTest.main(new String[0])).split("\n");
		// The services come out in no fixed order, so the lines are sorted first.
		Arrays.sort(out);
		assertArrayEquals(new String[] { "MEASURE|UtDevServiceTest|Internal USB Storage|100.0",
				"MEASURE|UtDevServiceTest|Serial Port|0.0", "MEASURE|UtDevServiceTest|Smart Card Reader|100.0" }, out);
	}

	@Test
	void sessionsAreCountedByStateAndDesktopsListed() throws Exception
	{
		String out = StdoutCapture.of(() -> UtSessionTest.main(new String[0]));
		assertEquals("MEASURE|UtSessionTest||1.0|1.0|2.0|1.0\n", out, "ok, disconnected, inactive, recycled");
		String[] lines = StdoutCapture.of(() -> EgTestRunner.main(new String[] { "UtSessionTest" })).split("\n");
		assertEquals(4, lines.length);
		// replaceFirst puts "vm" in place of the field after DD, which differs between runs; the
		// rest of the header must match.
		assertEquals("DD|vm|UtSessionTest||||+|||", lines[1].replaceFirst("DD\\|[^|]*", "DD|vm"));
		// Only the two DDLINE rows are sorted, leaving the MEASURE and DD lines in place.
		Arrays.sort(lines, 2, 4);
		assertEquals("DDLINE|Payflex.500a4a1f00130100~!~127.0.0.11~!~jdoe~!~2~!~P8.00144f57a046", lines[2]);
		assertEquals("DDLINE|Payflex.500b7733001a0100~!~127.0.0.12~!~asmith~!~3~!~P8.00144f57a047", lines[3]);
	}

	@Test
	void aThreeTokenSessionRowIsCountedWithAnEmptyState() throws Exception
	{
		UtSessionTest t = new UtSessionTest(new String[0]);
		// The replacement answers a utsession command with two session lines as the first inner
		// list and an empty second list. Every other command gets two empty lists.
		t.egu = new com.egurkha.util.EgUtilities()
		{
			public java.util.ArrayList getExecOutputLines(String cmd)
			{
				java.util.ArrayList out = new java.util.ArrayList();
				if (cmd.contains("utsession"))
					out.addAll(Arrays.asList("Payflex.500a4a1f00130100 jdoe 2", "Payflex.500c1190002f0100 bkhan bkhan 5 D"));
				return new java.util.ArrayList(Arrays.asList(out, new java.util.ArrayList()));
			}
		};
		assertEquals("MEASURE|UtSessionTest||1.0|1.0|0.0|0.0\n", StdoutCapture.of(() -> t.computeMeasures(new java.util.Hashtable())));
	}

	@Test
	void sessionManagerErrorLeavesOnlyTheDesktopCount() throws Exception
	{
		Files.createDirectory(dir.resolve("sunray"));
		Files.writeString(dir.resolve("sunray/desktops"), "T1 u1 2 10.0.0.1 P8.1\nT2 u2 3 10.0.0.2 P8.2\n");
		// Only sunray/desktops exists under the child's directory: its two lines give a desktop
		// count of 2, and the state counts stay -5.0.
		assertEquals("MEASURE|UtSessionTest||2.0|-5.0|-5.0|-5.0\n", ChildJvm.run(dir.toString(), "UtSessionTest"));
	}

	@Test
	void fpingTargetsGiveAvailabilityAndLoss() throws Exception
	{
		String out = StdoutCapture.of(() -> EgTestRunner.main(new String[] { "MultiHostNetTest", "-packetSize", "64",
				"-packetCount", "2", "-timeout", "1", "-packetInterval", "20", "-targets",
				"local:127.0.0.1,dead:192.0.2.77,bad:-x" }));
		// The target "-x" is reported as an invalid host name.
		assertTrue(out.matches("(?s).*LOG\\|ERROR\\|[^|]*\\|MultiHostNetTest : Target is not a valid host name : -x\n.*"), out);
		// Both values are averaged over all three named targets, the invalid one included; one in
		// three gives 100 / 3 = 33.33.
		assertTrue(out.contains("MEASURE|MultiHostNetTest||33.333333333333336|33.333333333333336\n"), out);
		// The two DD sets follow, with "-" filling the column that set does not report.
		assertTrue(out.contains("DDLINE|local~!~-~!~0.0\nDDLINE|dead~!~-~!~100.0\n"), out);
		assertTrue(out.contains("DDLINE|local~!~100.0~!~-\nDDLINE|dead~!~0.0~!~-\n"), out);
		out = StdoutCapture.of(() -> EgTestRunner.main(new String[] { "MultiHostNetTest", "-packetSize", "64",
				"-packetCount", "2", "-timeout", "1", "-packetInterval", "20", "-targets", "none" }));
		// With "none", both values are 0.0 and nothing else is printed.
		assertEquals("MEASURE|MultiHostNetTest||0.0|0.0\n", out, "no targets: no fping, no DD");
	}

	@Test
	void portsAreReachableOrNot() throws Exception
	{
		int closed;
		try (ServerSocket s = new ServerSocket(0))
		{
			// The port is released before the test runs, so nothing listens on it.
			closed = s.getLocalPort();
		}
		try (ServerSocket open = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1")))
		{
			String out = StdoutCapture.of(() -> VMServerConnTest.main(new String[] { "-host", "127.0.0.1", "-targets",
					"web:" + open.getLocalPort() + ", " + closed + ",db:x" }));
			String[] lines = out.split("\n");
			assertEquals(2, lines.length, out);
			// An open port gives 100.0 and a fractional response time.
			assertTrue(lines[0].matches("MEASURE\\|VMServerConnTest\\|web\\|100\\.0\\|0\\.\\d+"), out);
			assertEquals("MEASURE|VMServerConnTest|" + closed + "|0.0|-5.0", lines[1]);
		}
		// Without -host, and with a target that has no name, the code prints only this error.
		assertEquals("ERROR|VMServerConnTest| [VMServerConnTest] Unexpected values for target host or target port\n",
				StdoutCapture.of(() -> VMServerConnTest.main(new String[] { "-targets", "80" })));
	}
}
