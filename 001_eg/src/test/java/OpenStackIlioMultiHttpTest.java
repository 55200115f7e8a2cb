/*
 * Runs three jobs. OSHvVmTest runs in a child JVM against a local compute API that serves copied
 * JSON files. IopsOffloadTest runs in a child JVM over SSH against a local appliance whose
 * diskstats and nfsd files are rewritten between cycles. MultiHttpTest runs in-process against a
 * local HTTP server and a closed port. measure blocks on the child's output, so each rewrite
 * happens after one cycle's rows were read and before the next cycle reads its data.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** OSHvVmTest (OpenStack stand-in), IopsOffloadTest (SSH appliance stand-in) and MultiHttpTest (curl). */
public class OpenStackIlioMultiHttpTest
{
	@TempDir
	Path dir;

	/** The next line starting with MEASURE (other lines skipped). */
	private static String measure(BufferedReader in) throws Exception
	{
		String line;
		// readLine blocks until the child prints; null means the stream ended, which fails the
		// test.
		while ((line = in.readLine()) != null)
			if (line.startsWith("MEASURE|"))
				return line;
		fail("no more rows");
		return null;
	}

	@Test
	void hypervisorVmsGetStatusCodesThenDeltasAndAWrongPasswordGivesNoRows() throws Exception
	{
		// Copied into the temp directory so that rewriting samples.json leaves the originals under
		// stubs/data untouched.
		for (String f : new String[] { "users.json", "servers.json", "samples.json" })
			Files.copy(Path.of("stubs/data/openstack", f), dir.resolve(f));
		HttpServer server = OpenStackStandIn.start(0, dir.toFile());
		try
		{
			String port = String.valueOf(server.getAddress().getPort());
			Process p = ChildJvm.start(dir.toString(), "EgTestRunner", "OSHvVmTest", "-cycles", "2", "-measurePeriod", "0.3", "-host",
					"127.0.0.1", "-port", port, "-username", "admin", "-password", "secret", "-project", "admin", "-rptName", "compute-1");
			BufferedReader in = ChildJvm.lines(p);
			// All three rows of the first cycle must be read before samples.json changes, so that
			// only the second cycle sees the new counters.
			String first = measure(in) + "\n" + measure(in) + "\n" + measure(in);
			// web-1's CPU time +3e9 ns, its received bytes +2 MB
			Path samples = dir.resolve("samples.json");
			Files.writeString(samples, Files.readString(samples).replace("412000000000", "415000000000").replace("91234567", "93331719"));
			String second = measure(in) + "\n" + measure(in) + "\n" + measure(in);
			p.waitFor();
			// one hypervisor's VMs only (app-2 is on compute-2); vCPUs, status code, no deltas yet; disk GB
			assertTrue(first.contains("MEASURE|OSHvVmTest|web-1|1.0|100.0|-5.0|-5.0|-5.0|-5.0|-5.0|-5.0|-5.0|"), first);
			assertTrue(first.contains("|20.0|6.5|13.5|67.5|"), first);
			// batch-1 is shelved and reports 40 in place of 100.
			assertTrue(first.contains("MEASURE|OSHvVmTest|batch-1|2.0|40.0|"), "SHELVED: " + first);
			assertFalse(first.contains("app-2"), first);
			// CPU seconds, unchanged memory, the received-bytes delta; a meter the service lacks stays -5
			assertTrue(second.contains("MEASURE|OSHvVmTest|web-1|1.0|100.0|3.0|0.0|0.0|0.0|0.0|-5.0|2097152.0|0.0|"), second);
			assertTrue(second.contains("MEASURE|OSHvVmTest|db-1|4.0|100.0|0.0|"), second);
			// Same server, run in-process with a wrong password: the 401 is reported and no rows
			// are printed.
			String out = StdoutCapture.of(() -> EgTestRunner.main(new String[] { "OSHvVmTest", "-host", "127.0.0.1", "-port", port,
					"-username", "admin", "-password", "wrong", "-project", "admin", "-rptName", "compute-1" }));
			assertFalse(out.contains("MEASURE"), out);
			assertTrue(out.contains("HTTP 401"), out);
		}
		finally
		{
			server.stop(0);
		}
	}

	/** The appliance's counters: diskstats (sda, its partition sda1, sdb) and the NFS server's proc3/proc4ops lines. */
	private void appliance(int diskReads, int diskWrites, int nfs3Reads, int nfs3Writes) throws Exception
	{
		// In diskstats, reads completed is the first field after the name and writes completed the
		// fifth. Only sda counts: the first expected read offload of 75 = 1 - 1000/4000 shows that
		// sda1's 900 is not added.
		Files.writeString(dir.resolve("diskstats"), "8 0 sda " + diskReads + " 0 0 0 " + diskWrites + " 0 0 0 0 0 0\n"
				+ "8 1 sda1 900 0 0 0 900 0 0 0 0 0 0\n8 16 sdb 0 0 0 0 0 0 0 0 0 0 0\n");
		StringBuilder v4 = new StringBuilder("proc4ops 40");
		for (int op = 0; op < 40; op++)
			v4.append(op == 25 || op == 38 ? " 1000" : " 0");
		// Six zeros put nfs3Reads and nfs3Writes at NFSv3 procedures 6 and 7 (READ, WRITE). NFSv4
		// ops 25 and 38 (READ, WRITE) stay at 1000, so the NFS totals are the v3 counts plus 1000
		// each.
		Files.writeString(dir.resolve("nfsd"), "rc 0 1 2\nproc3 22 0 0 0 0 0 0 " + nfs3Reads + " " + nfs3Writes
				+ " 0 0 0 0 0 0 0 0 0 0 0 0 0 0\n" + v4 + "\n");
	}

	@Test
	void offloadPerIntervalAndCumulativeWithFloorCounterResetAndIdleInterval() throws Exception
	{
		appliance(1000, 2000, 3000, 1000); // disk 1000 / 2000 against NFS 4000 / 2000
		Files.createDirectories(dir.resolve("home/agent/logs"));
		SshServer sshd = new SshApplianceStandIn(dir.toFile()).startSsh(0, "admin", "pw");
		try
		{
			// eg.home points at the temp home, so the job's log is written under home/agent/logs,
			// created just above.
			Process p = ChildJvm.start(dir.toString(), "-Deg.home=" + dir.resolve("home"), "EgTestRunner", "IopsOffloadTest", "-cycles", "5",
					"-measurePeriod", "0.3", "-host", "127.0.0.1", "-sshPort", String.valueOf(sshd.getPort()), "-username", "admin", "-password", "pw",
					"-rptName", "ilio");
			BufferedReader in = ChildJvm.lines(p);
			// First cycle: the interval fields are -5. Since start: reads 1 - 1000/4000 = 75,
			// writes 1 - 2000/2000 = 0, total 1 - 3000/6000 = 50.
			assertEquals("MEASURE|IopsOffloadTest||-5.0|-5.0|-5.0|75.0|0.0|50.0", measure(in));
			appliance(1100, 2300, 3400, 1200);
			// reads 100 of 400: 75; writes 300 of 200 floored at 0; total 400 of 600
			assertTrue(measure(in).startsWith("MEASURE|IopsOffloadTest||75.0|0.0|33.33"));
			appliance(50, 2400, 3600, 1400);
			// disk reads went down to 50: no interval for reads; the saved 1100 is added: 1150 of 4600
			assertTrue(measure(in).startsWith("MEASURE|IopsOffloadTest||-5.0|50.0|-5.0|75.0|0.0|49.28"));
			appliance(60, 2500, 3800, 1600);
			// after the reset reads count on from 1150: 10 of 200 in the interval, 1160 of 4800 since start
			assertTrue(measure(in).startsWith("MEASURE|IopsOffloadTest||95.0|50.0|72.5|75.83"));
			// no I/O at all in the interval: nothing went to disk
			assertTrue(measure(in).startsWith("MEASURE|IopsOffloadTest||100.0|100.0|100.0|75.83"));
			p.waitFor();
			Path log = dir.resolve("home/agent/logs/IopsOffload_ilio.log");
			// The logged running total includes the 1100 saved before the reset.
			assertTrue(Files.readString(log).contains("DiskReads=1160.0\n"), Files.readString(log));
		}
		finally
		{
			sshd.stop(true);
		}
	}

	@Test
	void urlsAreFetchedAtOnceAndAFailedFetchCommandIsAnError() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 10);
		server.createContext("/", ex -> {
			byte[] body = "hello world\n".getBytes();
			// Only "/" answers 200; any other path gets 404. Both carry the 12-byte body "hello
			// world\n".
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/") ? 200 : 404, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		int closed;
		// Binding and closing a socket yields a port where nothing listens.
		try (ServerSocket s = new ServerSocket(0))
		{
			closed = s.getLocalPort();
		}
		try
		{
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			String out = StdoutCapture.of(() -> EgTestRunner.main(new String[] { "MultiHttpTest", "-urls",
					"home:" + base + "/,old:" + base + "/old,gone:http://127.0.0.1:" + closed + "/", "-timeout", "10" }));
			// home: available, status 200, a time, and 12.0, the body size in bytes. gone: 0, 0,
			// then -5 for time and size.
			assertTrue(out.matches("(?s).*MEASURE\\|MultiHttpTest\\|home\\|100\\.0\\|200\\.0\\|[0-9.E-]+\\|12\\.0\n.*"), out);
			assertTrue(out.contains("MEASURE|MultiHttpTest|old|100.0|404.0|"), out);
			assertTrue(out.contains("MEASURE|MultiHttpTest|gone|0.0|0.0|-5.0|-5.0\n"), out);
			assertFalse(out.contains("ERROR"), out);
			// an entry without a URL: curl prints nothing
			out = StdoutCapture.of(() -> EgTestRunner.main(new String[] { "MultiHttpTest", "-urls", "home:" + base + "/,bad:", "-timeout", "1" }));
			assertTrue(out.contains("MEASURE|MultiHttpTest|home|100.0|200.0|"), out);
			assertTrue(out.contains("ERROR|MultiHttpTest|Failed to run curl -s -o /dev/null"), out);
		}
		finally
		{
			server.stop(0);
		}
	}
}
