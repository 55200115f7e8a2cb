/*
 * Runs the service console tests in child JVMs whose STUB_DATA is a fresh copy of stubs/data/esx,
 * so each test can edit esxtop, vms and the other files without touching the originals. runner
 * builds EgTestRunner arguments with -sudocmd env, so the commands run through env. rows maps each
 * descriptor to its values, and row joins a slice of them. Tests are skipped unless
 * stubs/install.sh has placed esxtop and vdf.
 */
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ESX service console tests from their starts, each in a JVM of its own (VMEsxServerBase,
 * VmHelper and ESXInfo keep static state), on a copy of stubs/data/esx; "-sudocmd env" runs
 * /usr/bin/esxtop and vmware-cmd (placed by stubs/install.sh) with that copy.
 */
public class EsxServiceConsoleTest
{
	@TempDir
	Path data;
	/**
	 * The copy that tests append to or rewrite; data above it is what the child sees as STUB_DATA.
	 */
	Path esx;

	@BeforeEach
	void copyData() throws Exception
	{
		assumeTrue(new File("/usr/bin/esxtop").exists() && new File("/usr/sbin/vdf").exists(), "run stubs/install.sh");
		esx = Files.createDirectory(data.resolve("esx"));
		for (String f : new String[] { "esxtop", "vms", "sessions", "vmfs" })
			Files.copy(Path.of("stubs/data/esx", f), esx.resolve(f));
	}

	String run(String... args) throws Exception
	{
		return ChildJvm.run(data.toString(), args);
	}

	String[] runner(String test, String... args)
	{
		// copyOf pads the four fixed words with nulls up to the full length, and arraycopy then
		// fills the rest with the caller's arguments.
		String[] all = Arrays.copyOf(new String[] { "EgTestRunner", test, "-sudocmd", "env" }, args.length + 4);
		System.arraycopy(args, 0, all, 4, args.length);
		return all;
	}

	static Map<String, List<String>> rows(String out)
	{
		// Parsed as in SolarisOsTestsTest: each descriptor maps to its list of values.
		return SolarisOsTestsTest.rows(out);
	}

	static String row(Map<String, List<String>> rows, String key, int from, int to)
	{
		assertTrue(rows.containsKey(key), key + " in " + rows.keySet());
		// from is inclusive and to exclusive; a missing key fails with the list of descriptors
		// present.
		return String.join("|", rows.get(key).subList(from, to));
	}

	static int pcpus() throws Exception
	{
		// Counts the cpuN lines in /proc/stat; the expected CPU percentages are divided by this,
		// e.g. 64 % on 4 CPUs is 16.0.
		return (int) Files.readAllLines(Path.of("/proc/stat")).stream().filter(l -> l.matches("cpu[0-9]+ .*")).count();
	}

	void append(String file, String line) throws Exception
	{
		Files.writeString(esx.resolve(file), line + "\n", StandardOpenOption.APPEND);
	}

	@Test
	void esxtopDumpGivesTheSecondSampleByColumn() throws Exception
	{
		// Run without runner, VMEsxServerBase's own main prints each counter as
		// \Group(instance)\Counter,value.
		String out = run("VMEsxServerBase", "-sudocmd", "env");
		assertTrue(out.contains("\\Group Cpu(1001:vm01)\\% Used,64.00\n"), out);
		assertTrue(out.contains("\\Network Port(DvsPortset-0:50331655:4100:vm01)\\Packets Received/sec,360.00\n"), out);
		// esxtop failing: no output to parse, and main has nothing to print
		Files.delete(esx.resolve("esxtop"));
		out = run("VMEsxServerBase", "-sudocmd", "env");
		assertTrue(out.contains("is not in expected format") && out.contains("NullPointerException"), out);
	}

	@Test
	void guestRowsPerVmWithPowerCodesExclusionsAndMhz() throws Exception
	{
		// oldvm is in esxtop but not in vms, and gets no row: six rows remain.
		append("esxtop", "Group Cpu|1009:oldvm|% Used=50.00|% System=1.00|% Wait=1.00|% Max Limited=0.00|% Ready=0.00");
		// a second port of vm01, after the other VMs' ports
		append("esxtop", "Network Port|DvsPortset-0:50331658:4101:vm01|Packets Transmitted/sec=5.00|MBits Transmitted/sec=0.00"
				+ "|Packets Received/sec=7.00|MBits Received/sec=0.00|% Outbound Packets Dropped=0.00|% Received Packets Dropped=0.00");
		// a disk of no VM, after vm03's disk: counted for none
		append("esxtop", "Physical Disk|vmhba1:0:0:0:9999|Active Commands=9|Queued Commands=9|Commands/sec=90.00|MBytes Read/sec=9.00"
				+ "|MBytes Written/sec=9.00|Average Guest MilliSec/Command=9.00");
		// -Report_Powered_On yes with an empty exclude list reports all six guests.
		Map<String, List<String>> rows = rows(run(runner("VmGuestTest", "-cycles", "2", "-measurePeriod", "1",
				"-Report_Powered_On", "yes", "-exclude_vms", "")));
		int n = pcpus();
		assertEquals(6, rows.size(), rows.keySet().toString());
		assertEquals("1.0|-5.0|" + 64.0 / n + "|" + 4.2 / n + "|" + 80.0 / n + "|0.0|" + 2.4 / n, row(rows, "vm01", 0, 7));
		assertEquals("2048.0|1536.0|410.0|20.0|0.0|0.0|0.0|1.0|256.0|256.0|1300.0|120.0", row(rows, "vm01", 7, 19));
		assertEquals("135.0|0.9|367.0|2.6|0.0|0.1|2.0|0.0|50.0|1.2|0.8|4.5", row(rows, "vm01", 19, 31));
		// each VM's own ports; disks by world id (per device per world, 5-part path); no memctl flag, no sizes
		assertEquals("-5.0|-5.0|-5.0|80.0|30.0|0.2|50.0|0.4|0.0|0.0|1.0|1.0|20.0|0.4|0.3|7.0", row(rows, "vm02", 15, 31));
		assertEquals("10.0|0.1|12.0|0.1|0.0|0.0|0.0|0.0|5.0|0.1|0.1|3.0", row(rows, "vm03", 19, 31));
		assertEquals("40.0|-5.0", row(rows, "vm04", 18, 20));
		assertEquals("0.0|-5.0|-5.0", row(rows, "web01", 0, 3));
		assertEquals("2.0", row(rows, "db01", 0, 1));

		// vm02 and WEB* are excluded, and web01 goes too. -mCount 32 gives 32 values per row; the
		// last is CPU in MHz: 10 % over n CPUs times the MHz over 100.
		rows = rows(run(runner("VmGuestTest", "-exclude_vms", "vm02,WEB*", "-mCount", "32")));
		assertEquals("[db01, vm01, vm03, vm04]", new java.util.TreeSet<>(rows.keySet()).toString());
		assertEquals("-5.0", row(rows, "db01", 0, 1));
		assertEquals(32, rows.get("vm03").size());
		assertEquals(10.0 / n * EsxHardware.getCpuMhz() / 100, Double.parseDouble(rows.get("vm03").get(31)), EsxHardware.getCpuMhz() / 1000);
		assertEquals("2.0|0.0|50.0|1.2|0.8|4.5", row(rows, "vm01", 25, 31));
	}

	@Test
	void guestRowsByUserAggregatedAndWithPoweredVms() throws Exception
	{
		// Guests with a logged-on user are named user_on_vm; vm02 keeps its own name.
		Map<String, List<String>> rows = rows(run(runner("VmGuestTest", "-Report_By_User", "yes")));
		assertEquals("[alice_on_vm01, alice_on_vm03, vm02]", new java.util.TreeSet<>(rows.keySet()).toString());
		assertEquals("-5.0|1.0|" + 64.0 / pcpus(), row(rows, "alice_on_vm01", 0, 3));
		assertEquals("-5.0|-5.0", row(rows, "vm02", 0, 2));

		// alice's vm03 swaps 8 MB, her vm01 none: the zero leaves the sum
		Path top = esx.resolve("esxtop");
		Files.writeString(top, Files.readString(top).replace("% Active Estimate=10|Swapped MBytes=0|", "% Active Estimate=10|Swapped MBytes=8|"));
		// VM*2 excludes vm02, and -Aggregate_user_sessions merges the one user's two VMs into one
		// row.
		rows = rows(run(runner("VmGuestTest", "-Report_By_User", "yes", "-Aggregate_user_sessions", "yes", "-exclude_vms", "VM*2")));
		assertEquals("[alice]", new java.util.TreeSet<>(rows.keySet()).toString());
		assertEquals("-5.0|2.0", row(rows, "alice", 0, 2));
		// Sums over vm01 and vm03, e.g. 2048 + 2048 = 4096 in the first field and 0 + 8 = 8.0 for
		// swap.
		assertEquals("4096.0|3584.0|610.0|30.0|8.0", row(rows, "alice", 7, 12));
		assertEquals("140.0|1.0|372.0", row(rows, "alice", 19, 22));

		// Adding -Report_Powered_Os and -Report_Powered_On brings back the guests without a
		// logged-on user beside the user rows.
		rows = rows(run(runner("VmGuestTest", "-Report_By_User", "yes", "-Report_Powered_Os", "yes", "-Report_Powered_On", "yes",
				"-Inside_view_using", "exe", "-domain", "CORP", "-admin_user", "mon", "-admin_password", "pw")));
		assertEquals("[alice_on_vm01, alice_on_vm03, db01, vm02, vm04, web01]", new java.util.TreeSet<>(rows.keySet()).toString());
		assertEquals("1.0|-5.0", row(rows, "vm04", 0, 2));
		assertEquals("0.0", row(rows, "web01", 0, 1));
	}

	@Test
	void guestStatusCountsAddedRemovedAndLoggedOn() throws Exception
	{
		// start is used so that each cycle's line is read as it comes and vms can be edited
		// between the two cycles.
		Process p = ChildJvm.start(data.toString(), runner("VmGuestStatusTest", "-cycles", "2", "-measurePeriod", "1", "-IsVdiServer", "yes"));
		BufferedReader out = ChildJvm.lines(p);
		assertEquals("MEASURE|VmGuestStatusTest||6.0|4.0|0.0|0.0|3.0|1.0", out.readLine());
		List<String> vms = Files.readAllLines(esx.resolve("vms"));
		// web01 is removed and app01 added before the second cycle; two fields there move from 0.0
		// to 1.0.
		vms.removeIf(l -> l.contains("|web01|"));
		vms.add("/vmfs/volumes/datastore2/app 01/app 01.vmx|app01|on|rhel5Guest|192.0.2.21"); // a path with spaces
		Files.write(esx.resolve("vms"), vms);
		assertEquals("MEASURE|VmGuestStatusTest||6.0|5.0|1.0|1.0|3.0|2.0", out.readLine());
		p.waitFor();
		// the ignore list (S1) and an excluded address leave guests out
		String line = run("VmGuestStatusTest", "-sudocmd", "env", "-ignore_vms", "app01, db01", "-Exclude_IP", "192.0.2.12");
		assertEquals("MEASURE|VmGuestStatusTest||3.0|3.0|0.0|0.0|-5.0|-5.0", line.trim());
	}

	@Test
	void diskSpacePerMountFromVdf() throws Exception
	{
		// -measureCount 5 gives five values per mount; datastore1 uses 186368 of 279552, which is
		// 66.6667 %, with 93184 free.
		Map<String, List<String>> rows = rows(run(runner("VmhDiskSpaceTest", "-measureCount", "5")));
		assertEquals("279552.0|186368.0|93184.0|66.6667|100.0", row(rows, "/vmfs/volumes/datastore1", 0, 5));
		assertEquals(5, rows.get("/").size());
		// Built directly with a sudo path that does not exist: executeTest returns false and sets
		// errorMsg.
		VmhDiskSpaceTest t = new VmhDiskSpaceTest(new String[] { "-useSudo", "yes", "-sudocmd", "/no/such/sudo" });
		assertFalse(t.executeTest());
		assertEquals("VmhDiskSpaceTest could not be executed", t.errorMsg);
	}
}
