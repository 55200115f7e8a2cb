/*
 * Holds the install folder in one static value and offers file and stack-trace helpers.
 */
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Where the agent is installed. The folder comes from the system property eg.home (README);
 * without it the current folder is taken.
 */
public class EgInstallInfo
{
	/**
	 * Read once, when the class loads; later changes to the property are not seen.
	 */
	private static String installDir = System.getProperty("eg.home", System.getProperty("user.dir"));

	public static String getInstallDir()
	{
		return installDir;
	}

	public static void setInstallDir(String dir)
	{
		installDir = dir;
		// Keeps EgConfigInfo.homeDir in step with installDir.
		com.eg.EgConfigInfo.homeDir = dir;
	}

	/** Joins items that may be IPv6 addresses, which hold ":" themselves. */
	public static final String ipV6Sep = "#";

	/** Copies src to dest through a temporary file beside dest, renamed into place at the end. */
	public static void atomicFileCopy(String src, String dest) throws java.io.IOException
	{
		java.nio.file.Path to = java.nio.file.Paths.get(dest);
		// The temporary file sits in the same folder, so the move stays on one file system; if the
		// platform cannot move atomically, ATOMIC_MOVE throws instead of copying.
		java.nio.file.Path tmp = to.resolveSibling(to.getFileName() + ".tmp");
		java.nio.file.Files.copy(java.nio.file.Paths.get(src), tmp, java.nio.file.StandardCopyOption.REPLACE_EXISTING,
				java.nio.file.StandardCopyOption.COPY_ATTRIBUTES);
		java.nio.file.Files.move(tmp, to, java.nio.file.StandardCopyOption.REPLACE_EXISTING,
				java.nio.file.StandardCopyOption.ATOMIC_MOVE);
	}

	public static String getStackTraceAsString(Throwable t)
	{
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
