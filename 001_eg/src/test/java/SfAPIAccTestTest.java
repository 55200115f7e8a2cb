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
		assertArrayEquals(new String[] { "1.0", "0.0" }, new String[] { row("pw1", "none")[3], row("pw1", "none")[5] });
	}

	@Test
	void aRefusedLoginReportsStatusZeroAndNoQuery() throws Exception
	{
		String[] r = row("wrong", "TOKEN");
		assertEquals("0.0|0.0|-5.0", r[3] + "|" + r[4] + "|" + r[5]);
	}
}
