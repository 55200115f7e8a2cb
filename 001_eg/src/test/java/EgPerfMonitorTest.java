/*
 * Runs EgPerfMonitor in a child JVM with eg.home set to a temporary folder, then loads the
 * properties file it writes under agent/config. That folder's bin holds one script copied under
 * three names, and its data/db2 holds the text the script returns. The first argument names the
 * file db2<arg>.dat; the instance is the only argument or the second one.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** EgPerfMonitor [a] inst, in its own JVM, with the DB2 script stand-ins under <home>/bin. */
public class EgPerfMonitorTest
{
	@TempDir
	Path home;

	Path data;

	@BeforeEach
	void setUp() throws Exception
	{
		Files.createDirectories(home.resolve("agent/config"));
		Files.createDirectories(home.resolve("bin"));
		for (String s : new String[] { "db2GetDb.sh", "db2Perf.sh", "db2Instance.sh" })
			Files.copy(Paths.get("stubs/bin/db2GetDb.sh"), home.resolve("bin/" + s), StandardCopyOption.COPY_ATTRIBUTES);
		data = Files.createDirectories(home.resolve("data/db2"));
		for (String f : new String[] { "databases", "db.SAMPLE", "db.PAYROLL", "instance" })
			Files.copy(Paths.get("stubs/data/db2/" + f), data.resolve(f));
	}

	Properties run(String datName, String... args) throws Exception
	{
		String[] cmd = new String[4 + args.length];
		// The first four words start java with eg.home and this class path; STUB_DATA points the
		// script at home/data.
		System.arraycopy(new String[] { System.getProperty("java.home") + "/bin/java", "-Deg.home=" + home, "-cp",
				System.getProperty("java.class.path") }, 0, cmd, 0, 4);
		System.arraycopy(args, 0, cmd, 4, args.length);
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		pb.environment().put("STUB_DATA", home.resolve("data").toString());
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes());
		// The child must exit with 0; its output is the failure message.
		assertEquals(0, p.waitFor(), out);
		Properties props = new Properties();
		props.load(new FileReader(home.resolve("agent/config/" + datName).toFile()));
		return props;
	}

	@Test
	void oneArgumentNamesFileAndInstance() throws Exception
	{
		// numdb counts the databases, named by index. A database value is keyed by its name plus
		// the label without spaces, e.g. Lock waits for SAMPLE becomes SAMPLELockwaits=12.
		// Instance values use the label alone.
		Properties p = run("db2db2inst1.dat", "EgPerfMonitor", "db2inst1");
		assertEquals("db2inst1", p.getProperty("instanceName"));
		assertEquals("2", p.getProperty("numdb"));
		assertEquals("SAMPLE", p.getProperty("0dbName"));
		assertEquals("PAYROLL", p.getProperty("1dbName"));
		assertEquals("12", p.getProperty("SAMPLELockwaits"));
		assertEquals("3", p.getProperty("PAYROLLLockwaits"));
		assertEquals("14", p.getProperty("Agentsregistered"));
		// values not starting with a digit are left out
		assertNull(p.getProperty("SAMPLEDatabasestatus"));
		assertNull(p.getProperty("Instancename"));
		// No .loc file may remain after the run.
		assertFalse(Files.exists(home.resolve("agent/config/db2db2inst1.loc")));
	}

	@Test
	void twoArgumentsNameFileThenInstance() throws Exception
	{
		Properties p = run("db2a.dat", "EgPerfMonitor", "a", "db2inst1");
		assertEquals("db2inst1", p.getProperty("instanceName"));
		assertEquals("7", p.getProperty("SAMPLELocksheldcurrently"));
	}

	@Test
	void noInstanceOutputStillWritesTheDatabasesAndFreesTheLock() throws Exception
	{
		// Empty instance output: the database values are still written, the instance values are
		// absent and the .loc file is removed.
		Files.writeString(data.resolve("instance"), "");
		Properties p = run("db2b.dat", "EgPerfMonitor", "b", "db2inst1");
		assertEquals("30211", p.getProperty("PAYROLLRowsread"));
		assertNull(p.getProperty("Agentsregistered"));
		assertFalse(Files.exists(home.resolve("agent/config/db2b.loc")));
	}

	@Test
	void blankValuesAreLeftOut() throws Exception
	{
		// A value of only spaces counts as missing, so its key is not written.
		Files.writeString(data.resolve("db.PAYROLL"), "Lock waits =   \nRows read = 5\n");
		Files.writeString(data.resolve("instance"), "Agents registered =  \n");
		Properties p = run("db2c.dat", "EgPerfMonitor", "c", "db2inst1");
		assertEquals("5", p.getProperty("PAYROLLRowsread"));
		assertNull(p.getProperty("PAYROLLLockwaits"));
		assertNull(p.getProperty("Agentsregistered"));
	}
}
