import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Where the agent is installed. The folder comes from the system property eg.home (README);
 * without it the current folder is taken.
 */
public class EgInstallInfo
{
	private static String installDir = System.getProperty("eg.home", System.getProperty("user.dir"));

	public static String getInstallDir()
	{
		return installDir;
	}

	public static void setInstallDir(String dir)
	{
		installDir = dir;
	}

	public static String getStackTraceAsString(Throwable t)
	{
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
