/*
 * Runs the Solaris OS tests through EgTestRunner, their mains or computeMeasures, and checks each
 * MEASURE row against what the same host reports through /proc, /sys, getconf, ip, uname and awk,
 * called by sh(). rows() turns the captured output into a map from descriptor to values, so each
 * case picks its row by descriptor. Cases that need a command the code runs are skipped with
 * assumeTrue when that file is absent. Others put scripts first in PATH and run the class in a
 * child JVM through runWithPath, so the code parses fixed command output instead of the host's.
 */
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.egurkha.util.EgUtilities;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/**
 * The Solaris OS tests, each from its start, against the stand-ins of stubs/bin and those
 * stubs/install.sh places (/usr/sbin/zfs, /usr/bin/kstat, /etc/inet/inetd.conf, ...).
 */
public class SolarisOsTestsTest
{
	/** The MEASURE rows printed, as descriptor -> values. */
	static Map<String, List<String>> rows(String out)
	{
		// A later row with the same descriptor overwrites an earlier one.
		Map<String, List<String>> rows = new HashMap<>();
		for (String line : out.split("\n"))
			if (line.startsWith("MEASURE|"))
			{
				// The -1 limit keeps trailing empty fields, so a row ending in "|" keeps its full
				// length. Field 1, the test name, is dropped and field 2 becomes the key.
				String[] f = line.split("\\|", -1);
				rows.put(f[2], Arrays.asList(f).subList(3, f.length));
			}
		return rows;
	}

	static String sh(String cmd) throws Exception
	{
		// Running under sh -c lets cmd use pipes and redirections; stderr is not read.
		Process p = new ProcessBuilder("sh", "-c", cmd).start();
		// All of stdout is read before waitFor, so a full pipe cannot stall the child; trim drops
		// the final newline.
		String out = new String(p.getInputStream().readAllBytes()).trim();
		p.waitFor();
		return out;
	}

	/** What a class's main prints in a JVM of its own whose PATH starts with dir, where a case writes commands. */
	static String runWithPath(Path dir, String cls) throws Exception
	{
		// The PATH prefix applies only to that child, which runs cls's main on this JVM and
		// classpath. 2>&1 merges stderr into the output, but rows() keeps only the MEASURE lines.
		return sh("PATH=" + dir + ":$PATH '" + System.getProperty("java.home") + "/bin/java' -cp '"
				+ System.getProperty("java.class.path") + "' " + cls + " 2>&1");
	}

	static void script(Path dir, String name, String body) throws Exception
	{
		Files.writeString(dir.resolve(name), "#!/bin/sh\n" + body);
		// The shebang added above and the execute bit let a PATH lookup run the file as a command.
		dir.resolve(name).toFile().setExecutable(true);
	}

	static double d(List<String> row, int i)
	{
		return Double.parseDouble(row.get(i));
	}

	static void assertRow(String expected, List<String> row)
	{
		assertEquals(expected, String.join("|", row));
	}

	@Test
	void osMemoryByKstatPagesAndByVmstat() throws Exception
	{
		assumeTrue(new File("/usr/bin/kstat").exists(), "stubs/install.sh places /usr/bin/kstat");
		// MemTotal is in kB, so dividing by 1024 gives MB to compare with field 0.
		double totalMb = Double.parseDouble(sh("awk '/^MemTotal:/ { print $2 }' /proc/meminfo")) / 1024;
		List<String> row = rows(StdoutCapture.of(() -> EgTestRunner.main(new String[] { "OSMemoryTest", "-measureCount", "8" }))).get("");
		assertEquals(8, row.size(), row.toString());
		assertEquals(totalMb, d(row, 0), 1);
		// Field 0 is the sum of fields 1 and 2, and field 3 is field 1 as a percent of field 0.
		assertEquals(d(row, 0), d(row, 1) + d(row, 2), 0.01);
		assertEquals(d(row, 1) * 100 / d(row, 0), d(row, 3), 0.001);
		// The eighth value stays at -5.0, the marker the tests use for an unknown value.
		assertEquals("-5.0", row.get(7));
		// without a page size the test reads vmstat's free column and prtconf's memory size
		OSMemoryTest t = new OSMemoryTest(new String[0]);
		// A new instance takes its page size from getconf PAGESIZE.
		assertEquals(Double.parseDouble(sh("getconf PAGESIZE")), t.page);
		// -5 is the no-page-size case, which prints only four values with a whole-MB total.
		t.page = -5;
		row = rows(StdoutCapture.of(() -> t.computeMeasures(new Hashtable()))).get("");
		assertEquals(4, row.size(), row.toString());
		assertEquals(Math.floor(totalMb), d(row, 0));
		assertEquals(d(row, 0), d(row, 1) + d(row, 2), 0.01);
		// vmstat gives nothing: free, used and used % stay unknown
		t.egutil = new EgUtilities() {
			public ArrayList getCommandOutputLines(String cmd, boolean logErrors)
			{
				// Only commands starting with vmstat get an empty list; the rest reach the real
				// runner, so the total is still found.
				return cmd.startsWith("vmstat") ? new ArrayList() : super.getCommandOutputLines(cmd, logErrors);
			}
		};
		row = rows(StdoutCapture.of(() -> t.computeMeasures(new Hashtable()))).get("");
		assertRow(Math.floor(totalMb) + "|-5.0|-5.0|-5.0", row);
	}

	@Test
	void processorInfoGivesOneRowPerCpu() throws Exception
	{
		assumeTrue(new File("/usr/sbin/psrinfo").exists(), "stubs/install.sh places /usr/sbin/psrinfo");
		Map<String, List<String>> rows = rows(StdoutCapture.of(() -> ProcessorInfo_cf.main(new String[0])));
		// Descriptors are the processor numbers 0 to cpus - 1, so the last one is looked up.
		int cpus = Runtime.getRuntime().availableProcessors();
		assertEquals(cpus, rows.size(), rows.toString());
		List<String> row = rows.get(String.valueOf(cpus - 1));
		assertEquals(8, row.size());
		// Field 5 is a clock such as "2400 MHz", field 1 begins with field 6 and a comma, and
		// field 0 is uname -m's output after a leading space.
		assertTrue(row.get(5).matches("\\d+ MHz"), row.toString());
		assertTrue(row.get(1).startsWith(row.get(6) + ","), row.toString());
		assertEquals(" " + sh("uname -m"), row.get(0));
	}

	@Test
	void nwAdapterGivesEachInterfaceItsState() throws Exception
	{
		Map<String, List<String>> rows = rows(StdoutCapture.of(() -> NwAdapterTest_cf.main(new String[0])));
		String[] ifs = new File("/sys/class/net").list();
		// Both sides are compared as sorted sets, so the row order does not matter.
		assertEquals(new java.util.TreeSet<>(Arrays.asList(ifs)), new java.util.TreeSet<>(rows.keySet()));
		for (String i : ifs)
		{
			// stderr is discarded, so a failed read gives an empty string and counts as not up.
			boolean up = "1".equals(sh("cat /sys/class/net/" + i + "/carrier 2>/dev/null"));
			assertEquals(up ? "RUNNING" : "-", rows.get(i).get(0), i);
		}
	}

	@Test
	void nwAdapterTakesTheMacAfterTheAtOfArp() throws Exception
	{
		Path dir = Files.createTempDirectory("nwadapter");
		// which answers with the path of solaris-sh. That script picks its output by its second
		// argument: an ifconfig command gets the flags line, and anything else gets the arp-style
		// line.
		script(dir, "which", "echo " + dir + "/solaris-sh\n");
		script(dir, "solaris-sh", "case \"$2\" in\nifconfig*) echo 'e1000g0: flags=1000843<UP,BROADCAST,RUNNING,MULTICAST,IPv4> mtu 1500' ;;\n"
				+ "*) echo 'data1 (192.0.2.10) at 0:14:4f:aa:bb:cc permanent published' ;;\nesac\n");
		// The MAC is the token after "at", and the third field stays "-".
		assertRow("RUNNING|0:14:4f:aa:bb:cc|-", rows(runWithPath(dir, "NwAdapterTest_cf")).get("e1000g0"));
	}

	@Test
	void ipSettingsGiveAddressMaskGatewaysAndDns() throws Exception
	{
		Map<String, List<String>> rows = rows(StdoutCapture.of(() -> IpSettings_cf.main(new String[0])));
		String dev = sh("ip -4 route show default | awk '{ print $5; exit }'");
		assumeTrue(dev.length() > 0, "a default route");
		String[] addr = sh("ip -o -4 addr show dev " + dev + " | awk '{ print $4; exit }'").split("/");
		// The prefix length becomes a hex mask; for /24, 0xffffffff << 8, cut to 32 bits, is
		// ffffff00.
		String mask = Long.toHexString(0xffffffffL << (32 - Integer.parseInt(addr[1])) & 0xffffffffL);
		// Nameservers are joined with ", ", and an empty list is expected as "-".
		String dns = String.join(", ", sh("awk '$1 == \"nameserver\" { print $2 }' /etc/resolv.conf").split("\n"));
		// Expected layout: four "-", then address, mask, default gateway, "-", nameservers and
		// "-".
		assertRow("-|-|-|-|" + addr[0] + "|" + mask + "|" + sh("ip -4 route show default | awk '{ print $3; exit }'")
				+ "|-|" + (dns.isEmpty() ? "-" : dns) + "|-", rows.get(dev));
		assertFalse(rows.containsKey("lo"));
	}

	@Test
	void ipSettingsKeepAnInterfaceWhoseNetmaskLineIsItsLast() throws Exception
	{
		// as a user other than root, ifconfig prints no ether line after the inet line
		Path dir = Files.createTempDirectory("ipsettings");
		// The second interface's inet line is the last line of the output, with nothing after it
		// to close its block.
		script(dir, "ifconfig", "cat <<'EOF'\ne1000g0: flags=1000843<UP,BROADCAST,RUNNING,MULTICAST,IPv4> mtu 1500 index 2\n"
				+ "\tinet 192.0.2.10 netmask ffffff00 broadcast 192.0.2.255\n"
				+ "e1000g1: flags=1000843<UP,BROADCAST,RUNNING,MULTICAST,IPv4> mtu 1500 index 3\n"
				+ "\tinet 198.51.100.7 netmask ffffff80 broadcast 198.51.100.127\nEOF\n");
		Map<String, List<String>> rows = rows(runWithPath(dir, "IpSettings_cf"));
		// Fields 4 and 5 are the address and the mask.
		assertEquals("192.0.2.10|ffffff00", String.join("|", rows.get("e1000g0").subList(4, 6)), rows.toString());
		assertEquals("198.51.100.7|ffffff80", String.join("|", rows.get("e1000g1").subList(4, 6)));
	}

	@Test
	void servicesInfoListsTheTliServices() throws Exception
	{
		Path conf = Path.of("/etc/inet/inetd.conf");
		assumeTrue(Files.exists(conf), "stubs/install.sh places /etc/inet/inetd.conf");
		Map<String, List<String>> rows = rows(StdoutCapture.of(() -> ServicesInfo_cf.main(new String[0])));
		List<String> tli = new ArrayList<>();
		for (String line : Files.readAllLines(conf))
			if (!line.startsWith("#") && line.contains("tli") && !line.contains("internal"))
			{
				String[] t = line.trim().split("\\s+");
				tli.add(t[0] + "_" + t[2]);
				assertRow(t[0] + "_" + t[2] + "|" + t[5] + "|-|" + t[4] + "|-|-", rows.get(t[0] + "_" + t[2]));
			}
		// No row other than these TLI services is printed.
		assertEquals(tli.size(), rows.size(), rows.toString());
	}

	@Test
	void semaphoreBaseCollectsTheSysdefTunables() throws Exception
	{
		assumeTrue(new File("/usr/sbin/sysdef").exists(), "stubs/install.sh places /usr/sbin/sysdef");
		assertTrue(new SemaphoreBase(new String[0]).computeValues());
		// computeValues fills the static datacoll, and exactly 15 tunables are expected in it.
		assertEquals(15, SemaphoreBase.datacoll.size(), SemaphoreBase.datacoll.toString());
		String[] sem = sh("cat /proc/sys/kernel/sem").split("\\s+");
		// SEMMNI is the fourth number in /proc/sys/kernel/sem, SHMMAX is shmmax as read, and
		// NSTRPUSH is always 9.
		assertEquals(sem[3], SemaphoreBase.datacoll.get("SEMMNI"));
		assertEquals(sh("cat /proc/sys/kernel/shmmax"), SemaphoreBase.datacoll.get("SHMMAX"));
		assertEquals("9", SemaphoreBase.datacoll.get("NSTRPUSH"));
	}

	@Test
	void unixTablesGiveUsedSizeAndPercentPerTable() throws Exception
	{
		List<String> row = rows(StdoutCapture.of(() -> UnixTablesTest.main(new String[0]))).get("");
		// Twelve values: three triples of used, size and percent, then two more that are 0.0.
		assertEquals(12, row.size(), String.valueOf(row));
		assertEquals(sh("cat /proc/sys/kernel/pid_max"), row.get(1).replace(".0", ""));
		// For i = 0, 3, 6, field i + 2 must equal field i * 100 / field i + 1.
		for (int i = 0; i < 9; i += 3)
			assertEquals(d(row, i) * 100 / d(row, i + 1), d(row, i + 2), 1e-9, row.toString());
		assertEquals("0.0", row.get(10));
		assertEquals("0.0", row.get(11));
	}

	@Test
	void zfsRowsPerFileSystemWithSnapshotsAndClones() throws Exception
	{
		assumeTrue(new File("/usr/sbin/zfs").exists(), "stubs/install.sh places /usr/sbin/zfs");
		Map<String, List<String>> rows = rows(StdoutCapture.of(() -> EgTestRunner.main(new String[] { "ZFSDiskusageTest" })));
		// Example from rpool/data: used 4.0 over total 24.6, which is avail 20.6 plus used 4.0,
		// gives 16.26 percent.
		assertEquals(3, rows.size(), rows.toString());
		// avail, used, refer, total, used %, snapshots, their GB, clones, their GB, compression, ratio, quota
		assertRow("20.6|4.0|3.2|24.6|16.260162601626014|1.0|0.78|1.0|0.01|1.0|2.1|50.0", rows.get("rpool/data"));
		// rpool/export's second clone has a hyphen in its name
		assertRow("20.6|2.25|1.5|22.85|9.846827133479213|2.0|0.41|2.0|0.01|1.0|1.52|20.0", rows.get("rpool/export"));
		// only rpool's own snapshot, not those of the file systems under it
		assertRow("20.6|9.4|0.0|30.0|31.333333333333336|1.0|0.05|0.0|0.0|0.0|1.0|0.0", rows.get("rpool"));
	}

	@Test
	void temperaturesAndTheirStatusPerSensor() throws Exception
	{
		// Both runs print into one capture, so the whole sequence of rows, and their order, is
		// checked.
		String out = StdoutCapture.of(() -> {
			EgTestRunner.main(new String[] { "TemperatureTest" });
			EgTestRunner.main(new String[] { "TempStatusTest" });
		});
		assertEquals("MEASURE|TemperatureTest|CPU0|53.0\nMEASURE|TemperatureTest|CPU1|61.0\nMEASURE|TemperatureTest|MB|28.0\n"
				+ "MEASURE|TempStatusTest|CPU0|1.0\nMEASURE|TempStatusTest|CPU1|0.0\nMEASURE|TempStatusTest|MB|1.0\n", out);
		// The prtdiag output has no fan section, so this gives an empty list.
		assertEquals(new ArrayList(), new RunPrtdiag(new String[0]).runPrtdiag("fan"));
	}
}
