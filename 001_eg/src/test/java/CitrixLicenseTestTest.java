/*
 * Runs CitrixLicenseTest in a child JVM whose STUB_DATA is a temporary folder holding
 * licenses.txt, which lists features with their counts and the user lines of each. The test checks
 * the MEASURE line printed for each feature, or the ERROR line when the tools are missing.
 * -citrixhome is the folder where the tools are looked for under licensing/LS.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CitrixLicenseTest run from its main against the licence tools' stand-ins (stubs/licensing/LS). */
public class CitrixLicenseTestTest
{
	@TempDir
	Path data;

	private String run(String... args) throws Exception
	{
		// The class name goes first because ChildJvm passes the array straight after the class
		// path.
		String[] all = new String[args.length + 1];
		all[0] = "CitrixLicenseTest";
		System.arraycopy(args, 0, all, 1, args.length);
		return ChildJvm.run(data.toString(), all);
	}

	@Test
	void featuresInUseAreReportedWithUdadminValues() throws Exception
	{
		Files.writeString(data.resolve("licenses.txt"), "feature CITRIX uncounted\nfeature MPS_ENT_CCU 10\n"
				+ "feature XDT_PLT_UD 4\nfeature OTHER_CCU 0\n"
				+ "user MPS_ENT_CCU alice ws01\nuser MPS_ENT_CCU bob ws02\nuser XDT_PLT_UD carol ws03\n");
		String home = new File("stubs").getAbsolutePath();
		// -measureCount 6 asks for two values beyond the first four, and -rereadLicense yes adds
		// the lmreread step.
		String out = run("-host", "lic", "-citrixhome", home, "-rereadLicense", "yes", "-measureCount", "6");
		assertTrue(out.contains("lmreread successful"), out);
		// uncounted: -2 and no values; without udadmin data the two extra values are -5
		assertTrue(out.contains("MEASURE|CitrixLicenseTest|Citrix Start up License|-2.0|-5.0|-5.0|-5.0|-5.0|-5.0\n"), out);
		// Counted feature: 10 licences and 2 user lines give 2 in use, 8 free and 2/10 = 20 %
		// used.
		assertTrue(out.contains("MEASURE|CitrixLicenseTest|Citrix XenApp Enterprise_Concurrent User|10.0|2.0|8.0|20.0|-5.0|-5.0\n"), out);
		// a user/device feature gets udadmin's max and in-use
		assertTrue(out.contains("MEASURE|CitrixLicenseTest|Citrix XenDesktop Platinum_User/Device|4.0|1.0|3.0|25.0|4.0|1.0\n"), out);
		// an unknown code is reported under the code; max 0 gives 0 %
		assertTrue(out.contains("MEASURE|CitrixLicenseTest|OTHER_CCU|0.0|0.0|0.0|0.0|-5.0|-5.0\n"), out);
	}

	@Test
	void fourMeasuresWithoutUdadminAndAnErrorWhenTheToolIsMissing() throws Exception
	{
		Files.writeString(data.resolve("licenses.txt"), "feature MPS_STD_CCU 3\nuser MPS_STD_CCU a b\n");
		String out = run("-host", "lic", "-citrixhome", new File("stubs").getAbsolutePath());
		// 1 of 3 in use gives 33.33 %; the check matches only this prefix, so further digits or
		// fields don't matter.
		assertTrue(out.contains("MEASURE|CitrixLicenseTest|Citrix XenApp Standard_Concurrent User|3.0|1.0|2.0|33.33"), out);
		assertFalse(out.contains("lmreread"), out);
		// With a home that lacks the tools, only an ERROR line naming the lmstat command is
		// printed, and no measures.
		out = run("-host", "lic", "-citrixhome", "/no/such/home");
		assertTrue(out.contains("ERROR|CitrixLicenseTest|Failed to run /no/such/home/licensing/LS/lmstat -a -c "), out);
		assertFalse(out.contains("MEASURE|"), out);
	}
}
