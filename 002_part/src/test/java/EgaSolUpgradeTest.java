/*
 * Builds a temporary install folder and an upgrade package from jars made at run time with ASM,
 * runs AgentUpgrade on them, then checks the resulting files, scripts and log. EgInstallInfo's
 * install folder is static state shared by all tests. install() points it at the temporary folder
 * and restore() sets it back after every test, so install() must run before AgentUpgrade.main.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.java.util.jar.Pack200;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

/**
 * The upgrade helper ega_sol_724_1I, started by AgentUpgrade with a package made here (jars
 * packed with Pack200, unpacked by the unpack200 stand-in) on an install folder made here.
 */
public class EgaSolUpgradeTest
{
	/**
	 * Read once when the class loads, before any test changes it, so restore() can put back the
	 * folder the suite started with.
	 */
	static final String home = EgInstallInfo.getInstallDir();
	static final String JAVA = "nohup /opt/egurkha/jre/bin/java";

	@TempDir
	Path dir;

	@AfterEach
	void restore()
	{
		EgInstallInfo.setInstallDir(home);
	}

	/** A class whose constant V tells which build it is from. */
	static byte[] cls(String name, String v)
	{
		// Flags 0 ask ASM to compute neither frames nor maximums, and this class needs none
		// because it has no methods. V's value lands in the constant pool as plain text, which the
		// check of A.class for "new" relies on.
		ClassWriter cw = new ClassWriter(0);
		cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, name, null, "java/lang/Object", null);
		cw.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL, "V", "Ljava/lang/String;", null, v);
		cw.visitEnd();
		return cw.toByteArray();
	}

	/**
	 * Classes are written in the order named, so the old jar of install() lists A, B_ex, D.
	 */
	static void jar(Path to, String v, String... names) throws Exception
	{
		Files.createDirectories(to.getParent());
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(to.toFile())))
		{
			for (String n : names)
			{
				out.putNextEntry(new JarEntry(n + ".class"));
				out.write(cls(n, v));
			}
		}
	}

	/** ega_sol_724_1I.zip holding each jar packed as <path>.gz. */
	Path pack(String... jarsAndPaths) throws Exception
	{
		// The zip's name selects the helper class ega_sol_724_1I. Arguments come in pairs, jar
		// path then entry path, so an odd count fails with ArrayIndexOutOfBoundsException.
		Path zip = dir.resolve("ega_sol_724_1I.zip");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip.toFile())))
		{
			for (int i = 0; i < jarsAndPaths.length; i += 2)
			{
				z.putNextEntry(new ZipEntry(jarsAndPaths[i + 1]));
				ByteArrayOutputStream packed = new ByteArrayOutputStream(); // gzipped by the packer, which closes it
				try (JarFile jf = new JarFile(jarsAndPaths[i]))
				{
					Pack200.newPacker().pack(jf, packed);
				}
				z.write(packed.toByteArray());
			}
		}
		return zip;
	}

	/**
	 * Each item sets up something the upgrade must change or keep. There is a MIB file that must
	 * be gone, a cache file that must be emptied out of agent/data, an exe with time 0 to show it
	 * gets touched, a counter file whose OldKey must survive, and an old agent jar of A, B_ex and
	 * D to merge into.
	 */
	Path install(String javaOptions) throws Exception
	{
		Path inst = dir.resolve("inst");
		Files.createDirectories(inst.resolve("bin"));
		Files.createDirectories(inst.resolve("agent/config"));
		Files.createDirectories(inst.resolve("agent/logs"));
		Files.createDirectories(inst.resolve(".snmp/mibs"));
		Files.writeString(inst.resolve(".snmp/mibs/IF-MIB"), "mib");
		Files.createDirectories(inst.resolve("agent/data"));
		Files.writeString(inst.resolve("agent/data/cache"), "x");
		Files.createDirectories(inst.resolve("lib/vmgfiles/win"));
		Files.writeString(inst.resolve("lib/vmgfiles/win/a.exe"), "");
		Files.setLastModifiedTime(inst.resolve("lib/vmgfiles/win/a.exe"), FileTime.fromMillis(0));
		Files.writeString(inst.resolve("agent/config/eg_counter.ini"), "OldKey=1\n");
		// javaOptions is appended right after the java command, so callers pass it with a leading
		// space; the java line is the script's last.
		Files.writeString(inst.resolve("bin/start_agent"), "#!/bin/sh\nCLASSPATH=$EG_HOME/lib/eg_agent.jar\n"
				+ "jar_list=`ls $EG_HOME/lib`\nif [ \"$jar_list\" ]\nthen\n  CLASSPATH=$CLASSPATH:$jar_list\nfi\n"
				+ "CLASSPATH=$CLASSPATH:$EG_HOME/lib/extra\n" + JAVA + javaOptions + " EgMainAgent > /dev/null 2>&1 &\n");
		Files.writeString(inst.resolve("bin/runa"),
				"#!/bin/sh\nisJRE10=`/opt/egurkha/jre/bin/java -version 2>&1 | grep \"10.\" | wc -l`)\n");
		Files.writeString(inst.resolve("bin/starta"), "#!/bin/sh\n");
		jar(inst.resolve("lib/eg_agent.jar"), "old", "A", "B_ex", "D");
		EgInstallInfo.setInstallDir(inst.toString());
		return inst;
	}

	static List<String> lines(Path p) throws Exception
	{
		return Files.readAllLines(p);
	}

	@Test
	void upgradeMergesUnpacksRewritesAndRunsTwiceAlike() throws Exception
	{
		Path inst = install(" -Xrs -Xmx256m");
		jar(dir.resolve("new/eg_agent.jar"), "new", "A", "C");
		jar(dir.resolve("new/extra.jar"), "new", "E");
		Path zip = pack(dir.resolve("new/eg_agent.jar").toString(), "lib/eg_agent.jar.gz",
				dir.resolve("new/extra.jar").toString(), "lib/extra.jar.gz");
		List<String> firstStartAgent = null;
		// Two runs of the same package must leave the same state. The second run merges into the
		// jar the first one produced and rereads the rewritten start_agent.
		for (int run = 0; run < 2; run++)
		{
			AgentUpgrade.main(new String[] { zip.toString() });
			try (JarFile jf = new JarFile(inst.resolve("lib/eg_agent.jar").toFile()))
			{
				ArrayList<String> names = new ArrayList<String>();
				jf.stream().forEach(e -> names.add(e.getName()));
				// Old-only classes come first, then the package's. Old {A, B_ex, D} with new {A,
				// C} gives B_ex, D, A, C. On the second run the old jar is that list, and the same
				// rule again gives B_ex, D, A, C.
				assertEquals(Arrays.asList("B_ex.class", "D.class", "A.class", "C.class"), names);
				// ISO-8859-1 maps each byte to one char, so the constant's text can be found in
				// the class bytes.
				assertTrue(new String(jf.getInputStream(jf.getEntry("A.class")).readAllBytes(), "ISO-8859-1").contains("new"));
			}
			try (JarFile jf = new JarFile(inst.resolve("lib/extra.jar").toFile()))
			{
				assertNotNull(jf.getEntry("E.class"));
			}
			assertFalse(new File(inst + "/lib/eg_agent.jar.gz").exists() || new File(inst + "/lib/extra.jar.gz").exists());
			assertTrue(Files.exists(inst.resolve("lib/eg_agent_jar_ega_sol_724_1I_backup")));
			List<String> sa = lines(inst.resolve("bin/start_agent"));
			// -Xss2m goes in after -Xrs and the -D options go before EgMainAgent; the doubled
			// spaces are part of the expected text.
			assertEquals(JAVA + " -Xrs -Xss2m  -Xmx256m -Dhttp.keepAlive=false  -Djdk.http.auth.tunneling.disabledSchemes= "
					+ " -Doracle.jdbc.timezoneAsRegion=false  EgMainAgent > /dev/null 2>&1 &", sa.get(sa.size() - 1));
			assertTrue(sa.contains("\t\t\t\t\t\tCLASSPATH=$CLASSPATH:$EG_HOME/lib/$jar"));
			// The jconn4.jar line must sit two lines above the existing extra line.
			assertEquals(sa.indexOf("CLASSPATH=$CLASSPATH:$EG_HOME/lib/extra") - 2,
					sa.indexOf("CLASSPATH=$CLASSPATH:$EG_HOME/lib/jconn4.jar"));
			// The second run's script must equal the first, so nothing is inserted twice.
			if (firstStartAgent != null)
				assertEquals(firstStartAgent, sa);
			firstStartAgent = sa;
			List<String> debug = lines(inst.resolve("bin/start_agent_debug"));
			// The debug script sends output to agent/logs instead of /dev/null; the double slash
			// is expected verbatim.
			assertTrue(debug.get(debug.size() - 1).endsWith("EgMainAgent >" + inst + "//agent/logs/agentout 2>" + inst
					+ "//agent/logs/agenterr &"));
			assertEquals("isJRE10=`/opt/egurkha/jre/bin/java -version 2>&1 | grep \"10\\.\" | wc -l`",
					lines(inst.resolve("bin/runa")).get(1));
			assertTrue(Files.exists(inst.resolve("bin/runa_debug")) && Files.exists(inst.resolve("bin/starta_debug")));
			String counter = Files.readString(inst.resolve("agent/config/eg_counter.ini"));
			assertTrue(counter.contains("OldKey=1") && counter.contains("LastUpgradedPackage=ega_sol_724_1I.zip")
					&& counter.contains("LastUpgradedTime="), counter);
			// The MIB folder goes entirely, while agent/data stays but is emptied.
			assertFalse(Files.exists(inst.resolve(".snmp/mibs")));
			assertEquals(0, inst.resolve("agent/data").toFile().list().length);
		}
	}

	@Test
	void noXrsStillGivesAJavaLineAndTouchReachesTheExeFiles() throws Exception
	{
		// Without -Xrs, -Xss2m follows the java command directly.
		Path inst = install(" -Xmx256m");
		jar(dir.resolve("new/extra.jar"), "new", "E");
		AgentUpgrade.main(new String[] { pack(dir.resolve("new/extra.jar").toString(), "lib/extra.jar.gz").toString() });
		List<String> sa = lines(inst.resolve("bin/start_agent"));
		assertEquals(JAVA + " -Xss2m  -Xmx256m -Dhttp.keepAlive=false  -Djdk.http.auth.tunneling.disabledSchemes= "
				+ " -Doracle.jdbc.timezoneAsRegion=false  EgMainAgent > /dev/null 2>&1 &", sa.get(sa.size() - 1));
		Path exe = inst.resolve("lib/vmgfiles/win/a.exe");
		// Polls up to 50 times 50 ms, about 2.5 s, for the time set to 0 in install() to change.
		for (int i = 0; i < 50 && Files.getLastModifiedTime(exe).toMillis() == 0; i++)
			Thread.sleep(50); // touch is not waited for
		assertNotEquals(0, Files.getLastModifiedTime(exe).toMillis());
		// Touching must neither create nor remove files in the folder.
		assertArrayEquals(new String[] { "a.exe" }, inst.resolve("lib/vmgfiles/win").toFile().list());
	}

	@Test
	void missingAgentJarIsLoggedAndTheMergeSkipped() throws Exception
	{
		Path inst = install(" -Xrs");
		// Without the old jar, the backup rename and the merge both fail and are logged, yet the
		// package's jar is still installed.
		Files.delete(inst.resolve("lib/eg_agent.jar"));
		jar(dir.resolve("new/eg_agent.jar"), "new", "A");
		AgentUpgrade.main(new String[] { pack(dir.resolve("new/eg_agent.jar").toString(), "lib/eg_agent.jar.gz").toString() });
		String log = Files.readString(inst.resolve("agent/logs/autoupgrade.log"));
		assertTrue(log.contains("ERROR ega_sol_724_1I:backupTheFile()Could not rename existing " + inst + "/lib/eg_agent.jar"), log);
		assertTrue(log.contains("ERROR ega_sol_724_1I:addICTestsToAgentJar()  eg_agent.jar.old does not exist"), log);
		try (JarFile jf = new JarFile(inst.resolve("lib/eg_agent.jar").toFile()))
		{
			assertNotNull(jf.getEntry("A.class"));
		}
	}

	@Test
	void aGzHoldingNoPackIsLoggedAsNotUnpacked() throws Exception
	{
		Path inst = install(" -Xrs");
		Path zip = dir.resolve("ega_sol_724_1I.zip");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip.toFile())))
		{
			z.putNextEntry(new ZipEntry("lib/notes.jar.gz"));
			// finish() writes the gzip trailer without closing the zip stream, which the try
			// closes; the content is plain text, not a Pack200 archive.
			GZIPOutputStream g = new GZIPOutputStream(z);
			g.write("plain text\n".getBytes());
			g.finish();
		}
		AgentUpgrade.main(new String[] { zip.toString() });
		String log = Files.readString(inst.resolve("agent/logs/autoupgrade.log"));
		// (?s) lets .* cross the log's line breaks.
		assertTrue(log.matches("(?s).*Unable to execute the command unpack200 \\S*lib/notes.jar.gz .*"), log);
	}
}
