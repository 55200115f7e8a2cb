/*
 * Calls EgNick's main with -dir pointing at a temporary install folder and checks the ini files
 * written under agent/config and manager/config. The install folder read when the class loads is
 * put back after all tests, because the runs may change what EgInstallInfo reports.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** EgNick -set / -get / -setMgrNick, each with -dir pointing at a made install folder. */
public class EgNickTest
{
	static final String home = EgInstallInfo.getInstallDir();

	@TempDir
	Path dir;

	@AfterAll
	static void restore()
	{
		EgInstallInfo.setInstallDir(home);
	}

	String get() throws Exception
	{
		return StdoutCapture.of(() -> EgNick.main(new String[] { "-get", "x", "-dir", dir.toString() })).trim();
	}

	@Test
	void setThenGetSplitsCutsAndJoinsTheParts() throws Exception
	{
		// -set lower-cases the whole nick and writes it uncut.
		EgNick.main(new String[] { "-set", "Web1:FE80::1:" + "x".repeat(40), "-dir", dir.toString() });
		Path ini = dir.resolve("agent/config/eg_nick.ini");
		assertEquals("[NICKNAME]\nNick=web1:fe80::1:" + "x".repeat(40) + "\n", Files.readString(ini));
		// over 32 characters: cut to 31; a part kept once when it is already lower case
		assertEquals("Nickname for this agent is: web1#fe80#1#" + "x".repeat(31), get());

		// written by hand in mixed case:: each part as written and lower-cased
		Files.writeString(ini, "[NICKNAME]\nNick=Web1:DB\n");
		assertEquals("Nickname for this agent is: Web1#web1#DB#db", get());
	}

	@Test
	void getWithoutANickFileGivesNull() throws Exception
	{
		// Without agent/config/eg_nick.ini the nick prints as null.
		assertEquals("Nickname for this agent is: null", get());
	}

	@Test
	void setMgrNickRecordsTheSwitchForSpecsServicesAndAgents() throws Exception
	{
		for (String yn : new String[] { "y", "n" })
		{
			// y writes UseNicks=true and n writes false to all three files; running n after y
			// shows that the value is replaced.
			EgNick.main(new String[] { "-setMgrNick", yn, "-dir", dir.toString() });
			for (String f : new String[] { "eg_specs.ini", "eg_services.ini", "eg_agents.ini" })
				assertEquals("[NICKNAME]\nUseNicks=" + yn.equals("y") + "\n",
						Files.readString(dir.resolve("manager/config/" + f)), f);
		}
	}
}
