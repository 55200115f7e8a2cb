/*
 * Runs WinSystemTest's main on real commands and checks the row pattern, then swaps egutil for one
 * returning null for every command and expects zero counts and -5.0 everywhere else.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** WinSystemTest from its main (ps -aef, vmstat 5 2). */
public class WinSystemCountsTest
{
	@Test
	void systemRowCountsProcessesAndContextSwitches() throws Exception
	{
		String out = StdoutCapture.of(() -> WinSystemTest.main(new String[0]));
		// The first measure must be a positive whole number, the fourth a non-negative whole
		// number, and every other measure -5.0.
		assertTrue(out.matches("MEASURE\\|WinSystemTest\\|\\|[1-9]\\d*\\.0\\|-5\\.0\\|-5\\.0\\|\\d+\\.0(\\|-5\\.0){4}\n"), out);
		WinSystemTest t = new WinSystemTest(new String[0]);
		t.egutil = new com.egurkha.util.EgUtilities()
		{
			public java.util.ArrayList getExecOutputLines(String cmd)
			{
				return null; // neither command could be started
			}
		};
		out = StdoutCapture.of(() -> t.computeMeasures(new java.util.Hashtable()));
		// With no output from either command, both counts are 0.0 and no measure fails.
		assertEquals("MEASURE|WinSystemTest||0.0|-5.0|-5.0|0.0|-5.0|-5.0|-5.0|-5.0\n", out);
	}
}
