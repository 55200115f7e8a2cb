/*
 * Runs IbmStorwizeVdiskStsTest through EgTestRunner in agentless SSH mode against a local SSH
 * server. The server is started once on a free port, accepts user "admin" with password "pw", and
 * serves files from the shared temp directory. Each case rewrites lsvdisk.txt with a header and
 * colon-separated vdisk rows, runs one cycle, and inspects the captured stdout for per-vdisk rows,
 * DD lines and login errors.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** IbmStorwizeVdiskStsTest and its DD through the runner, against the storage system's SSH stand-in. */
public class IbmStorwizeVdiskStsTestTest
{
	@TempDir
	static Path data;
	static SshServer sshd;

	@BeforeAll
	static void start() throws Exception
	{
		// Port 0 lets the system choose a free port; run reads the real port back through
		// sshd.getPort().
		sshd = new SshApplianceStandIn(data.toFile()).startSsh(0, "admin", "pw");
	}

	@AfterAll
	static void stop() throws Exception
	{
		sshd.stop(true);
	}

	private String run(String user, String... rows) throws Exception
	{
		// The header fixes the column order that the rows follow, one vdisk per line.
		Files.writeString(data.resolve("lsvdisk.txt"), "id:name:IO_group_name:status:mdisk_grp_name:capacity:type:"
				+ "vdisk_UID:copy_count:fast_write_state\n" + String.join("\n", rows) + "\n");
		return StdoutCapture.of(() -> EgTestRunner.main(new String[] { "IbmStorwizeVdiskStsTest", "-host", "127.0.0.1",
				"-isAgentless", "true", "-almode", "ssh", "-sshPort", String.valueOf(sshd.getPort()), "-aluser", user,
				"-alpassword", "pw" }));
	}

	@Test
	void statesCapacityAndDdLinePerVdisk() throws Exception
	{
		String out = run("admin", "0:db:io_grp0:online:pool_a:100.00GB:striped:U0:1:not_empty",
				"1:bk:io_grp0:offline:pool_b:2.00TB:seq:U1:1:empty",
				"2:web:io_grp1:degraded:pool_a:512.00MB:striped:U2:2:corrupt",
				"3:new:io_grp1:formatting:pool_a:1.00GB:striped:U3:1:repairing");
		// Capacities come out in GB: 100.00GB gives 100, 2.00TB gives 2048 and 512.00MB gives 0.5.
		// Online maps to 1, offline to 0 and degraded to 3; the last field maps not_empty to 4,
		// empty to 3, corrupt to 1 and repairing to 2.
		assertTrue(out.contains("MEASURE|IbmStorwizeVdiskStsTest|0|1.0|100.0|4.0\n"), out);
		assertTrue(out.contains("MEASURE|IbmStorwizeVdiskStsTest|1|0.0|2048.0|3.0\n"), out);
		assertTrue(out.contains("MEASURE|IbmStorwizeVdiskStsTest|2|3.0|0.5|1.0\n"), out);
		// an unknown status is reported as 4 and logged
		assertTrue(out.contains("MEASURE|IbmStorwizeVdiskStsTest|3|4.0|1.0|2.0\n"), out);
		assertTrue(out.contains("New status  \"formatting\" found"), out);
		// The DD line for vdisk 2 joins name, UID, pool, capacity as written, type, IO group and
		// copy count with "~!~".
		assertTrue(out.contains("|+2|||\nDDLINE|web~!~U2~!~pool_a~!~512.00MB~!~striped~!~io_grp1~!~2\n"), out);
	}

	@Test
	void noneUserOrRefusedLoginGiveAnErrorAndNoMeasures() throws Exception
	{
		String out = run("none", "0:db:io_grp0:online:pool_a:1GB:striped:U0:1:empty");
		assertTrue(out.contains("ERROR|IbmStorwizeVdiskStsTest|IbmStorwizeVdiskStsTest is configured in Agentless"), out);
		// "someone" is not the user the server accepts, so the SSH login is refused.
		out = run("someone", "0:db:io_grp0:online:pool_a:1GB:striped:U0:1:empty");
		assertTrue(out.contains("Auth fail"), out);
		assertFalse(out.contains("MEASURE"), out);
	}
}
