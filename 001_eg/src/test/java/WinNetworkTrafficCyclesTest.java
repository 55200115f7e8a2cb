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
		assertEquals(0, lines.length % 2, out);
		int joined = 0;
		for (int i = 0; i < lines.length; i++)
		{
			String[] f = lines[i].split("\\|");
			assertEquals(10, f.length, lines[i]);
			assertFalse(f[2].startsWith("lo"), lines[i]);
			assertTrue(Double.parseDouble(f[3]) >= 0 && Double.parseDouble(f[6]) >= 0, lines[i]);
			if (i < lines.length / 2)
				assertEquals("-5.0|-5.0", f[8] + "|" + f[9], "no previous errors yet: " + lines[i]);
			else if (!f[8].equals("-5.0"))
				joined++;
		}
		assertTrue(joined > 0, "an interface of netstat -in: " + out);
		assertEquals("", StdoutCapture.of(() -> EgTestRunner.main(new String[] { "WinNetworkTrafficTest",
				"-isAgentless", "true" })));
	}
}
