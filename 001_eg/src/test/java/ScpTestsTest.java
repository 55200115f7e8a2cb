/*
 * Tests the cloud platform account jobs through EgTestRunner against a local HTTPS monitoring API
 * that serves stubs/data/scp. The server is started once for the class on a free port. run
 * executes one cycle of one class for an account and flattens the output to its MEASURE, ERROR, DD
 * and DDLINE lines, so that each case compares a single string.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The cloud platform account tests and their _DD classes through the runner, against the monitoring API stand-in (stubs/data/scp). */
public class ScpTestsTest
{
	static HttpsServer api;

	@BeforeAll
	static void start() throws Exception
	{
		api = ScpApiStandIn.start(0, new File("stubs/data/scp"));
	}

	@AfterAll
	static void stop()
	{
		api.stop(0);
	}

	/** The rows, errors and DD uploads of one cycle, as "|"-lines. */
	static String run(String cls, String account, String password) throws Exception
	{
		String out = StdoutCapture.of(() -> EgTestRunner.main(new String[] { cls, "-host", "127.0.0.1", "-port",
				String.valueOf(api.getAddress().getPort()), "-account", account, "-username", "monitor", "-password", password }));
		// Log output is dropped, the class name is cut out of every line, and "~!~" separators
		// become commas.
		return Arrays.stream(out.split("\n")).filter(l -> l.matches("(MEASURE|ERROR|DD|DDLINE)\\|.*"))
				.map(l -> l.replace(cls + "|", "").replace("~!~", ",")).collect(Collectors.joining("\n"));
	}

	static String run(String cls) throws Exception
	{
		return run(cls, "acme", "s3cret");
	}

	@Test
	void javaAppStateWithMetricsAndStoppedProcesses() throws Exception
	{
		// billing gets two DD blocks: its metric lines, then its stopped process.
		assertEquals("MEASURE|shop|1.0|2.0|0.0|35.0|1024.0\nMEASURE|billing|0.0|1.0|1.0|0.0|1900.0\n"
				+ "DD|127.0.0.1||||+shop|||\nDDLINE|cpu,35,%,OK\nDDLINE|memory,1024,MB,OK\n"
				+ "DD|127.0.0.1||||+billing|||\nDDLINE|cpu,0,%,OK\nDDLINE|memory,1900,MB,WARNING\n"
				+ "DD|127.0.0.1||||+billing|||\nDDLINE|billing-2,STOPPED,2026-12-10T09:00:02Z", run("ScpAppJavaStTest"));
	}

	@Test
	void javaAppUploadsLatestDecidesStatus() throws Exception
	{
		// The second field is the number of uploads listed (2 each) and the third the number
		// marked FAILED. The first field follows the latest upload: FAILED gives 0.
		assertEquals("MEASURE|shop|1.0|2.0|0.0\nMEASURE|billing|0.0|2.0|1.0\n"
				+ "DD|127.0.0.1||||+shop|||\nDDLINE|shop.war,2026-12-14T22:10:00Z,48,DEPLOYED\nDDLINE|shop.war,2026-12-15T05:58:00Z,49,DEPLOYED\n"
				+ "DD|127.0.0.1||||+billing|||\nDDLINE|billing.war,2026-12-10T08:55:00Z,12,DEPLOYED\nDDLINE|billing.war,2026-12-15T06:20:00Z,13,FAILED",
				run("ScpAppJavaUploadTest"));
	}

	@Test
	void aseDatabasesOnlyWithMetricStates() throws Exception
	{
		// Each DDLINE gives metric, value, unit and state; legacy's disk at 97 is CRITICAL.
		assertEquals("MEASURE|sales|1.0|42.0|6144.0|71.0\nMEASURE|legacy|0.0|0.0|0.0|97.0\n"
				+ "DD|127.0.0.1||||+sales|||\nDDLINE|cpu,42,%,OK\nDDLINE|memory,6144,MB,OK\nDDLINE|disk,71,%,OK\n"
				+ "DD|127.0.0.1||||+legacy|||\nDDLINE|cpu,0,%,OK\nDDLINE|memory,0,MB,OK\nDDLINE|disk,97,%,CRITICAL", run("ScpDbAseStatusTest"));
	}

	@Test
	void hanaBackupsLatestFailed() throws Exception
	{
		// The last field is the size of the latest backup: 0.4 and 3.2.
		assertEquals("MEASURE|hana1|1.0|2.0|0.0|0.4\nMEASURE|hana2|0.0|2.0|1.0|3.2\n"
				+ "DD|127.0.0.1||||+hana1|||\nDDLINE|b-101,complete,2026-12-14T01:00:00Z,12.5,SUCCESSFUL\nDDLINE|b-102,log,2026-12-15T01:00:00Z,0.4,SUCCESSFUL\n"
				+ "DD|127.0.0.1||||+hana2|||\nDDLINE|b-201,complete,2026-12-14T02:00:00Z,20.1,SUCCESSFUL\nDDLINE|b-202,complete,2026-12-15T02:00:00Z,3.2,FAILED",
				run("ScpDbHanaBkupTest"));
	}

	@Test
	void vmProcessesAcrossMachines() throws Exception
	{
		// Instances are named machine:process, so the same process name on two VMs yields separate
		// rows.
		assertEquals("MEASURE|vm1:java|1.0|3.5|800.0\nMEASURE|vm2:postfix|0.0|0.0|0.0\n"
				+ "DD|127.0.0.1||||+vm1:java|||\nDDLINE|4711,vm1,/usr/bin/java,2026-12-15T05:00:00Z\n"
				+ "DD|127.0.0.1||||+vm2:postfix|||\nDDLINE|812,vm2,/usr/sbin/postfix,2026-12-12T10:00:00Z", run("ScpVmProcessTest"));
	}

	@Test
	void volumeSnapshots() throws Exception
	{
		assertEquals("MEASURE|snap1|1.0|40.0\nMEASURE|snap2|0.0|0.0\nDD|127.0.0.1||||+snap1|||\nDDLINE|vol1,2026-12-14T00:00:00Z,40,AVAILABLE\n"
				+ "DD|127.0.0.1||||+snap2|||\nDDLINE|vol2,2026-12-15T00:00:00Z,0,FAILED", run("ScpVmVolSnapStTest"));
	}

	@Test
	void volumesThroughTheNineStringDd() throws Exception
	{
		// Unlike the other jobs, this DD puts the instance in the second field and "state" in the
		// third.
		assertEquals("MEASURE|vol1|1.0|100.0|42.0\nMEASURE|vol2|0.0|50.0|0.0\nDD|127.0.0.1|+vol1|state||||||\nDDLINE|vm1,/dev/xvdb,ssd,ATTACHED\n"
				+ "DD|127.0.0.1|+vol2|state||||||\nDDLINE|vm2,/dev/xvdc,hdd,ERROR", run("ScpVmVolStTest"));
	}

	@Test
	void wrongPasswordIsAnErrorAndAnEmptyAccountHasNoRows() throws Exception
	{
		// A refused login is one ERROR naming the account and the API address; the "empty" account
		// yields no lines at all.
		assertEquals("ERROR|Monitoring API of account acme at https://127.0.0.1:" + api.getAddress().getPort()
				+ " not read: HTTP 401 Bad credentials", run("ScpVmStTest", "acme", "wrong"));
		assertEquals("", run("ScpVmStTest", "empty", "s3cret"));
	}
}
