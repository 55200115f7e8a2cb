/*
 * Runs several agent command-line tools through their main methods in this JVM and checks what
 * they print or write: a command runner, a UDP rate test, the inode cache counters, and the setup
 * tools that add module or plugin lines to web-server config files. Printed output is collected by
 * wrapping each main call in StdoutCapture.of. Each test gets a fresh temporary folder. The
 * config-file tests run every tool twice, so the expected file contents also prove that a second
 * run adds nothing.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** com.eg.Exec, UdpTest, InodeCacheTest and the config-file tools, each from its start. */
public class AgentToolsAndCountersTest
{
	/**
	 * JUnit makes a new folder for each test and deletes it afterwards; every file the tools read
	 * or change lives here.
	 */
	@TempDir
	Path dir;

	@Test
	void execPrintsTheCommandsOutput() throws Exception
	{
		Files.writeString(dir.resolve("one.txt"), "x");
		// The folder holds only one.txt, so ls prints exactly that name and its newline.
		String out = StdoutCapture.of(() -> com.eg.Exec.main(new String[] { "ls", dir.toString() }));
		assertEquals("one.txt\n", out);
	}

	@Test
	void udpRatesComeOnTheSecondCycle() throws Exception
	{
		// Two cycles half a second apart: the first line has -1.0 for all three values, and the
		// second line has real ones.
		String out = StdoutCapture.of(() -> EgTestRunner.main(new String[] { "UdpTest", "-cycles", "2",
				"-measurePeriod", "0.5", "-host", "localhost" }));
		String[] lines = out.split("\n");
		assertEquals("MEASURE|UdpTest||-1.0|-1.0|-1.0", lines[0]);
		String[] second = lines[1].split("\\|");
		// Six fields: the MEASURE tag, the test name, an empty descriptor and three values;
		// indexes 3 to 5 are the values checked below.
		assertEquals(6, second.length, lines[1]);
		for (int i = 3; i < 6; i++)
			assertTrue(Double.parseDouble(second[i]) >= 0, lines[1]);
	}

	@Test
	void inodeCacheReportsSizesThenDeltas() throws Exception
	{
		String out = StdoutCapture.of(() -> InodeCacheTest.main(new String[0]));
		String[] lines = out.split("\n");
		// The first line has a whole number, then fixed values ending in -5.0; the second line
		// ends with 0.0, 0.0 and 100.0.
		assertTrue(lines[0].matches("MEASURE\\|InodeCacheTest\\|\\|\\d+\\.0\\|129797\\.0\\|-1\\.0\\|-1\\.0\\|-5\\.0"), out);
		assertTrue(lines[1].endsWith("|129797.0|0.0|0.0|100.0"), out);
	}

	@Test
	void apacheModuleLinesAreAddedOnce() throws Exception
	{
		Path conf = dir.resolve("httpd.conf");
		Files.writeString(conf, "LoadModule ssl_module modules/mod_ssl.so\nAddModule mod_ssl.c\nSSLEngine on\n");
		Path ssl = dir.resolve("ssl.conf");
		Files.copy(conf, ssl);
		// Two rounds: the contents checked after the loop only hold if the second round finds its
		// lines already there and adds none.
		for (int i = 0; i < 2; i++)
		{
			SetupNewSSLApache.main(new String[] { "-serverpath", conf.toString(), "-moduleName", "egurkha_module",
					"-moduleFile", "mod_egurkha" });
			SetupSSLApache.main(new String[] { "-serverpath", ssl.toString(), "-servertype", "other" });
		}
		// SetupNewSSLApache appends its LoadModule and AddModule lines at the end of the file.
		// SetupSSLApache with servertype other places each new line right after the existing line
		// of the same kind.
		assertEquals("LoadModule ssl_module modules/mod_ssl.so\nAddModule mod_ssl.c\nSSLEngine on\n"
				+ "LoadModule egurkha_module     modules/mod_egurkha.so\nAddModule mod_egurkha.c\n", Files.readString(conf));
		assertEquals("LoadModule ssl_module modules/mod_ssl.so\nLoadModule egurkha_module     libexec/mod_ibm_egurkha.so\n"
				+ "AddModule mod_ssl.c\nAddModule mod_egurkha.c\nSSLEngine on\n", Files.readString(ssl));
		Path plain = dir.resolve("plain.conf");
		Files.writeString(plain, "LoadModule a_module modules/mod_a.so\n");
		// A file without the SSL lines makes SetupSSLApache print a message and leave the file as
		// it was.
		String out = StdoutCapture.of(() -> SetupSSLApache.main(new String[] { "-serverpath", plain.toString(),
				"-servertype", "apache" }));
		assertTrue(out.startsWith("This apache server is not SSL enabled"), out);
		assertEquals("LoadModule a_module modules/mod_a.so\n", Files.readString(plain));
	}

	/**
	 * A minimal obj.conf: one Init line, then a default Object whose directives the added lines
	 * are placed among.
	 */
	static final String OBJ = "Init fn=load-types mime-types=mime.types\n<Object name=default>\n"
			+ "NameTrans fn=document-root root=\"/docs\"\nPathCheck fn=unix-uri-clean\n"
			+ "Service fn=send-file\nAddLog fn=flex-log name=\"access\"\n</Object>\n";

	@Test
	void netscapeAndIplanet6PluginLines() throws Exception
	{
		Path ns = Files.createDirectory(dir.resolve("ns"));
		Files.writeString(ns.resolve("obj.conf"), OBJ);
		Path ip6 = Files.createDirectory(dir.resolve("ip6"));
		Files.writeString(ip6.resolve("obj.conf"), OBJ);
		Files.writeString(ip6.resolve("magnus.conf"), "Init fn=load-types mime-types=mime.types\n");
		Files.writeString(ip6.resolve("server.xml"), "<SERVER/>\n");
		// Each folder is set up twice; four TRUE lines mean every run reported success, the
		// repeats included.
		String out = StdoutCapture.of(() -> {
			for (int i = 0; i < 2; i++)
			{
				SetupSSLNetscape.main(new String[] { "-serverpath", ns.toString() });
				SetupSSLNetscape.main(new String[] { "-serverpath", ip6.toString() });
			}
		});
		assertEquals("TRUE\nTRUE\nTRUE\nTRUE\n", out);
		// ns has only obj.conf, so the load-modules Init line goes into obj.conf after the
		// existing Init. ip6 also has magnus.conf and server.xml, so there the Init line goes into
		// magnus.conf and obj.conf gets only the directives.
		String init = "Init fn=load-modules shlib=\"/opt/egurkha/lib/lib_eg_ssl.so\" funcs=getRequest,getResponse\n";
		// PathCheck fn=getRequest goes before the existing PathCheck, and Addlog fn=getResponse,
		// with a lower-case l, goes before the existing AddLog.
		String obj = "<Object name=default>\nNameTrans fn=document-root root=\"/docs\"\nPathCheck fn=getRequest\n"
				+ "PathCheck fn=unix-uri-clean\nService fn=send-file\nAddlog fn=getResponse\nAddLog fn=flex-log name=\"access\"\n</Object>\n";
		assertEquals("Init fn=load-types mime-types=mime.types\n" + init + obj, Files.readString(ns.resolve("obj.conf")));
		assertEquals("Init fn=load-types mime-types=mime.types\n" + obj, Files.readString(ip6.resolve("obj.conf")));
		assertEquals("Init fn=load-types mime-types=mime.types\n" + init, Files.readString(ip6.resolve("magnus.conf")));
		// A folder that does not exist makes the tool print an error about opening the file.
		out = StdoutCapture.of(() -> SetupSSLIplanet6.main(new String[] { dir + "/none/" }));
		assertTrue(out.startsWith("Error in opening the file"), out);
		// dir holds only subfolders, so the file SetupSSLNetscape opens is not found there.
		out = StdoutCapture.of(() -> SetupSSLNetscape.main(new String[] { "-serverpath", dir.toString() }));
		assertTrue(out.startsWith("Error in opening the file"), out);
	}

	@Test
	void iplanetListenSocketsGoToTheInfoFile() throws Exception
	{
		Path cfg = Files.createDirectories(dir.resolve("root/config"));
		Files.createDirectories(dir.resolve("root/logs"));
		Files.writeString(cfg.resolve("server.xml"), "<SERVER>\n  <LS id=\"a\" ip=\"0.0.0.0\" port=\"80\" security=\"off\"/>\n"
				+ "  <LS id=\"m\" ip=\"10.1.1.2\" security=\"on\"\n    port=\"81\"/>\n"
				+ "  <LS id=\"b\" ip=\"10.1.1.1\" port=\"8443\" security=\"on\"/>\n</SERVER>\n");
		Files.writeString(cfg.resolve("ssl.xml"), "<LS id=\"c\" port=\"443\" security=\"on\"/>\n");
		// Run twice: the expected contents show that the info file is rewritten, not appended to.
		for (int i = 0; i < 2; i++)
			IplanetConfig.main(new String[] { "-serverRoot", dir.resolve("root").toString() });
		assertEquals("off#*:80\non#10.1.1.1:8443\non#*:443\n", Files.readString(dir.resolve("root/logs/.egurkha_info")));
		// A server root that does not exist is reported in the printed output.
		String out = StdoutCapture.of(() -> IplanetConfig.main(new String[] { "-serverRoot", dir + "/gone" }));
		assertTrue(out.contains("does not exist"), out);
	}
}
