/*
 * Starts the local web service from VSphereStandIn on a port chosen in advance, with a users file,
 * and points EgInstallInfo's install directory at a temporary home. The tests open sessions in two
 * ways: open makes sessions the agent does not record, and open25 makes sessions recorded in
 * VmSessionInfo under the service URL. The tests then run TerminateUserSession,
 * Terminate25UserSession, TerminateVmSessionExample and vSphereValidator, and check through alive
 * which sessions ended. Both the port and the install directory are shared static state. The
 * install directory is global, so stop restores it.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.eg.VmSessionInfo;
import com.sun.net.httpserver.HttpServer;
import com.vmware.vim25.mo.ServiceInstance;

import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * TerminateUserSession, Terminate25UserSession (through their mains and TerminateVmSessionThread's
 * example) and vSphereValidator against the vSphere stand-in: which sessions end, which stay.
 */
public class VSphereSessionsTest
{
	@TempDir
	static Path dir;
	static HttpServer server;
	static int port;
	static String oldHome;

	@BeforeAll
	static void start() throws Exception
	{
		Path data = Files.createDirectories(dir.resolve("data"));
		Files.copy(Paths.get("stubs/data/vsphere/about"), data.resolve("about"));
		// One user|password pair per line after a comment line. The domain-qualified root entry
		// lets a test log in under a domain prefix and check that termination ignores the domain.
		Files.write(data.resolve("users"), "# user|password\nroot|vmware1!\nVSPHERE\\root|vmware1!\nother|secret\nadministrator@vsphere.local|Passw0rd!\n".getBytes());
		// The port is taken from a bound-then-closed socket because url() and args() need it
		// before the server exists.
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		server = VSphereStandIn.start(port, data.toFile(), null, null);
		// The previous install directory is kept so that stop can restore it for other test
		// classes that read it.
		oldHome = EgInstallInfo.getInstallDir();
		EgInstallInfo.setInstallDir(dir.resolve("home").toString());
	}

	@AfterAll
	static void stop()
	{
		server.stop(0);
		EgInstallInfo.setInstallDir(oldHome);
	}

	static String url(String path)
	{
		return "http://127.0.0.1:" + port + path;
	}

	/** A session opened outside the agent (not recorded). */
	static ServiceInstance open(String user, String password) throws Exception
	{
		return new ServiceInstance(new URL(url("/sdk")), user, password, true);
	}

	/** A session the agent opened (recorded in VmSessionInfo). */
	static ServiceInstance open25(String user) throws Exception
	{
		Vm25Connection vc = new Vm25Connection();
		// getEsxConnection returns true when the login succeeds. Vm25Connection keeps the live
		// session in si, and the session is recorded under this URL, as the size checks in
		// terminate25EndsOnlyTheRecordedSessions show.
		assertTrue(vc.getEsxConnection(new URL(url("/sdk/vimService")), user, "vmware1!"));
		return vc.si;
	}

	static boolean alive(ServiceInstance si)
	{
		try
		{
			// Any call that fails counts as an ended session, whatever the cause of the failure.
			si.currentTime();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	static String[] args(String user, String password)
	{
		// The order is host, user, password, ssl flag ("no") and web port; index 4 is the port,
		// which mistakes overwrites.
		return new String[] { "127.0.0.1", user, password, "no", "" + port };
	}

	@Test
	void terminateUserSessionEndsTheUsersOtherSessions() throws Exception
	{
		ServiceInstance a = open("root", "vmware1!"), b = open("root", "vmware1!"), d = open("VSPHERE\\root", "vmware1!");
		ServiceInstance other = open("other", "secret");
		// the configured user's domain, as the sessions' users' domains, is left out of the compare
		String out = StdoutCapture.of(() -> TerminateUserSession.main(args("VSPHERE\\root", "vmware1!")));
		assertEquals("", out);
		// All three sessions end: the two plain root sessions and the domain-qualified one,
		// because domains are dropped before the names are compared.
		assertFalse(alive(a) || alive(b) || alive(d));
		assertTrue(alive(other));
		ServiceInstance sso = open("administrator@vsphere.local", "Passw0rd!"); // listed as VSPHERE.LOCAL\administrator
		StdoutCapture.of(() -> TerminateUserSession.main(args("administrator@vsphere.local", "Passw0rd!")));
		assertFalse(alive(sso));
	}

	@Test
	void terminate25EndsOnlyTheRecordedSessions() throws Exception
	{
		ServiceInstance a = open25("root"), d = open25("VSPHERE\\root");
		ServiceInstance notRecorded = open("root", "vmware1!");
		// Both recorded sessions are keyed by the same service URL.
		assertEquals(2, VmSessionInfo.getVariables(url("/sdk/vimService")).size());
		String out = StdoutCapture.of(() -> Terminate25UserSession.main(args("VSPHERE\\root", "vmware1!")));
		assertEquals(" [Terminate25UserSession] sessions terminated for root\n", out);
		assertFalse(alive(a) || alive(d));
		assertTrue(alive(notRecorded));
		// Ending the recorded sessions also removes their records.
		assertEquals(0, VmSessionInfo.getVariables(url("/sdk/vimService")).size());
	}

	@Test
	void threadRunsEitherJob() throws Exception
	{
		ServiceInstance a = open("root", "vmware1!");
		// The first argument picks the job: with "1" the example ends an unrecorded session, as
		// TerminateUserSession does; with "2" it ends a recorded one, as Terminate25UserSession
		// does.
		String[] argv = { "1", "127.0.0.1", "root", "vmware1!", "no", "" + port };
		StdoutCapture.of(() -> TerminateVmSessionExample.main(argv));
		assertFalse(alive(a));
		ServiceInstance b = open25("root");
		argv[0] = "2";
		StdoutCapture.of(() -> TerminateVmSessionExample.main(argv));
		assertFalse(alive(b));
	}

	@Test
	void validatorChecksEachEsxEntry() throws Exception
	{
		int closed;
		try (ServerSocket s = new ServerSocket(0))
		{
			closed = s.getLocalPort();
		}
		// Each ESX line gives the test name, the reporting name twice, the port and the password.
		// The three entries differ only in port or password, so each validation result can be
		// traced to one cause.
		String entry = "EsxMemoryTest::%s=%s,EsxMemoryTest -host 127.0.0.1 -webPort %d -Esx_user root -Esx_password %s -ssl false\n";
		// The validator reads eg_agents.ini under agent/config of the install directory set in
		// start.
		Path ini = Files.createDirectories(dir.resolve("home/agent/config")).resolve("eg_agents.ini");
		Files.write(ini, ("[ESX]\n" + String.format(entry, "good", "good", port, "vmware1!") + String.format(entry, "badpw", "badpw", port, "x")
				+ String.format(entry, "closed", "closed", closed, "vmware1!") + "[OTHER]\nDiskTest::d=d,DiskTest -host 127.0.0.1\n").getBytes());
		String out = StdoutCapture.of(() -> vSphereValidator.main(new String[0]));
		assertTrue(out.contains("Reporting Name : good\n[vSphere Connectivity$#$OK, Host IP/Name$#$OK, Web Port$#$OK]"), out);
		assertTrue(out.contains("Reporting Name : badpw\n"), out);
		assertTrue(out.contains("[vSphere Connectivity$#$Invalid username/password; logon denied, Host IP/Name$#$OK, Web Port$#$OK]"), out);
		assertTrue(out.contains("Reporting Name : closed\n[vSphere Connectivity$#$Failed, Host IP/Name$#$OK, Web Port$#$vSphere web port "
				+ closed + " does not accept connections]"), out);
		// With no [ESX] section left, the validator prints only the not-managed message.
		Files.write(ini, "[OTHER]\nDiskTest::d=d,DiskTest -host 127.0.0.1\n".getBytes());
		assertEquals("vSphere components are not managed in this agent.\n", StdoutCapture.of(() -> vSphereValidator.main(new String[0])));
	}

	@Test
	void mistakes() throws Exception
	{
		assertEquals("Usage :java TerminateUserSession <vcip> <user> <pass> <ssl> <webPort>\n",
				StdoutCapture.of(() -> TerminateUserSession.main(new String[] { "127.0.0.1", "root" })));
		assertEquals("Usage :java Terminate25UserSession <vcip> <user> <pass> <ssl> <webport>\n",
				StdoutCapture.of(() -> Terminate25UserSession.main(new String[] { "127.0.0.1" })));
		String[] closed = args("root", "vmware1!");
		try (ServerSocket s = new ServerSocket(0))
		{
			closed[4] = "" + s.getLocalPort();
		}
		// A refused port gives a fixed message from TerminateUserSession; Terminate25UserSession's
		// message comes from Vm25Connection.
		assertEquals("Exception occured in [TerminateUserSession] while connecting to the server\n",
				StdoutCapture.of(() -> TerminateUserSession.main(closed)));
		assertTrue(StdoutCapture.of(() -> Terminate25UserSession.main(closed)).startsWith("Exception occured in [Vm25Connection] while connecting"));
	}
}
