/*
 * Runs NfsServerRpcTest in a child JVM whose working directory holds nfsstat_rpc, and runs
 * EgNfsCheck in-process against a temp mnttab. The RPC case reads each row as it is printed and
 * rewrites the counters between the two cycles. The mount case checks that only NFS entries are
 * probed and reported.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** NfsServerRpcTest and EgNfsCheck, from their starts. */
public class NfsServerAndMountTest
{
	@TempDir
	Path dir;

	@Test
	void rpcCountersAreReportedAsDifferences() throws Exception
	{
		Path data = dir.resolve("nfsstat_rpc");
		Files.writeString(data, "connection-oriented 1000 0 0 0 0 100 0\nconnectionless 200 0 0 0 0 10 0\n");
		// Two cycles 1 s apart; each readLine blocks until the child prints, so the file rewrite
		// below lands before the second cycle.
		Process p = ChildJvm.start(dir.toString(), "EgTestRunner", "NfsServerRpcTest", "-cycles", "2", "-measurePeriod", "1");
		BufferedReader r = ChildJvm.lines(p);
		// The first cycle has no earlier counters, so every field is -1.
		assertEquals("MEASURE|NfsServerRpcTest|Connection|-1.0|-1.0|-1.0|-1.0|-1.0|-1.0|-1.0", r.readLine());
		assertEquals("MEASURE|NfsServerRpcTest|Connectionless|-1.0|-1.0|-1.0|-1.0|-1.0|-1.0|-1.0", r.readLine());
		Files.writeString(data, "connection-oriented 1250 2 1 0 3 130 4\nconnectionless 190 0 0 0 0 12 0\n");
		// 1250 - 1000 = 250 calls and 130 - 100 = 30 in the sixth field.
		assertEquals("MEASURE|NfsServerRpcTest|Connection|250.0|2.0|1.0|0.0|3.0|30.0|4.0", r.readLine());
		assertEquals("MEASURE|NfsServerRpcTest|Connectionless|-1.0|0.0|0.0|0.0|0.0|2.0|0.0", r.readLine(),
				"a counter that went down gives -1");
		p.waitFor();
	}

	@Test
	void eachNfsMountIsCheckedWithinTheTimeout() throws Exception
	{
		Path here = Files.createDirectory(dir.resolve("home"));
		Path tab = dir.resolve("mnttab");
		// The ufs root is skipped, "nfs" and "NFS4" both count regardless of case, and the
		// two-word line is ignored.
		Files.writeString(tab, "/dev/dsk/c0t0d0s0 / ufs rw 0\nsrv:/export/home " + here + " nfs rw 0\n"
				+ "srv:/export/gone " + dir.resolve("gone") + " NFS4 rw 0\nshort line\n");
		EgNfsCheck.mnttab = tab.toString();
		ArrayList[] res = new ArrayList[1];
		// A non-numeric timeout still lets the check run; the existing directory reports true and
		// the missing one false, each followed by a number.
		String out = StdoutCapture.of(() -> res[0] = new EgNfsCheck(new String[] { "-timeout", "x" }).checkNfs());
		assertTrue(out.matches("eG=" + here + " true \\d+\neG=" + dir.resolve("gone") + " false \\d+\nNfs eG done!\n"), out);
		assertEquals(2, res[0].size());
		EgNfsCheck.mnttab = dir.resolve("none").toString();
		// With no mnttab file the result is null, even with null arguments.
		assertNull(new EgNfsCheck(null).checkNfs());
	}
}
