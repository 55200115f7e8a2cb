/*
 * Runs TcpTest and TcpTrafficTest in three ways: once by main, over several cycles through
 * EgTestRunner, or in a child JVM whose directory holds zonename and zones/<zone> files. Rate
 * fields need an earlier cycle, so a first reading shows -1.0 or -5.0 and only later cycles give
 * real rates. The multi-cycle runs check both the order of the rows and how each zone's counters
 * are kept.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** TcpTest (own zone, non-global zone, global zone walking zones) and TcpTrafficTest, from their starts. */
public class TcpZoneAndTrafficTest
{
	@TempDir
	Path dir;

	@Test
	void ownZoneRowHasCurrentConnectionsAndNoRatesYet() throws Exception
	{
		String out = StdoutCapture.of(() -> TcpTest.main(new String[] { "-host", "localhost", "-Show_top", "x" }));
		// Only the current connection count is a number; every rate field is -1.0 on this single
		// run.
		assertTrue(out.matches("MEASURE\\|TcpTest\\|\\|-1\\.0\\|-1\\.0\\|\\d+\\.0\\|-1\\.0\\|-1\\.0\n"), out);
	}

	@Test
	void nonGlobalZoneReportsKernelAndZoneRows() throws Exception
	{
		Files.writeString(dir.resolve("zonename"), "zone1\n");
		Files.createDirectories(dir.resolve("zones/zone1"));
		// The child sees zone1 as its own zone, with copies of that zone's snmp and netstat files.
		for (String f : new String[] { "snmp", "netstat" }) // the zone's own counters: 3 connections
			Files.copy(Path.of("stubs/data/zones/zone1", f), dir.resolve("zones/zone1/" + f));
		String out = ChildJvm.run(dir.toString(), "TcpTest", "-host", "localhost");
		String[] lines = out.split("\n");
		assertEquals("MEASURE|TcpTest|kernel|-1.0|-1.0|-5.0|-1.0|-1.0", lines[0], out);
		assertEquals("MEASURE|TcpTest|zone1|-5.0|-5.0|3.0|-5.0|-5.0", lines[1], out);
	}

	@Test
	void globalZoneKeepsEachZonesCountersAndNamesAMissingZone() throws Exception
	{
		String out = StdoutCapture.of(() -> EgTestRunner.main(new String[] { "TcpTest", "-cycles", "2",
				"-measurePeriod", "0.3", "-host", "localhost", "-zones", "zone1, zone2,nozone" }));
		String err = "ERROR|TcpTest|TcpTest could not be executed for the zone nozone\n";
		String first = "MEASURE|TcpTest|zone1|-1.0|-1.0|3.0|-1.0|-1.0\nMEASURE|TcpTest|zone2|-1.0|-1.0|11.0|-1.0|-1.0\n";
		// The counters do not change between the two cycles, so the second cycle's rates are 0.0.
		assertEquals(first + err + "MEASURE|TcpTest|zone1|0.0|0.0|3.0|0.0|0.0\n"
				+ "MEASURE|TcpTest|zone2|0.0|0.0|11.0|0.0|0.0\n" + err, out);
	}

	@Test
	void aZoneReachedLateGetsNoRateFromItsCounterTotals() throws Exception
	{
		// The child is started rather than waited on, so each output line can be read while it
		// still runs; readLine blocks until the next line arrives.
		Process p = ChildJvm.start(dir.toString(), "EgTestRunner", "TcpTest", "-cycles", "2", "-measurePeriod", "1",
				"-host", "localhost", "-zones", "zone1");
		java.io.BufferedReader out = ChildJvm.lines(p);
		assertEquals("ERROR|TcpTest|TcpTest could not be executed for the zone zone1", out.readLine());
		Files.createDirectories(dir.resolve("zones"));
		// The link appears between the two cycles, so zone1's first good reading has no earlier
		// counters and its rates stay -1.0.
		Files.createSymbolicLink(dir.resolve("zones/zone1"), Path.of("stubs/data/zones/zone1").toAbsolutePath());
		assertEquals("MEASURE|TcpTest|zone1|-1.0|-1.0|3.0|-1.0|-1.0", out.readLine());
		p.waitFor();
		// The link is removed so that later tests do not see zone1 in this directory.
		Files.delete(dir.resolve("zones/zone1"));
	}

	@Test
	void trafficRatesAndRetransmissionPercentage() throws Exception
	{
		String out = StdoutCapture.of(() -> TcpTrafficTest.main(new String[] { "-host", "localhost" }));
		// One run: the three rates are unknown and the retransmission percentage is 0.0.
		assertEquals("MEASURE|TcpTrafficTest||-5.0|-5.0|-5.0|0.0\n", out);
		out = StdoutCapture.of(() -> EgTestRunner.main(new String[] { "TcpTrafficTest", "-cycles", "2",
				"-measurePeriod", "0.3", "-host", "localhost", "-Segments_sent_min", "1000000000" }));
		String[] lines = out.split("\n");
		assertEquals("MEASURE|TcpTrafficTest||-5.0|-5.0|-5.0|-5.0", lines[0]);
		String[] second = lines[1].split("\\|");
		for (int i = 3; i < 6; i++)
			assertTrue(Double.parseDouble(second[i]) >= 0, lines[1]);
		assertEquals("-5.0", second[6], "below the minimum sent rate");
	}
}
