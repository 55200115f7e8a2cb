/*
 * Runs SfAPIAccTest's main against a local SOAP API that reads users and contacts from api.txt,
 * which is rewritten per test. row runs one cycle and splits the MEASURE row: field 3 is the login
 * status, field 4 the login time and field 5 the query time. The cases cover a login where the
 * token is appended to the password, a query with no contacts, a refused login, and a login slowed
 * past a minute by a proxy.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SfAPIAccTest run from its main against the SOAP API stand-in: login, query, logout. */
public class SfAPIAccTestTest
{
	@TempDir
	Path dir;
	HttpServer server;
	String url;

	@BeforeEach
	void start() throws Exception
	{
		// The stored password is "pw1TOKEN", so login succeeds only if the job sends the password
		// with the token appended.
		Files.writeString(dir.resolve("api.txt"), "user ops@example.com pw1TOKEN\ncontact Ada Lovelace\n");
		server = SoapApiStandIn.start(0, dir.resolve("api.txt").toFile());
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/services/Soap/u/58.0";
	}

	@AfterEach
	void stop()
	{
		server.stop(0);
	}

	private String[] row(String password, String token) throws Exception
	{
		String out = StdoutCapture.of(() -> SfAPIAccTest.main(new String[] { "-host", "sf", "-email", "ops@example.com",
				"-password", password, "-security_token", token, "-login_url", url }));
		// Other output may precede the row, so the text is cut from the row's start.
		String line = out.substring(out.indexOf("MEASURE|SfAPIAccTest||"));
		return line.trim().split("\\|");
	}

	@Test
	void loginWithTheTokenAppendedQueriesAndLogsOut() throws Exception
	{
		String[] r = row("pw1", "TOKEN");
		assertEquals("1.0", r[3]);
		assertTrue(Double.parseDouble(r[5]) >= 0, String.join("|", r));
		// no contacts: the query still succeeds, its time is 0
		Files.writeString(dir.resolve("api.txt"), "user ops@example.com pw1\n");
		// row is called twice, so these fields come from two separate runs.
		assertArrayEquals(new String[] { "1.0", "0.0" }, new String[] { row("pw1", "none")[3], row("pw1", "none")[5] });
	}

	@Test
	void aRefusedLoginReportsStatusZeroAndNoQuery() throws Exception
	{
		String[] r = row("wrong", "TOKEN");
		// A refused login gives status 0 and login time 0, and -5 for the skipped query.
		assertEquals("0.0|0.0|-5.0", r[3] + "|" + r[4] + "|" + r[5]);
	}

	@Test
	void aLoginOfOverAMinuteIsReportedWhole() throws Exception
	{
		// a proxy that holds the login for 61 s before handing it to the stand-in
		String target = url;
		// The proxy waits 61 s, then forwards the body and headers to the real URL and relays its
		// status and body, using the error stream for codes of 400 and up.
		HttpServer slow = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", ex -> {
			try
			{
				Thread.sleep(61000);
				java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(target).openConnection();
				c.setDoOutput(true);
				// Content-Length is left to the outgoing connection, which sets it from the body
				// written below.
				ex.getRequestHeaders().forEach((k, v) -> { if (k != null && !k.equalsIgnoreCase("Content-Length")) c.setRequestProperty(k, v.get(0)); });
				c.getOutputStream().write(ex.getRequestBody().readAllBytes());
				byte[] body = (c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes();
				ex.sendResponseHeaders(c.getResponseCode(), body.length);
				ex.getResponseBody().write(body);
			}
			catch (InterruptedException e)
			{
				throw new java.io.IOException(e);
			}
			ex.close();
		});
		slow.start();
		try
		{
			// Reassigning url makes row send the login through the slow proxy.
			url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/services/Soap/u/58.0";
			String[] r = row("pw1", "TOKEN");
			// The login time must be at least 61, so a time over a minute is not cut down to its
			// seconds.
			assertTrue(Double.parseDouble(r[4]) >= 61, String.join("|", r));
		}
		finally
		{
			slow.stop(0);
		}
	}
}
