import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** WinSystemTest from its main (ps -aef, vmstat 5 2). */
public class WinSystemCountsTest
{
	@Test
	void systemRowCountsProcessesAndContextSwitches() throws Exception
	{
		String out = StdoutCapture.of(() -> WinSystemTest.main(new String[0]));
		assertTrue(out.matches("MEASURE\\|WinSystemTest\\|\\|[1-9]\\d*\\.0\\|-5\\.0\\|-5\\.0\\|\\d+\\.0(\\|-5\\.0){4}\n"), out);
	}
}
