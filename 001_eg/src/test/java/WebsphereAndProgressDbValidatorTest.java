/*
 * Holds two bound server sockets as the admin and SOAP connector ports for WebsphereValidator, and
 * serves an H2 database named sports over TCP for ProgressDbValidator. validate runs a validator
 * through EgTestRunner and keeps only its VALIDATION rows without the prefix. The static sockets,
 * the H2 server and dbPort are set up once in start and released in stop.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.h2.tools.RunScript;
import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** WebsphereValidator (ports, getNBTName) and ProgressDbValidator over the OpenEdge driver stand-in and H2. */
public class WebsphereAndProgressDbValidatorTest
{
	@TempDir
	static Path dir;
	static ServerSocket soap, admin;
	static Server h2;
	static int dbPort;

	@BeforeAll
	static void start() throws Exception
	{
		soap = new ServerSocket(0);
		admin = new ServerSocket(0);
		// The database port is a free port released just before the H2 server binds it.
		dbPort = closedPort();
		// Builds the sports database under dir from the schema script. The final false makes the
		// first script error abort the run instead of being skipped.
		RunScript.execute("jdbc:h2:" + dir + "/sports", "sysprogress", "admin", "stubs/data/openedge/schema.sql", StandardCharsets.UTF_8, false);
		// -baseDir is dir, so the remote database name "sports" resolves to the file created by
		// the line above.
		h2 = Server.createTcpServer("-tcpPort", "" + dbPort, "-baseDir", dir.toString()).start();
	}

	@AfterAll
	static void stop() throws Exception
	{
		soap.close();
		admin.close();
		h2.stop();
	}

	static int closedPort() throws Exception
	{
		// The socket is closed on return, so nothing listens on the returned port unless it is
		// later given to a server.
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	static String validate(String cls, String... args) throws Exception
	{
		String[] all = new String[args.length + 1];
		all[0] = cls;
		System.arraycopy(args, 0, all, 1, args.length);
		String out = StdoutCapture.of(() -> EgTestRunner.main(all));
		return Arrays.stream(out.split("\n")).filter(l -> l.startsWith("VALIDATION|")).map(l -> l.substring(11)).collect(Collectors.joining("\n"));
	}

	static String websphere(String host, int port, int connector) throws Exception
	{
		return validate("WebsphereValidator", "-host:" + host, "-port:" + port, "-connectorport:" + connector, "-user:admin",
				"-password:pw", "-nodename:node01", "-serverhostname:washost1", "-servername:server1", "-rptname:was", "-test:T");
	}

	@Test
	void websphereChecksHostThenPortThenSoapPort() throws Exception
	{
		int p = admin.getLocalPort(), c = soap.getLocalPort();
		// The sockets only accept TCP connections. With the host and both ports OK, the validator
		// still leaves connectivity at NA and asks for the credentials to be checked.
		assertEquals("Websphere Server Connectivity$#$NA\nHost IP/Name$#$OK\nPort$#$OK\nWebsphere SOAP Connector Port$#$OK\n"
				+ "Specific_Error_Msg$#$Please validate Websphere Username/Password and other related params!", websphere("127.0.0.1", p, c));
		assertEquals("Websphere Server Connectivity$#$NA\nHost IP/Name$#$OK\nPort$#$OK\n"
				+ "Websphere SOAP Connector Port$#$Websphere SOAP Connector Port Settings  is incorrect", websphere("127.0.0.1", p, closedPort()));
		// The checks run in order: a closed admin port reports the port error and marks the SOAP
		// port NA without testing it.
		assertEquals("Websphere Server Connectivity$#$NA\nHost IP/Name$#$OK\nPort$#$Port settings is incorrect or Websphere is down\n"
				+ "Websphere SOAP Connector Port$#$NA", websphere("127.0.0.1", closedPort(), c));
		// An unresolvable host stops the checks at the host, so both ports are reported as NA.
		assertEquals("Websphere Server Connectivity$#$NA\nHost IP/Name$#$Host IP/Name  'nosuchhost.invalid' is invalid or Host IP/Name "
				+ "is unreachable\nPort$#$NA\nWebsphere SOAP Connector Port$#$NA", websphere("nosuchhost.invalid", p, c));
		// node, server host and server name omitted
		assertTrue(validate("WebsphereValidator", "-host:127.0.0.1", "-port:" + p, "-connectorport:" + c)
				.endsWith("Websphere SOAP Connector Port$#$OK\nSpecific_Error_Msg$#$Please validate Websphere Username/Password and other related params!"));
	}

	@Test
	void netbiosNameIsTheUniqueWorkstationName() throws Exception
	{
		String[] args = { "-host:127.0.0.1", "-port:1", "-connectorport:1", "-user:u", "-nodename:n", "-serverhostname:s", "-servername:s" };
		WebsphereValidator v = new WebsphereValidator(args, Boolean.TRUE);
		assertEquals("washost1", v.getNBTName("127.0.0.1"));
		// a name with "~" is not taken; with no other row the address stays
		assertEquals("127.0.0.9", v.getNBTName("127.0.0.9"));
		assertEquals("10.1.2.3", v.getNBTName("10.1.2.3"));
		args[0] = "-host:washost2";
		// Given the host name in upper case, getNBTName returns the spelling used in -host.
		assertEquals("washost2", new WebsphereValidator(args, Boolean.TRUE).getNBTName("WASHOST2"));
	}

	static String progress(String host, int port, String db, String user, String password) throws Exception
	{
		return validate("ProgressDbValidator", "-host:" + host, "-port:" + port, "-database_name:" + db, "-username:" + user,
				"-password:" + password, "-rptname:oe", "-test:T");
	}

	@Test
	void progressDbConnectsAndReadsEveryTable() throws Exception
	{
		String ok = "Progress Database Connectivity$#$OK\nHost IP/Name$#$OK\nPort$#$OK\nPrivilege Validation$#$OK";
		assertEquals(ok, progress("127.0.0.1", dbPort, "sports", "monitor", "monitor"));
		// The IPv6 loopback must reach the same H2 server and give the same result as 127.0.0.1.
		assertEquals(ok, progress("::1", dbPort, "sports", "monitor", "monitor"));
	}

	@Test
	void progressDbNamesTheFailure() throws Exception
	{
		// On a login or database-name failure, the label becomes "Progress Database Server
		// Connectivity" and no privilege row follows.
		assertEquals("Progress Database Server Connectivity$#$Access denied Authorization failed\nHost IP/Name$#$OK\nPort$#$OK",
				progress("127.0.0.1", dbPort, "sports", "monitor", "wrong"));
		assertEquals("Progress Database Server Connectivity$#$Remote Database Name 'nosuch' is not valid\nHost IP/Name$#$OK\nPort$#$OK",
				progress("127.0.0.1", dbPort, "nosuch", "monitor", "monitor"));
		assertEquals("Progress Database Connectivity$#$Failed\nHost IP/Name$#$OK\nPort$#$Port settings is incorrect",
				progress("127.0.0.1", closedPort(), "sports", "monitor", "monitor"));
		// The user "limited" connects, but lacks SELECT on a numbered list of tables that runs
		// from (1) to (23); _Connect is not among them.
		String limited = progress("127.0.0.1", dbPort, "sports", "limited", "limited");
		assertTrue(limited.startsWith("Progress Database Server Connectivity$#$OK\nHost IP/Name$#$OK\nPort$#$OK\nPrivilege Validation$#$"
				+ "Access denied Authorization failed due to : [ \"User 'limited' doesn't have SELECT permission to the following tables:\" ]"
				+ " (1).PUB.\"_ActAILog\", (2).PUB.\"_ActBILog\","), limited);
		assertFalse(limited.contains("_Connect"), limited);
		assertTrue(limited.endsWith("(22).PUB.\"_DbParams\", (23).PUB.\"_Startup\""), limited);
	}
}
