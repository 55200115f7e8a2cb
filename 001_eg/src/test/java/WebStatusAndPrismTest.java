/*
 * Serves a status page over HTTP and over HTTPS, using a key that keytool generates at start, and
 * runs NginxPHPFPMTest for two cycles over both servers. It also starts two PrismStandIn servers,
 * a plain one and a TLS one using the same keystore, and checks NutanixServerValidator's
 * VALIDATION rows against them. Both status servers share the static counter accepted. Every
 * request raises it, so each response depends on how many requests came before it on either
 * server.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** NginxPHPFPMTest over HTTP and HTTPS status pages, and NutanixServerValidator against the Prism stand-in. */
public class WebStatusAndPrismTest
{
	@TempDir
	static Path dir;
	static String keystore;
	static HttpServer http, prism, prismSsl;
	static HttpsServer https;
	static int accepted = 0;

	@BeforeAll
	static void start() throws Exception
	{
		keystore = dir.resolve("ks.p12").toString();
		// keytool must be on the PATH. It writes an RSA key pair valid for two days into a PKCS12
		// file, and the exit code 0 asserted below confirms the file exists before it is loaded.
		Process p = new ProcessBuilder("keytool", "-genkeypair", "-alias", "t", "-keyalg", "RSA", "-dname", "CN=localhost",
				"-validity", "2", "-keystore", keystore, "-storetype", "PKCS12", "-storepass", "changeit").start();
		assertEquals(0, p.waitFor());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(keystore), "changeit".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		// Only key managers are given. The null trust managers and the null random source take the
		// defaults, since the server only has to present its own key.
		ctx.init(kmf.getKeyManagers(), null, null);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 5);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 5);
		https.setHttpsConfigurator(new HttpsConfigurator(ctx));
		for (HttpServer s : new HttpServer[] { http, https })
		{
			// The query string is the pool name. The "www" pool reports dynamic and any other pool
			// reports static.
			s.createContext("/status", ex -> {
				String pool = ex.getRequestURI().getQuery();
				// Each request adds 3 to accepted and reports accepted/3 as max children reached.
				// For example, the third request overall sees accepted 9 and max children 3.
				accepted += 3;
				byte[] b = ("pool:                 " + pool + "\nprocess manager:      " + (pool.equals("www") ? "dynamic" : "static")
						+ "\naccepted conn:        " + accepted + "\nlisten queue:         2\nmax listen queue:     4\n"
						+ "listen queue len:     8\nidle processes:       3\nactive processes:     1\ntotal processes:      4\n"
						+ "max active processes: 2\nmax children reached: " + accepted / 3 + "\nslow requests:        0\n").getBytes();
				ex.sendResponseHeaders(200, b.length);
				ex.getResponseBody().write(b);
				ex.close();
			});
			s.start();
		}
		// freePort hands over a port it has just released, so the two Prism servers get distinct
		// known ports.
		prism = PrismStandIn.start(freePort(), "admin", "pw", null, null);
		prismSsl = PrismStandIn.start(freePort(), "admin", "pw", keystore, "changeit");
	}

	@AfterAll
	static void stop()
	{
		for (HttpServer s : new HttpServer[] { http, https, prism, prismSsl })
			s.stop(0);
	}

	static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	@Test
	void twoPoolsOverTwoCyclesPastAFailingUrlOneOfThemOnTwoServers() throws Exception
	{
		// There are four URLs: /nosuch has no handler and fails, then www over HTTP, shop over
		// HTTPS and www over HTTPS. The failing URL yields no row, so each cycle prints three
		// rows.
		String urls = "http://127.0.0.1:" + http.getAddress().getPort() + "/nosuch,http://127.0.0.1:" + http.getAddress().getPort()
				+ "/status?www,https://127.0.0.1:" + https.getAddress().getPort() + "/status?shop,https://127.0.0.1:" + https.getAddress().getPort()
				+ "/status?www";
		String out = StdoutCapture.of(() -> EgTestRunner.main(new String[] { "NginxPHPFPMTest", "-cycles", "2", "-measurePeriod", "0.1",
				"-host", "127.0.0.1", "-Status_Page_URL(s)", urls }));
		String[] lines = out.split("\n");
		assertEquals(6, lines.length, out);
		// The fixed middle of each row comes from the constant page lines: for example 25.0 is
		// listen queue 2 of length 8 as a percentage, and the second 25.0 is 1 active of 4 total
		// processes.
		String www = "MEASURE|NginxPHPFPMTest|www|0.0|", shop = "MEASURE|NginxPHPFPMTest|shop|1.0|", rest = "|2.0|4.0|8.0|25.0|3.0|1.0|4.0|25.0|2.0|";
		for (int i = 0; i < 3; i++)
			assertEquals((i == 1 ? shop : www) + "-5.0" + rest + "-5.0|-5.0", lines[i]);
		// the counters grow by 3 (accepted) and 1 (max children) per request: three requests apart, each server's www its own
		for (int i = 3; i < 6; i++)
			assertEquals((i == 4 ? shop : www) + "9.0" + rest + "3.0|0.0", lines[i]);
	}

	static String nutanix(String... args) throws Exception
	{
		// The validator name and the fixed user and reporting name go first; the caller's
		// "-name:value" arguments follow them.
		String[] all = Arrays.copyOf(new String[] { "NutanixServerValidator", "-Prism_user:admin", "-rptname:ntx" }, 3 + args.length);
		System.arraycopy(args, 0, all, 3, args.length);
		String out = StdoutCapture.of(() -> EgTestRunner.main(all));
		// Keeps only the VALIDATION rows and strips their 11-character prefix, so the results can
		// be compared as plain lines.
		return Arrays.stream(out.split("\n")).filter(l -> l.startsWith("VALIDATION|")).map(l -> l.substring(11)).collect(Collectors.joining("\n"));
	}

	@Test
	void prismLoginOverHttpAndHttps() throws Exception
	{
		String ok = "Nutanix Prism Connectivity$#$OK\nHost IP/Name$#$OK\nWeb Port$#$OK";
		assertEquals(ok, nutanix("-host:127.0.0.1", "-webport:" + prism.getAddress().getPort(), "-Prism_password:pw"));
		// The host name cannot be resolved, but -Prism_IP supplies the loopback address, and
		// -ssl:yes selects the TLS server, so every check passes.
		assertEquals(ok, nutanix("-host:nosuchhost.invalid", "-Prism_IP:127.0.0.1", "-ssl:yes", "-webport:" + prismSsl.getAddress().getPort(),
				"-Prism_password:pw"));
	}

	@Test
	void prismFailureIsBlamedOnHostThenPortThenLogin() throws Exception
	{
		assertEquals("Nutanix Prism Connectivity$#$Invalid username/password; logon denied\nHost IP/Name$#$OK\nWeb Port$#$OK",
				nutanix("-host:127.0.0.1", "-webport:" + prism.getAddress().getPort(), "-Prism_password:wrong"));
		// Nothing listens on a released free port, so the web port is blamed while the host still
		// checks OK.
		assertEquals("Nutanix Prism Connectivity$#$Failed\nHost IP/Name$#$OK\nWeb Port$#$Nutanix Prism Webport settings is incorrect",
				nutanix("-host:127.0.0.1", "-webport:" + freePort(), "-Prism_password:pw"));
		// With an unresolvable host and -Prism_IP set to none, the host is blamed and the port
		// check is reported as NA.
		assertEquals("Nutanix Prism Connectivity$#$Failed\nHost IP/Name$#$Nutanix Prism IP/Name 'nosuchhost.invalid' is invalid or "
				+ "Nutanix Prism IP/Name is unreachable\nWeb Port$#$NA",
				nutanix("-host:nosuchhost.invalid", "-Prism_IP:none", "-webport:" + prism.getAddress().getPort(), "-Prism_password:pw"));
	}
}
