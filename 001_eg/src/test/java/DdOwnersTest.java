/*
 * Runs three tests through EgTestRunner, in this JVM or in a child JVM, against live servers:
 * apache2 started from a generated config, an HTTP server from JmsManagementStandIn, and HTTPS and
 * HTTP servers from UcsXmlApiStandIn. Each test checks the MEASURE, DD and DDLINE lines first.
 * Then it checks the single ERROR line printed once the server is down or the password is wrong.
 * Every server is started on a free or system-chosen port and stopped in a finally block.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tests whose detailed diagnosis the _DD classes upload: ApacheNewStatTest against Debian's
 * apache2 (skipped where it is absent), JBossEgJMSTest and UCSStoraLocDiskTest against their
 * stand-ins.
 */
public class DdOwnersTest
{
	@TempDir
	Path dir;

	/**
	 * Binding port 0 lets the system pick a free port; the socket is closed at once so apache2 can
	 * listen on it.
	 */
	static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	/**
	 * Runs the given test in this JVM and splits its printed output into lines.
	 */
	static List<String> run(String... args) throws Exception
	{
		return Arrays.asList(StdoutCapture.of(() -> EgTestRunner.main(args)).split("\n"));
	}

	/** The page at the path, or "" while nothing listens. */
	static String get(int port, String path) throws Exception
	{
		try (Socket s = new Socket("127.0.0.1", port))
		{
			// HTTP/1.0 makes the server close the connection after replying, so readAllBytes
			// returns.
			s.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes());
			return new String(s.getInputStream().readAllBytes());
		}
		catch (java.net.ConnectException e)
		{
			return "";
		}
	}

	@Test
	void apacheWorkersByStateWithRequestsInFlight() throws Exception
	{
		File apache2 = new File("/usr/sbin/apache2");
		Assumptions.assumeTrue(apache2.canExecute(), "apache2 is not installed");
		int port = freePort();
		String mods = "/usr/lib/apache2/modules/mod_";
		// Prefork with 8 start servers keeps idle workers available, and ExtendedStatus adds each
		// worker's client and request to the status page. User and Group are written only when the
		// tests run as root.
		Path conf = Files.writeString(dir.resolve("httpd.conf"), "ServerRoot " + dir + "\nDefaultRuntimeDir " + dir + "\nPidFile " + dir
				+ "/httpd.pid\nErrorLog " + dir + "/error.log\nLoadModule mpm_prefork_module " + mods + "mpm_prefork.so\n"
				+ "LoadModule authz_core_module " + mods + "authz_core.so\nLoadModule status_module " + mods + "status.so\n"
				+ ("root".equals(System.getProperty("user.name")) ? "User www-data\nGroup www-data\n" : "")
				+ "Listen 127.0.0.1:" + port + "\nServerName 127.0.0.1\nStartServers 8\nMinSpareServers 1\nMaxSpareServers 10\n"
				+ "ExtendedStatus On\n<Location /server-status>\nSetHandler server-status\n</Location>\n");
		// its own session: on stopping, prefork signals its whole process group
		Process httpd = new ProcessBuilder("setsid", apache2.getPath(), "-f", conf.toString(), "-DFOREGROUND").redirectErrorStream(true)
				.redirectOutput(dir.resolve("out.log").toFile()).start();
		try
		{
			// Waits up to about 10 seconds (100 tries, 100 ms apart) until the status page answers
			// with a scoreboard.
			for (int i = 0; i < 100 && !get(port, "/server-status?auto").contains("Scoreboard"); i++)
				Thread.sleep(100);
			// one worker keeps its connection open after a request, one waits for the rest of a request
			Socket keepAlive = new Socket("127.0.0.1", port), reading = new Socket("127.0.0.1", port);
			keepAlive.getOutputStream().write("GET /server-status?auto HTTP/1.1\r\nHost: x\r\n\r\n".getBytes());
			// The request stops partway through its headers, so that worker keeps waiting to read
			// the rest.
			reading.getOutputStream().write("GET /server-status HTTP/1.1\r\nHo".getBytes());
			// Up to 5 seconds until the scoreboard shows a K, so the keep-alive worker is in place
			// before the test reads the page.
			for (int i = 0; i < 50 && !get(port, "/server-status?auto").matches("(?s).*Scoreboard: [^\n]*K.*"); i++)
				Thread.sleep(100);
			List<String> out = run("ApacheNewStatTest", "-host", "127.0.0.1", "-port", "" + port);
			// waiting, starting, reading, sending, keep-alive, DNS, logging, graceful; busy (with closing ones), idle
			assertTrue(out.get(0).matches("MEASURE\\|ApacheNewStatTest\\|\\|\\d+\\.0\\|0\\.0\\|1\\.0\\|1\\.0\\|1\\.0\\|0\\.0\\|0\\.0\\|0\\.0\\|\\d+\\.0\\|\\d+\\.0"),
					out.get(0));
			// Each DDLINE is client~!~vhost:port~!~request; a worker with no vhost or request
			// shows a dash for both.
			String at = "127.0.0.1~!~127.0.0.1:" + port + "~!~";
			assertTrue(out.contains("DDLINE|127.0.0.1~!~-~!~-"), "" + out);
			assertTrue(out.contains("DDLINE|" + at + "GET /server-status?auto HTTP/1.1"), "" + out);
			assertTrue(out.contains("DDLINE|" + at + "GET /server-status HTTP/1.1"), "" + out);
		}
		finally
		{
			// waitFor lets apache2 end before the last check, which expects the connection to be
			// refused.
			httpd.destroy();
			httpd.waitFor();
		}
		// With the server down, the test prints only an ERROR line that carries the connect
		// exception.
		assertEquals(Arrays.asList("ERROR|ApacheNewStatTest|Cannot read http://127.0.0.1:" + port
				+ "/server-status: java.net.ConnectException: Connection refused"), run("ApacheNewStatTest", "-host", "127.0.0.1", "-port", "" + port));
	}

	@Test
	void jmsMessagesAddedBetweenCyclesAndAWrongPassword() throws Exception
	{
		// A copy, because the test appends to the queue file between cycles.
		Path queues = Files.copy(new File("stubs/data/jboss/queues").toPath(), dir.resolve("queues"));
		// Port 0 lets the server choose; the real port is read back from its address.
		HttpServer server = JmsManagementStandIn.start(0, "admin", "pw", queues.toFile());
		try
		{
			String port = "" + server.getAddress().getPort();
			// A child JVM read line by line, so the queue file can change between the two cycles;
			// STUB_DATA is empty here.
			Process p = ChildJvm.start("", "EgTestRunner", "JBossEgJMSTest", "-cycles", "2", "-measurePeriod", "1", "-host", "127.0.0.1", "-port", port,
					"-username", "admin", "-password", "pw");
			BufferedReader r = ChildJvm.lines(p);
			StringBuilder out = new StringBuilder();
			for (String l; (l = r.readLine()) != null;)
			{
				// This line marks the end of the first cycle. The append adds one new orders
				// message and one consumed invoices message before the second cycle reads the
				// queues.
				if (l.equals("MEASURE|JBossEgJMSTest|orders|-5.0|2.0")) // the first cycle is over
					Files.writeString(queues, "orders ID:6f1c2a10-0004 1765872180000 9\ninvoices ID:9b3e7d55-0002 1765872190000 4 consumed\n",
							StandardOpenOption.APPEND);
				// Lines starting with >> are left out of the lines checked and counted.
				if (!l.startsWith(" >> "))
					out.append(l).append("\n");
			}
			String[] lines = out.toString().split("\n");
			assertEquals("MEASURE|JBossEgJMSTest|invoices|-5.0|1.0", lines[0]);
			assertEquals("MEASURE|JBossEgJMSTest|invoices|1.0|1.0", lines[2]);
			assertEquals("MEASURE|JBossEgJMSTest|orders|1.0|3.0", lines[3]);
			// the new message, uploaded for each queue's descriptor; the consumed one is not listed
			assertEquals("DD|127.0.0.1|JBossEgJMSTest||||+invoices|||", lines[4]);
			assertTrue(lines[5].matches("DDLINE\\|orders~!~ID:6f1c2a10-0004~!~\\d\\d/12/25 \\d\\d:\\d\\d:00~!~9"), lines[5]);
			// Eight lines in all; indexes 1, 6 and 7 are counted but not checked.
			assertEquals(8, lines.length, out.toString());
			assertEquals("ERROR|JBossEgJMSTest|JMS queues of http://127.0.0.1:" + port + "/management: login of admin refused",
					run("JBossEgJMSTest", "-host", "127.0.0.1", "-port", port, "-username", "admin", "-password", "wrong").get(0));
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	void ucsLocalDisksOverHttpsAndAWrongPassword() throws Exception
	{
		String ks = dir.resolve("ks.p12").toString();
		// keytool makes an EC key pair with a self-signed certificate in a PKCS12 store for the
		// HTTPS server; exit code 0 shows that it succeeded.
		assertEquals(0, new ProcessBuilder("keytool", "-genkeypair", "-alias", "t", "-keyalg", "EC", "-dname", "CN=localhost", "-validity", "2",
				"-keystore", ks, "-storetype", "PKCS12", "-storepass", "changeit").start().waitFor());
		File data = new File("stubs/data/ucs/objects.xml");
		HttpServer https = UcsXmlApiStandIn.start(0, "admin", "pw", data, ks, "changeit");
		// Same data file; this server gets no keystore and is called below without -ssl.
		HttpServer http = UcsXmlApiStandIn.start(0, "admin", "pw", data, null, null);
		try
		{
			List<String> out = run("UCSStoraLocDiskTest", "-host", "127.0.0.1", "-port", "" + https.getAddress().getPort(), "-ssl", "true",
					"-username", "admin", "-password", "pw");
			// One MEASURE per disk id: 1.0 for the two online disks and 0.0 for the failed one.
			// Then, for each disk, a DD header and a DDLINE with its details.
			assertEquals(Arrays.asList("MEASURE|UCSStoraLocDiskTest|1|1.0", "MEASURE|UCSStoraLocDiskTest|2|1.0", "MEASURE|UCSStoraLocDiskTest|3|0.0",
					"DD|127.0.0.1|UCSStoraLocDiskTest||||+1|||",
					"DDLINE|1~!~sys/rack-unit-1/board/storage-SAS-1~!~512~!~online~!~nop~!~1171062784~!~N/A~!~SEAGATE",
					"DD|127.0.0.1|UCSStoraLocDiskTest||||+2|||",
					"DDLINE|2~!~sys/rack-unit-1/board/storage-SAS-1~!~4096~!~online~!~nop~!~468843606~!~N/A~!~TOSHIBA",
					"DD|127.0.0.1|UCSStoraLocDiskTest||||+3|||",
					"DDLINE|3~!~sys/rack-unit-1/board/storage-SAS-1~!~512~!~failed~!~nop~!~1171062784~!~predictive-failure~!~SEAGATE"), out);
			String port = "" + http.getAddress().getPort();
			assertEquals(Arrays.asList("ERROR|UCSStoraLocDiskTest|Login to http://127.0.0.1:" + port + "/nuova failed: Authentication failed"),
					run("UCSStoraLocDiskTest", "-host", "127.0.0.1", "-port", port, "-username", "admin", "-password", "wrong"));
		}
		finally
		{
			https.stop(0);
			http.stop(0);
		}
	}
}
