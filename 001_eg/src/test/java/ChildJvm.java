/*
 * Launches a class's main in a new JVM using this JVM's java binary and class path, with STUB_DATA
 * in its environment so the child reads its data from the given folder. start and lines let a
 * caller read output as it comes; run waits and returns all of it.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

/** Starts a class's main in a JVM of its own, with the stand-ins' data taken from another folder (STUB_DATA). */
public class ChildJvm
{
	public static Process start(String stubData, String... args) throws Exception
	{
		ArrayList cmd = new ArrayList(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path")));
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		pb.environment().put("STUB_DATA", stubData);
		return pb.start();
	}

	/** Everything the JVM printed, once it has ended. */
	public static String run(String stubData, String... args) throws Exception
	{
		Process p = start(stubData, args);
		// Reading the merged stdout and stderr to the end before waitFor keeps the child from
		// blocking on a full pipe.
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	public static BufferedReader lines(Process p)
	{
		return new BufferedReader(new InputStreamReader(p.getInputStream()));
	}
}
