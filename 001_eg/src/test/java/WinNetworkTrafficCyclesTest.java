/*
 * Runs WinNetworkTrafficTest for two cycles through EgTestRunner and checks the shape of every
 * interface row. The second test sets the private egutil field by reflection to canned command
 * output, so that the collisions value can be traced to the Collis column.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** WinNetworkTrafficTest through the runner (two cycles of nicstat -p 2 2). */
public class WinNetworkTrafficCyclesTest
{
	@Test
	void interfaceRowsGetErrorDeltasOnTheSecondCycle() throws Exception
	{
		String out = StdoutCapture.of(() -> EgTestRunner.main(new String[] { "WinNetworkTrafficTest", "-cycles", "2",
				"-measurePeriod", "0.1" }));
		String[] lines = out.split("\n");
		// Both cycles print one row per interface, so the row count is even, and the first half
		// belongs to the first cycle.
		assertEquals(0, lines.length % 2, out);
		int joined = 0;
		for (int i = 0; i < lines.length; i++)
		{
			String[] f = lines[i].split("\\|");
			// A row has ten fields: MEASURE, the test name, the interface and seven measures;
			// loopback interfaces must not appear.
			assertEquals(10, f.length, lines[i]);
			assertFalse(f[2].startsWith("lo"), lines[i]);
			assertTrue(Double.parseDouble(f[3]) >= 0 && Double.parseDouble(f[6]) >= 0, lines[i]);
			if (i < lines.length / 2)
				assertEquals("-5.0|-5.0", f[8] + "|" + f[9], "no previous errors yet: " + lines[i]);
			else if (!f[8].equals("-5.0"))
				joined++;
		}
		// At least one interface in the second cycle has a real error delta instead of -5.0.
		assertTrue(joined > 0, "an interface of netstat -in: " + out);
		// In agentless mode the test prints nothing.
		assertEquals("", StdoutCapture.of(() -> EgTestRunner.main(new String[] { "WinNetworkTrafficTest",
				"-isAgentless", "true" })));
	}

	@Test
	void collisionsAreTheCollisColumnNotTheQueue() throws Exception
	{
		WinNetworkTrafficTest t = new WinNetworkTrafficTest(new String[0]);
		java.lang.reflect.Field f = WinNetworkTrafficTest.class.getDeclaredField("egutil");
		f.setAccessible(true);
		f.set(t, new com.egurkha.util.EgUtilities()
		{
			public java.util.ArrayList getExecOutputLines(String cmd)
			{
				// Commands starting with "netstat" get a header and one interface row; every other
				// command gets a single colon-separated line.
				java.util.List rows = cmd.startsWith("netstat") ? java.util.List.of("Name Mtu Net/Dest Address Ipkts Ierrs Opkts Oerrs Collis Queue",
						"e1000g0 1500 10.0.0.0 10.0.0.5 50000 3 40000 1 7 2") : java.util.List.of("1700000000:e1000g0:128:256:9:9:0:0.5");
				// The returned list holds two lists: the rows first and an empty list second.
				return new java.util.ArrayList(java.util.List.of(new java.util.ArrayList(rows), new java.util.ArrayList()));
			}
		});
		// Collisions come out as 7.0, the Collis column, and not 2 from the Queue column next to
		// it.
		assertEquals("MEASURE|WinNetworkTrafficTest|e1000g0|1.0|2.0|-5.0|0.5|7.0|-5.0|-5.0\n",
				StdoutCapture.of(() -> t.computeMeasures(new java.util.Hashtable())));
	}
}
