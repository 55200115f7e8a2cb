/*
 * Tests MQManagerTest, MQChannelTest and MQLocalQueueTest on a local MQ installation. Before the
 * tests, a native library is built into the first java.library.path directory, and an install
 * script runs if /opt/egurkha/bin/mq.sh is missing. Each test writes mq.txt into a fresh temp home
 * listing queue managers, their states, and channel or queue rows, then passes that home through
 * args. The cases cover state per queue manager, channel deltas across two runner cycles, name
 * cutting, queue depth and rate, missing-home errors, and stopTest ending a hung dspmq.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** MQManagerTest, MQChannelTest and MQLocalQueueTest from their starts, on a stand-in MQ installation. */
public class MQTestsTest
{
	@TempDir
	Path home;

	@BeforeAll
	static void standIns() throws Exception
	{
		run("sh", "stubs/native/build.sh", System.getProperty("java.library.path").split(File.pathSeparator)[0]);
		if (!new File("/opt/egurkha/bin/mq.sh").exists())
			run("sh", "stubs/install.sh");
	}

	/**
	 * Fails the test unless the command exits with 0; the assertion message is the command line,
	 * and inheritIO shows the command's output.
	 */
	static void run(String... cmd) throws Exception
	{
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor(), String.join(" ", cmd));
	}

	void data(String qm1State, String rows) throws Exception
	{
		// Only QM1's state varies between cases; QM2 is always "Ended normally", and rows are
		// appended after both.
		Files.writeString(home.resolve("mq.txt"), "qmgr QM1 " + qm1State + "\nqmgr QM2 Ended normally\n" + rows);
	}

	String[] args(String homeParam)
	{
		// homeParam lets a case pass "-home" instead of "-homeDir" to provoke the missing-home
		// error.
		return new String[] { "-host", "localhost", "-port", "1414", homeParam, home.toString() };
	}

	@Test
	void managerStatePerQueueManagerAndMissingHome() throws Exception
	{
		data("Running", "");
		// "Running" gives 100 and "Ended normally" gives 0.
		assertEquals("MEASURE|MQManagerTest|QM1|100.0\nMEASURE|MQManagerTest|QM2|0.0\n",
				StdoutCapture.of(() -> MQManagerTest.main(args("-homeDir"))));
		assertEquals("ERROR|MQManagerTest|Home path to MQSeries server has not been passed\n",
				StdoutCapture.of(() -> MQManagerTest.main(args("-home"))));
	}

	@Test
	void channelDeltasOnTheSecondCycleAndVanishedChannels() throws Exception
	{
		data("Running", "channel QM1 CH.A localhost(1415) 2048 10 4096 20 3 3\n"
				+ "channel QM1 CH.B localhost(1416) 0 0 0 0 3 0\nchannel QM2 CH.C localhost(1417) 1 1 1 1 1 0\n");
		// The rewrite fires 700 ms in, between the first cycle and the second one 1.5 s later. It
		// keeps only CH.A, with higher counters.
		ScheduledExecutorService later = Executors.newSingleThreadScheduledExecutor();
		later.schedule(() -> {
			data("Running", "channel QM1 CH.A localhost(1415) 10240 15 16384 2068 3 1\n");
			return null;
		}, 700, TimeUnit.MILLISECONDS);
		String[] lines = StdoutCapture.of(() -> EgTestRunner.main(new String[] { "MQChannelTest", "-cycles", "2",
				"-measurePeriod", "1.5", "-host", "localhost", "-port", "1414", "-homeDir", home.toString() })).split("\n");
		later.shutdown();
		// The first cycle has no earlier counts, so the four delta fields are -1. The last field
		// is 100 for CH.A (row ending "3 3") and 0 for CH.B (ending "3 0"). CH.C of QM2 gives no
		// row, as the length check of 4 confirms.
		assertEquals("MEASURE|MQChannelTest|CH.A:localhost(1415)|-1.0|-1.0|-1.0|-1.0|100.0", lines[0]);
		assertEquals("MEASURE|MQChannelTest|CH.B:localhost(1416)|-1.0|-1.0|-1.0|-1.0|0.0", lines[1]);
		String[] a = lines[2].split("\\|");
		// Deltas: bytes 10240 - 2048 = 8192 and messages 15 - 10 = 5.
		assertEquals("CH.A:localhost(1415)|8192.0|5.0", a[2] + "|" + a[3] + "|" + a[4]);
		double kbPerSec = Double.parseDouble(a[5]), msgs = Double.parseDouble(a[6]);
		// 16384 - 4096 = 12288 bytes, or 12 KB, divided by the elapsed time, which lies between
		// 1.4 and 2 s.
		assertTrue(kbPerSec > 12 / 2.0 && kbPerSec < 12 / 1.4, lines[2]);
		// Messages 2068 - 20 = 2048 over the same time, so this rate is 2048/12 times the KB rate.
		assertEquals(kbPerSec * 2048 / 12, msgs, 1e-9);
		assertEquals("0.0", a[7]);
		// CH.B vanished from the data but is still reported, with -1 deltas.
		assertEquals("MEASURE|MQChannelTest|CH.B:localhost(1416)|-1.0|-1.0|-1.0|-1.0|0.0", lines[3]);
		assertEquals(4, lines.length);
	}

	@Test
	void channelRowsForALongNameAndForNamesUnlikeTheArrays() throws Exception
	{
		// "CH.A:" plus 120 letters plus "(1415)" is 131 characters; the row name keeps only the
		// first 127.
		String conn = "h".repeat(120) + "(1415)";
		data("Running", "channel QM1 CH.A " + conn + " 1 1 1 1 3 0\n");
		MQChannelTest test = new MQChannelTest(args("-homeDir"));
		assertEquals("MEASURE|MQChannelTest|" + ("CH.A:" + conn).substring(0, 127) + "|-1.0|-1.0|-1.0|-1.0|0.0\n",
				StdoutCapture.of(test::executeTest));
		// Called directly, the connection "host#1(1414)" is reported as "CH.A:host", and with
		// one-element arrays every field is -1.
		long[] one = { 1 };
		assertEquals("MEASURE|MQChannelTest|CH.A:host|-1.0|-1.0|-1.0|-1.0|-1.0\n",
				StdoutCapture.of(() -> test.getMqChannelMeasures("CH.A", "host#1(1414)", one, one, one, one, one, one)));
	}

	@Test
	void channelMainCallsTheLibraryFourTimes() throws Exception
	{
		// With no arguments, main prints "B is true" four times, once per library call.
		String out = StdoutCapture.of(() -> MQChannelTest.main(new String[0]));
		assertEquals(4, out.split("B is true", -1).length - 1, out);
	}

	@Test
	void queueDepthAndRateAndAQueueManagerThatStopped() throws Exception
	{
		data("Running", "queue QM1 IN.Q 12 300\nqueue QM1 STUCK.Q 3 0\nqueue QM2 OUT.Q 4 100\n");
		// IN.Q reports depth 12 and STUCK.Q reports depth 3 with rate 0; OUT.Q on QM2 gives no
		// row.
		assertEquals("MEASURE|MQLocalQueueTest|IN.Q:QM1|12.0|4.000000000000001\n"
				+ "MEASURE|MQLocalQueueTest|STUCK.Q:QM1|3.0|0.0\n",
				StdoutCapture.of(() -> MQLocalQueueTest.main(args("-homeDir"))));
		MQLocalQueueTest test = new MQLocalQueueTest(args("-homeDir"));
		// A first cycle on this instance, output discarded, before QM1 is marked as ended
		// unexpectedly.
		StdoutCapture.of(test::executeTest);
		data("Ended unexpectedly", "queue QM1 IN.Q 12 300\n");
		assertEquals("ERROR|MQLocalQueueTest|Cannot connect to a queue manager: it is not running\n",
				StdoutCapture.of(test::executeTest));
		// The message for this class has two spaces before "MQSeries", unlike MQManagerTest's.
		assertEquals("ERROR|MQLocalQueueTest|Home path to  MQSeries server has not been passed\n",
				StdoutCapture.of(() -> MQLocalQueueTest.main(args("-home"))));
		assertEquals("MEASURE|MQLocalQueueTest|IN.Q:QM|-1.0|-1.0\n",
				StdoutCapture.of(() -> test.getMQLocalQMeasures("IN.Q", "QM#1", new long[] { 12 }, new long[] { 300 })));
	}

	@Test
	void stopTestKillsAHungDspmq() throws Exception
	{
		// A copy of sleep named dspmq in home/bin plays a hung dspmq for 30 s; each class's
		// stopTest must end it within 5 s.
		Path dspmq = Files.createDirectories(home.resolve("bin")).resolve("dspmq");
		Files.copy(Path.of("/bin/sleep"), dspmq);
		for (String name : new String[] { "MQChannelTest", "MQLocalQueueTest", "MQManagerTest" })
		{
			Process hung = new ProcessBuilder(dspmq.toString(), "30").start();
			Object test = Class.forName(name).getConstructor(String[].class).newInstance((Object) args("-homeDir"));
			test.getClass().getMethod("stopTest").invoke(test);
			assertTrue(hung.waitFor(5, TimeUnit.SECONDS), name);
		}
	}
}
