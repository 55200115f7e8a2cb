/*
 * Copies the data files into a temporary directory and starts the local web service from
 * VSphereStandIn on that copy. The tests then run host-configuration, vCenter, alarm and hostd-log
 * classes against it, either through their mains, directly, or in a child JVM, and check the
 * MEASURE, ERROR and DDLINE rows they print. All tests share the static directory, the server and
 * the two positional argument arrays esx and vc; tests change single positions of these arrays
 * only on clones. Tests that rewrite the firewall, alarms or rotated hostd.log copies put the
 * originals back, so later tests read the original data.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The host configuration, vCenter, alarm and hostd log tests against the vSphere web service stand-in. */
public class VSphereConfigTest
{
	@TempDir
	static Path dir;
	static HttpServer server;
	/**
	 * Both arrays are positional: index 3 is the web port and index 7 the password; in esx, index
	 * 9 is the search pattern value. Tests overwrite these slots on clones.
	 */
	static String[] esx, vc;

	@BeforeAll
	static void start() throws Exception
	{
		// listFiles returns null when the directory is missing, so start fails with a
		// NullPointerException rather than running the tests on no data.
		for (File f : new File("stubs/data/vsphere").listFiles())
			Files.copy(f.toPath(), dir.resolve(f.getName()));
		// Port 0 lets the system pick a free port, which the next line reads back so the arguments
		// point at this server.
		server = VSphereStandIn.start(0, dir.toFile(), null, null);
		String port = String.valueOf(server.getAddress().getPort());
		// The search pattern defines three named groups; as the hostd tests show, "all" makes
		// informations count every new line, for example 2.0 for two appended lines.
		esx = new String[] { "-host", "127.0.0.1", "-webPort", port, "-Esx_user", "root", "-Esx_password", "vmware1!",
				"-searchpattern", "errors:*error*,warnings:*warning*,informations:all", "-measurePeriod", "2" };
		vc = new String[] { "-host", "127.0.0.1", "-webPort", port, "-Esx_user", "administrator@vsphere.local", "-Esx_password", "Passw0rd!",
				"-rptName", "vc01", "-measurePeriod", "2" };
	}

	@AfterAll
	static void stop()
	{
		server.stop(0);
	}

	static String main(String cls, String[] args) throws Exception
	{
		// The (Object) cast passes args as the single String[] parameter of main instead of
		// spreading it as varargs. Any exception from main reaches the caller wrapped by
		// reflection.
		return StdoutCapture.of(() -> Class.forName(cls).getMethod("main", String[].class).invoke(null, (Object) args));
	}

	static void append(String file, String line) throws Exception
	{
		// APPEND does not create the file, so the target must already exist in dir; a newline is
		// added so the next append starts a new line.
		Files.write(dir.resolve(file), (line + "\n").getBytes(), StandardOpenOption.APPEND);
	}

	static String now(long offsetMs)
	{
		// The pattern and the UTC zone give the same layout as the timestamps in the alarm data,
		// e.g. now(-1000) is the instant one second ago with millisecond precision and a literal
		// Z.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(System.currentTimeMillis() + offsetMs));
	}

	/** Runs the runner in its own JVM; after the first cycle's last row (firstEnd) it appends a line (NOW: the time then) to a data file. */
	static String runnerWithAppend(String[] args, String firstEnd, String file, String line) throws Exception
	{
		Process p = ChildJvm.start(dir.toString(), args);
		BufferedReader in = ChildJvm.lines(p);
		StringBuilder out = new StringBuilder();
		// Reads the child's output until it exits, which happens only after all requested cycles
		// are done.
		for (String l; (l = in.readLine()) != null;)
		{
			out.append(l).append('\n');
			// Only the first MEASURE row ending in firstEnd triggers the append. Setting line to
			// null afterwards stops the same row in later cycles from appending again. The
			// appended text therefore lands between the first and second cycle, and the second
			// cycle's counts include it.
			if (l.startsWith("MEASURE") && l.endsWith(firstEnd) && line != null)
			{
				append(file, line.replace("NOW", now(0)));
				line = null;
			}
		}
		p.waitFor();
		return out.toString();
	}

	static String[] join(String[] a, String... b)
	{
		// copyOf pads b with nulls up to the full length, and arraycopy fills that tail with a.
		// For example, join(esx, "EgTestRunner", "VmHostdLogTest") puts the two class names first,
		// followed by all the esx arguments.
		String[] all = java.util.Arrays.copyOf(b, b.length + a.length);
		System.arraycopy(a, 0, all, b.length, a.length);
		return all;
	}

	@Test
	void hostConfigurationTests() throws Exception
	{
		assertTrue(main("VmhConfigParam_cf", esx).contains("MEASURE|VmhConfigParam_cf|Disk::UseDeviceReset|true\n"));
		String cpu = main("VmhCpuSettings_cf", esx);
		// The CPU output must have exactly three lines, so extra or missing rows fail as well as a
		// wrong value.
		assertTrue(cpu.contains("|##E##~M~Cpu.Quantum|200\n") && cpu.split("\n").length == 3, cpu);
		assertTrue(main("VmhDiskSettings_cf", esx).contains("|##E##~M~Disk.MaxLUN|1024\n"));
		assertTrue(main("VmhFileSettings_cf", esx).contains("|##E##~M~FileSystem.LockRetryCount|4\n"));
		String fw = main("VmhFirewallConfig_cf", esx);
		// the NTP Client ruleset takes the NTP Daemon service's state; a ruleset without a service "-"
		assertTrue(fw.contains("|SSH Server|true|22|-|tcp|Running\n") && fw.contains("|NTP Client|true|-|123|udp|Stopped\n")
				&& fw.contains("|vSphere Web Client|true|443,902|-|tcp|-\n"), fw);
		assertEquals("MEASURE|VmhDnsInfo_cf|| false| lab.local| esx01| lab.local,corp.local| vmk0| 10.0.0.1| 10.0.0.2| 10.0.0.3| vmk0|-|-\n",
				main("VmhDnsInfo_cf", esx));
		assertTrue(main("VmhESXInfo_cf", esx).contains("MEASURE|VmhESXInfo_cf|| esx01.lab.local| VMware ESXi 6.0.0 build-3620759| 2.4 Ghz| 24|131072.0 MB| 3| 1|"
				+ " connected| false|Yes| Dell Inc.| Intel(R) Xeon(R) CPU E5-2620 v3 @ 2.40GHz\n"));

		String[] badPassword = esx.clone();
		// Only the password slot changes, so the login error below comes from the credential check
		// and not from the host or port.
		badPassword[7] = "wrong";
		assertEquals("ERROR|VmhFirewallConfig_cf|Login to the vSphere web service of 127.0.0.1 failed: Cannot complete login due to an incorrect user name or password.\n",
				main("VmhFirewallConfig_cf", badPassword));
		Path rules = dir.resolve("firewall");
		byte[] kept = Files.readAllBytes(rules);
		// An empty firewall file must make computeMeasures print nothing and set configError. The
		// saved bytes are written back at the end so other tests see the original rules.
		Files.write(rules, new byte[0]);
		VmhFirewallConfig_cf empty = new VmhFirewallConfig_cf(esx);
		assertEquals("", StdoutCapture.of(() -> empty.computeMeasures(new Hashtable())));
		assertTrue(empty.configError);
		Files.write(rules, kept);
	}

	@Test
	void vCenterConfigurationTests() throws Exception
	{
		String lic = main("VC4LicenseDetails_cf", vc);
		assertTrue(lic.contains("|VMware vSphere 6 Enterprise Plus|VMware ESX Server|AAAAA-BBBBB-CCCCC-DDDDD-EEEEE|Never|vMotion, Storage vMotion, High Availability|production|8 cpuPackage|4\n")
				&& lic.contains("|VMware vCenter Server 6 Standard|VMware VirtualCenter Server|FFFFF-GGGGG-HHHHH-IIIII-JJJJJ|Wed Jun 30 00:00:00 UTC 2027|vCenter Linked Mode|-|1 server|0\n"), lic);
		assertEquals("MEASURE|VCActiveDirectory_cf||60 seconds|Enabled|5000 Users & Groups|Enabled|1440 minutes\n", main("VCActiveDirectory_cf", vc));

		String[] closed = vc.clone();
		// Binding port 0 and closing the socket right away leaves a port that nothing listens on,
		// so the login fails with a refused connection.
		try (ServerSocket s = new ServerSocket(0))
		{
			closed[3] = String.valueOf(s.getLocalPort());
		}
		assertEquals("ERROR|VC4LicenseDetails_cf|Login to the vSphere web service of 127.0.0.1 failed: Connection refused\n", main("VC4LicenseDetails_cf", closed));
	}

	@Test
	void alarmRecordsAndTheRecentRule() throws Exception
	{
		// The test is built directly rather than through main so that its alarm lists can be read
		// between the two cycles.
		VCAlarmTest t = new VCAlarmTest(vc);
		// within the measure period before the first cycle: recent; its entity is the root folder, named by -rptName
		String recent = now(-1000);
		append("alarms", "group-d1|Folder|Host connection failure|yellow|" + recent + "|true|root");
		try
		{
			String out = StdoutCapture.of(() -> t.computeMeasures(new Hashtable()));
			// total, recent, info, unknown, warning, critical; then the recent four
			assertEquals("MEASURE|VCAlarmTest||5.0|1.0|0.0|1.0|3.0|1.0|0.0|0.0|1.0|0.0\n", out);
			// Each alarm entry is entity~!~severity~!~name followed by more fields after "#@#";
			// the split keeps only the part before the first "#@#".
			assertEquals("esx01.lab.local~!~critical~!~Host CPU usage", t.ht_criticalAlarm.get(0).toString().split("#@#")[0]);
			assertTrue(t.ht_warmAlarm.toString().contains("web01~!~warning~!~Virtual machine memory usage#@#"), t.ht_warmAlarm.toString());
			assertTrue(t.ht_warmAlarm.toString().contains("san-lun01~!~warning~!~Datastore usage on disk#@#"));
			assertTrue(t.ht_unknownAlarm.get(0).toString().startsWith("vc01~!~unknown~!~License inventory monitoring#@#"));
			assertTrue(t.ht_recentAlarm.get(0).toString().startsWith("vc01~!~warning~!~Host connection failure#@#")
					&& t.ht_recentAlarm.get(0).toString().endsWith("#@#true~!~root"));
			// the next cycle's window starts where this one ended: the same alarm is no longer recent
			out = StdoutCapture.of(() -> t.computeMeasures(new Hashtable()));
			assertEquals("MEASURE|VCAlarmTest||5.0|0.0|0.0|1.0|3.0|1.0|0.0|0.0|0.0|0.0\n", out);
		}
		finally
		{
			// Runs in finally so that the appended alarm row is removed even when an assertion
			// fails.
			Files.copy(new File("stubs/data/vsphere/alarms").toPath(), dir.resolve("alarms"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@Test
	void hostdLogThroughTheRunnerWithDetails() throws Exception
	{
		// The first cycle's informations row triggers the append of one error line and one warning
		// line. The second cycle then reports 1 error, 1 warning and 2 informations.
		String out = runnerWithAppend(join(esx, "EgTestRunner", "VmHostdLogTest", "-cycles", "2"), "|informations|0.0", "hostd.log",
				"2026-12-16T07:00:01.000Z ERROR hostd[1] Failed to open disk scsi0:1\n2026-12-16T07:00:02.000Z warning hostd[1] Task is slow");
		assertTrue(out.contains("MEASURE|VmHostdLogTest|errors|0.0\nMEASURE|VmHostdLogTest|warnings|0.0\nMEASURE|VmHostdLogTest|informations|0.0\n"
				+ "MEASURE|VmHostdLogTest|errors|1.0\nMEASURE|VmHostdLogTest|warnings|1.0\nMEASURE|VmHostdLogTest|informations|2.0\n"), out);
		// details for errors and warnings; informations only with -Show_information_DD
		assertTrue(out.contains("|+errors|||\nDDLINE|2026-12-16T07:00:01.000Z ERROR hostd[1] Failed to open disk scsi0:1\n")
				&& out.contains("|+warnings|||\nDDLINE|2026-12-16T07:00:02.000Z warning hostd[1] Task is slow\n") && !out.contains("+informations"), out);
	}

	@Test
	void hostdLogPatternHoldingTheLettersAllTakesOnlyItsLines() throws Exception
	{
		String[] args = esx.clone();
		// The group is named installs and uses the pattern *install*. The expected count of 1.0
		// shows that only the line matching the pattern is counted, and that "Installing" matches
		// regardless of case.
		args[9] = "installs:*install*";
		VmHostdLogTest t = new VmHostdLogTest(args);
		StdoutCapture.of(() -> t.computeMeasures(new Hashtable())); // the first cycle only notes where the log ends
		append("hostd.log", "2026-12-16T07:00:01.000Z info hostd[1] Task is slow\n2026-12-16T07:00:02.000Z info hostd[1] Installing vib");
		assertEquals("MEASURE|VmHostdLogTest|installs|1.0\n", StdoutCapture.of(() -> t.computeMeasures(new Hashtable())));
	}

	@Test
	void hostdLogReadFromItsStartAfterRotation() throws Exception
	{
		VmHostdLogTest t = new VmHostdLogTest(esx);
		// The first call only records the current end of the log and reports no new lines.
		t.realComputeMeasures(null); // the first cycle only notes where the log ends
		// The file becomes shorter than the recorded offset, which the test treats as a rotated
		// log: the next read starts from offset 0.
		Files.write(dir.resolve("hostd.log"), "after rotation\n".getBytes()); // a shorter log: read from its start
		t.realComputeMeasures(null);
		assertEquals("[after rotation]", t.getNewLines().toString());
		// Puts the original log back for the tests that follow.
		Files.copy(new File("stubs/data/vsphere/hostd.log").toPath(), dir.resolve("hostd.log"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	}

	@Test
	void vmGuestTestTakesTheGuestsFromTheWebService() throws Exception
	{
		// Runs in a child JVM; esx[3] is the port of this server.
		String out = ChildJvm.run(dir.toString(), join(new String[] { "-host", "127.0.0.1", "-Esx_user", "root", "-Esx_password", "vmware1!",
				"-webPort", esx[3], "-Report_Powered_On", "yes" }, "EgTestRunner", "VmGuestTest"));
		// power codes: 1 on, 0 off, 2 suspended
		for (String row : new String[] { "|web01|1.0|", "|db01|0.0|", "|app01|2.0|", "|w2k12-template|0.0|" })
			assertTrue(out.contains("MEASURE|VmGuestTest" + row), out);
		// mail01 exists in the data but belongs to another host, so it must not appear as a guest
		// of this one.
		assertFalse(out.contains("|mail01|"), out); // on the other host
	}
}
