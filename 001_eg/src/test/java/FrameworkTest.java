/*
 * Tests the framework that the jobs build on: GenericTest's parameter lookup, EgTestRunner's cycle
 * loop with its per-row DD upload and error output, and EgUtilities' command runners. TwoRowTest
 * adds the "Targets" parameter to seen on every cycle and emits rows "a" and "b", each holding
 * timeSinceLastTest. TwoRowTest_DD then writes one line per row, made of the row's instance and
 * seen.size(), and uploads it, so the DD output shows which cycle produced each line.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.egurkha.util.EgUtilities;
import java.util.ArrayList;
import java.util.Hashtable;
import org.junit.jupiter.api.Test;

/** The framework rules the jobs rest on: parameters, cycle timing, command output, the DD upload. */
public class FrameworkTest
{
	public static class TwoRowTest extends GenericTest
	{
		/**
		 * Gets one entry per computeMeasures call, so its size is the current cycle number, which
		 * TwoRowTest_DD reads.
		 */
		public ArrayList seen = new ArrayList();

		public TwoRowTest(String[] args)
		{
			super(args);
		}

		public void computeMeasures(Hashtable params)
		{
			seen.add(params.get("Targets"));
			ArrayList row = new ArrayList();
			row.add(Double.valueOf(timeSinceLastTest));
			addNewMeasure("a", row);
			addNewMeasure("b", row);
			// errorMsg is set only on the second cycle and after both rows were added, so the
			// runner must still print it, exactly once, after the rows.
			if (seen.size() == 2)
				errorMsg = "second cycle";
		}
	}

	public static class TwoRowTest_DD extends EgTest_DD
	{
		public TwoRowTest_DD(String name)
		{
			super(name);
		}

		public void rows_dd(String a, String b, String c, String d, String e, String f, String instance,
				String h, String i, String j, EgTest test) throws Exception
		{
			// On the first cycle row "a" gives "+a~!~1"; on the second, row "b" gives "+b~!~2".
			addLine(instance + fieldSep + ((TwoRowTest) test).seen.size());
			uploadResults(a, b, c, d, e, f, instance, h, i);
		}
	}

	@Test
	void parametersAreFoundInAnyCaseWithoutTheDash()
	{
		// The keys are passed with a dash and in mixed case, and the lookup below uses lower case
		// without the dash; "targets" was never passed, so the lookup gives null.
		GenericTest t = new GenericTest(new String[] { "-Packet_Size", "64", "-host", "h1", "-measureCount", "3" });
		assertEquals("64", t.getValueForParam("packet_size"));
		assertNull(t.getValueForParam("targets"));
		assertEquals("h1", t.targetHost);
		assertEquals(3, t.measureCount);
	}

	@Test
	void runnerTimesCyclesAndCallsTheDdPerDescriptor() throws Exception
	{
		String out = StdoutCapture.of(() -> EgTestRunner.main(new String[] { "FrameworkTest$TwoRowTest", "-cycles", "2",
				"-measurePeriod", "0.3", "-Targets", "x,y" }));
		String[] lines = out.split("\n");
		assertEquals("MEASURE|FrameworkTest$TwoRowTest|a|0.0", lines[0]);
		assertTrue(out.contains("DDLINE|+a~!~1\n"), out);
		assertTrue(out.contains("DDLINE|+b~!~1\n"), out);
		assertTrue(out.contains("DDLINE|+b~!~2\n"), out);
		// each upload sends only its own line
		assertEquals(4, out.split("DDLINE", -1).length - 1);
		// Searching from offset 10 skips the first cycle's "a" row, which starts the output, and
		// finds the second cycle's "a" row; its fourth field is timeSinceLastTest, which must be
		// at least the 0.3 s measurePeriod.
		String second = out.substring(out.indexOf("MEASURE|FrameworkTest$TwoRowTest|a|", 10));
		double since = Double.parseDouble(second.split("[|\n]")[3]);
		assertTrue(since >= 0.3 && since < 2, second);
		// an error message goes out once, also one set after the cycle's rows went out
		assertEquals(1, out.split("ERROR", -1).length - 1, out);
		assertEquals("ERROR|VmhDiskSpaceTest|VmhDiskSpaceTest could not be executed\n", StdoutCapture.of(() -> EgTestRunner.main(new String[] {
				"VmhDiskSpaceTest", "-useSudo", "yes", "-sudocmd", "/no/such/sudo" })));
	}

	@Test
	void execOutputIsSplitAndShellOutputKeptAsIs()
	{
		EgUtilities u = EgUtilities.createInstance();
		// The result holds stdout lines at index 0 and stderr lines at index 1; "ls" on a missing
		// directory reports it on stderr.
		ArrayList r = u.getExecOutputLines("ls / /no-such-dir");
		assertTrue(((ArrayList) r.get(0)).contains("etc"));
		assertTrue(((ArrayList) r.get(1)).get(0).toString().contains("no-such-dir"));
		assertNull(u.getExecOutputLines("no-such-command-here"));
		// The leading tab is kept, and with false a failing command yields an empty list rather
		// than null.
		assertEquals("\tx", u.getCommandOutputLines("printf '\\tx\\n' | cat").get(0));
		assertTrue(u.getCommandOutputLines("exit 3", false).isEmpty());
	}
}
