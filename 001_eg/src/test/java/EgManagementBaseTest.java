/*
 * Runs EgManagementExample through EgTestRunner against 127.0.0.1. For each -entity, the LOG line
 * shows the arguments handed to getOperation, and the MEASURE line shows the descriptor after
 * formatDescriptor. In the split output, the LOG line of a cycle comes first and its MEASURE line
 * second.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** EgManagementBase through its short example: getOperation over this JVM's platform MBean server, and formatDescriptor. */
public class EgManagementBaseTest
{
	static String[] run(String... args) throws Exception
	{
		// The three fixed words go first, then the caller's arguments.
		String[] all = new String[args.length + 3];
		all[0] = "EgManagementExample";
		all[1] = "-host";
		all[2] = "127.0.0.1";
		System.arraycopy(args, 0, all, 3, args.length);
		return StdoutCapture.of(() -> EgTestRunner.main(all)).split("\n");
	}

	@Test
	void userSessionSendsThePreviousTokenMonthFirst() throws Exception
	{
		// Two cycles 1.1 s apart: out[0] and out[2] are the two LOG lines, and out[3] is the
		// second cycle's MEASURE line.
		String[] out = run("-cycles", "2", "-measurePeriod", "1.1", "-port", "7001", "-entity", "EgUserSessionTest");
		// Keeps only the text between the brackets of getOperation[...].
		String first = out[0].replaceAll(".*getOperation\\[(.*)\\]", "$1");
		String second = out[2].replaceAll(".*getOperation\\[(.*)\\]", "$1");
		String[] f = first.split(", "), s = second.split(", ");
		// In the first cycle both values are equal. The second cycle sends the first cycle's value
		// first, then a new value that starts with today's date, month first.
		assertEquals(f[0], f[1]);
		assertEquals(f[1], s[0]);
		assertNotEquals(s[0], s[1]);
		String today = new java.text.SimpleDateFormat("MM/dd/yyyy").format(new java.util.Date());
		assertTrue(s[1].startsWith(today + " "), second);
		assertEquals("MEASURE|EgManagementExample||2.0", out[3]);
	}

	@Test
	void argumentsFollowTheEntity() throws Exception
	{
		assertEquals("LOG|info|EgDBTablesInfoTest|getOperation[500, 8, 900, 10]", run("-entity", "EgDBTablesInfoTest",
				"-maximum_table_size(KB)", "500", "-minimum_table_size(KB)", "8", "-maximum_row_size", "900", "-minimum_row_size", "10")[0]);
		// one of the four missing: all four take their defaults
		assertEquals("LOG|info|EgDBTablesInfoTest|getOperation[1000000, 64, 1000000, 1000]",
				run("-entity", "EgDBTablesInfoTest", "-maximum_table_size(KB)", "500")[0]);
		assertEquals("LOG|info|EgThresholdManagerTest|getOperation[5.0]", run("-entity", "EgThresholdManagerTest")[0]);
		assertEquals("LOG|info|EgTrendManagerTest|getOperation[30.0]",
				run("-entity", "EgTrendManagerTest", "-trend_duration_of_test(minutes)", "30")[0]);
		// -measurePeriod 60 reaches EgUserLogonsTest as 60000, the period times 1000.
		assertEquals("LOG|info|EgUserLogonsTest|getOperation[60000]", run("-entity", "EgUserLogonsTest", "-measurePeriod", "60")[0]);
		// TRUE in capitals arrives as the boolean true.
		assertEquals("LOG|info|EgMailTrackTest|getOperation[true]", run("-entity", "EgMailTrackTest", "-failure_dd_only", "TRUE")[0]);
		// An entity with no arguments of its own gets getOperation with none.
		assertEquals("LOG|info|OtherTest|getOperation", run("-entity", "OtherTest")[0]);
	}

	@Test
	void descriptorsAreShortenedForTheAgentsOwnTests() throws Exception
	{
		// Known names in the descriptor become labels for the entities shown. EgHelperProcessTest
		// keeps the value of the last key=value pair, and any other entity keeps the descriptor
		// unchanged.
		assertEquals("MEASURE|EgManagementExample|Db Adapter Monitor|0.0",
				run("-entity", "EgObjectPoolTest", "-descriptor", "local:type=Pool,name=EgDbAdapterM")[1]);
		assertEquals("MEASURE|EgManagementExample|Upload Diagnosis Data|0.0",
				run("-entity", "EgServletInfoTest", "-descriptor", "local:name=UploadDiagnosisData")[1]);
		assertEquals("MEASURE|EgManagementExample|Trend manager|0.0",
				run("-entity", "EgExecProcessInfoTest", "-descriptor", "a=EgTrendManager")[1]);
		assertEquals("MEASURE|EgManagementExample|node7|0.0", run("-entity", "EgHelperProcessTest", "-descriptor", "x=y,n=node7")[1]);
		assertEquals("MEASURE|EgManagementExample|x=y|0.0", run("-entity", "OtherTest", "-descriptor", "x=y")[1]);
	}
}
