/*
 * Runs OPShiftApiAccsTest through EgTestRunner over plain HTTP against a local server that answers
 * with the status code stored in a file. The case rewrites that file between runs. A 200 gives
 * availability 100 with a short response time and no DD. A 503 gives 0 and -5 plus a DD line
 * naming the code. An unreachable port gives no row at all.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** OPShiftApiAccsTest and its DD through the runner, against the API server stand-in. */
public class OPShiftApiAccsTestTest
{
	@TempDir
	Path dir;

	@Test
	void availabilityAndTimeOn200ErrorLineOnOtherStatusNothingWhenUnreachable() throws Exception
	{
		// The server answers with this file's content as the status code, so rewriting it changes
		// the next response.
		Path status = Files.writeString(dir.resolve("status"), "200");
		HttpServer server = HttpStatusStandIn.start(0, status.toFile());
		try
		{
			String port = String.valueOf(server.getAddress().getPort());
			String[] args = { "OPShiftApiAccsTest", "-host", "127.0.0.1", "-port", port, "-ssl", "false" };
			String out = StdoutCapture.of(() -> EgTestRunner.main(args));
			assertTrue(out.startsWith("MEASURE|OPShiftApiAccsTest||100.0|"), out);
			// The fifth field is the response time, expected under 5 on a local call.
			assertTrue(Double.parseDouble(out.trim().split("\\|")[4]) < 5, out);
			assertFalse(out.contains("DD"), out);
			Files.writeString(status, "503");
			out = StdoutCapture.of(() -> EgTestRunner.main(args));
			assertTrue(out.startsWith("MEASURE|OPShiftApiAccsTest||0.0|-5.0\nDD|"), out);
			assertTrue(out.contains("DDLINE|Failed : HTTP error code : 503\n"), out);
		}
		finally
		{
			server.stop(0);
		}
		// Nothing listens on port 1, so the error says "not reached" and no MEASURE row is
		// printed.
		String out = StdoutCapture.of(() -> EgTestRunner.main(new String[] { "OPShiftApiAccsTest", "-host", "127.0.0.1",
				"-port", "1", "-ssl", "false", "-rptName", "gone" }));
		assertFalse(out.contains("MEASURE"), out);
		assertTrue(out.contains("not reached"), out);
	}
}
