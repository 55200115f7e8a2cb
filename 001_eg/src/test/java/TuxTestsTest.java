/*
 * Writes a tuxconfig file in the temporary directory with sections named like [egtux...w]. In each
 * section an INFO;;name line starts an item and name;;value lines follow. domain() returns the
 * -host and -tuxconfig arguments. Each Tux*Test main is run on that file, and its exact printed
 * rows are compared. TuxProcsTest, unlike the others, is checked on live processes started by the
 * test.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The eight Tux*Test from their mains, on a stand-in domain (the egtux*w stand-ins read -tuxconfig). */
public class TuxTestsTest
{
	@TempDir
	Path dir;

	String[] domain(String text) throws Exception
	{
		Path cfg = dir.resolve("tuxconfig");
		Files.writeString(cfg, text);
		return new String[] { "-host", "localhost", "-tuxconfig", cfg.toString() };
	}

	/**
	 * Example: values("b", "1", "2") gives "b0;;1\nb1;;2\n"; the readers that take values by
	 * position ignore these names.
	 */
	static String values(String name, String... v)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < v.length; i++)
			sb.append(name + i + ";;" + v[i] + "\n");
		return sb.toString();
	}

	@Test
	void blocksReadByPosition() throws Exception
	{
		// Bridge S1,S2 has "x" as its fifth value, which comes out as -1.0; its comma becomes ":"
		// in the descriptor while TuxTQueueTest keeps it. The service section has a blank line
		// before its INFO line.
		String[] args = domain("[egtuxbridgew]\nINFO;;S1,S2\n" + values("b", "1", "2", "3", "4", "x")
				+ "INFO;;S1,S3\n" + values("b", "0", "0", "0", "0", "0")
				+ "[egtuxdomainw]\nINFO;;simpapp\n" + values("d", "1", "2", "3", "4", "5", "6", "7", "8")
				+ "[egtuxserverw]\nINFO;;simpserv\n" + values("s", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10")
				+ "INFO;;BBL\n" + values("s", "0", "0", "0", "0", "0", "0", "0", "0", "0", "1")
				+ "[egtuxservicew]\n\nINFO;;TOUPPER\n" + values("v", "1", "2", "3", "4")
				+ "[egtuxtqueuew]\nINFO;;QS1,Q1\n" + values("q", "5", "6", "7", "8") + "INFO;;QS1,Q2\n"
				+ values("q", "0", "0", "0", "1"));
		assertEquals("MEASURE|TuxBridgeTest|S1:S2|1.0|2.0|3.0|4.0|-1.0\nMEASURE|TuxBridgeTest|S1:S3|0.0|0.0|0.0|0.0|0.0\n",
				StdoutCapture.of(() -> TuxBridgeTest.main(args)));
		assertEquals("MEASURE|TuxDomainTest|simpapp|1.0|2.0|3.0|4.0|5.0|6.0|7.0|8.0\n",
				StdoutCapture.of(() -> TuxDomainTest.main(args)));
		assertEquals("MEASURE|TuxServerTest|simpserv|1.0|2.0|3.0|4.0|5.0|6.0|7.0|8.0|9.0|10.0\n"
				+ "MEASURE|TuxServerTest|BBL|0.0|0.0|0.0|0.0|0.0|0.0|0.0|0.0|0.0|1.0\n",
				StdoutCapture.of(() -> TuxServerTest.main(args)));
		assertEquals("MEASURE|TuxServiceTest|TOUPPER|1.0|2.0|3.0|4.0\n", StdoutCapture.of(() -> TuxServiceTest.main(args)));
		assertEquals("MEASURE|TuxTQueueTest|QS1,Q1|5.0|6.0|7.0|8.0\nMEASURE|TuxTQueueTest|QS1,Q2|0.0|0.0|0.0|1.0\n",
				StdoutCapture.of(() -> TuxTQueueTest.main(args)));
	}

	@Test
	void siteValuesByNameMissingOnesDefault() throws Exception
	{
		String[] args = domain("[egtuxsitew]\nINFO;;SITE1\nTLISTEN_STATE;;1\nTran_cmt_rate;;2.5\nSite_state;;1\n"
				+ "Curr_clts;;7\nCur_ws_clts;;3\nCurr_conv;;0\nCurr_gt;;2\nCurr_load_rate;;1.5\nWk_completed_rate;;4\n"
				+ "Wk_init_rate;;5\nTran_init_rate;;6\nTran_abt_rate;;0.5\nOther;;9\nINFO;;SITE2\nSite_state;;0\n");
		// The values are matched by name and Other is ignored. SITE2 sets only Site_state, so most
		// fields are -1.0, though the first and fourth both come out 0.0.
		assertEquals("MEASURE|TuxSiteTest|SITE1|1.0|0.5|2.5|1.0|7.0|3.0|0.0|2.0|1.5|4.0|5.0|6.0\n"
				+ "MEASURE|TuxSiteTest|SITE2|0.0|-1.0|-1.0|0.0|-1.0|-1.0|-1.0|-1.0|-1.0|-1.0|-1.0|-1.0\n",
				StdoutCapture.of(() -> TuxSiteTest.main(args)));
	}

	@Test
	void responseTimeOneRowAndUnavailableDomain() throws Exception
	{
		String[] args = domain("[egtuxartimew]\navail;;100\nresptime;;0.25\n");
		assertEquals("MEASURE|TuxARTimeTest||100.0|0.25\n", StdoutCapture.of(() -> TuxARTimeTest.main(args)));
		// args[3] is the -tuxconfig value, now a file that does not exist.
		args[3] = dir.resolve("missing").toString();
		assertEquals("LOG|Error|TuxARTimeTest|egtuxartimew: cannot open TUXCONFIG " + args[3] + "\n"
				+ "MEASURE|TuxARTimeTest||0.0|-1.0\n", StdoutCapture.of(() -> TuxARTimeTest.main(args)));
	}

	@Test
	void processesCountedFromThisCyclesPs() throws Exception
	{
		// The names carry this JVM's pid, so processes from other runs do not match.
		String a = "tuxsrvA" + ProcessHandle.current().pid(), b = "tuxsrvB" + ProcessHandle.current().pid();
		// exec -a sets the process name that ps shows to a or b.
		Process pa = new ProcessBuilder("bash", "-c", "exec -a " + a + " sleep 30").start();
		Process pb = new ProcessBuilder("bash", "-c", "exec -a " + b + " sleep 30").start();
		try
		{
			// Gives both processes time to start before ps is read.
			Thread.sleep(300);
			TuxProcsTest test = new TuxProcsTest(domain("[egtuxprocsw]\nx;;GRP1\nx;;" + a + "\nx;;GRP2\nx;;" + b
					+ "\nx;;GRP3\nx;;notrunning" + b + "\n"));
			String[] first = StdoutCapture.of(test::executeTest).split("\n");
			Arrays.sort(first);
			assertTrue(first[0].startsWith("MEASURE|TuxProcsTest|GRP1|1.0|"), first[0]);
			assertTrue(first[1].startsWith("MEASURE|TuxProcsTest|GRP2|1.0|"), first[1]);
			assertEquals(2, first.length);
			pb.destroy();
			pb.waitFor();
			// The same instance now reports only GRP1, so each cycle counts from a new ps listing.
			String second = StdoutCapture.of(test::executeTest);
			assertTrue(second.startsWith("MEASURE|TuxProcsTest|GRP1|1.0|") && second.indexOf('\n') == second.length() - 1,
					second);
		}
		finally
		{
			pa.destroy();
			pb.destroy();
		}
	}
}
