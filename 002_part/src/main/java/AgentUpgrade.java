/*
 * Any exception from the helper or from a copy ends main at once, leaving the files copied so far
 * in place and postInstallProcessing uncalled. The helper class must be in the default package,
 * have a public String constructor and implement UpgradeHelper, or the reflective creation or the
 * cast fails.
 */
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The agent's upgrade of itself from a package: java AgentUpgrade <package>.zip
 * The helper class is named after the package (ega_sol_724_1I.zip: ega_sol_724_1I) and created
 * with the install folder (EgInstallInfo, ending with a separator). Each file of the package
 * is put in place under the install folder by its path in the zip, between the helper's
 * filePreProcessing and filePostProcessing; preInstallProcessing comes first and
 * postInstallProcessing last.
 */
public class AgentUpgrade
{
	public static void main(String[] args) throws Exception
	{
		if (args.length != 1)
		{
			System.out.println("Usage: AgentUpgrade <package>.zip");
			return;
		}
		// The folder is absolute and ends in a separator, so prefixing an entry name gives its
		// target, as /opt/x/ + lib/a.jar.gz.
		String installDir = new File(EgInstallInfo.getInstallDir()).getAbsolutePath() + File.separator;
		// Only a trailing .zip is cut, so /tmp/ega_sol_724_1I.zip gives ega_sol_724_1I.
		String name = new File(args[0]).getName().replaceFirst("\\.zip$", "");
		UpgradeHelper helper = (UpgradeHelper) Class.forName(name).getConstructor(String.class).newInstance(installDir);
		try (ZipFile zip = new ZipFile(args[0]))
		{
			helper.preInstallProcessing();
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();)
			{
				ZipEntry entry = e.nextElement();
				if (entry.isDirectory())
					continue;
				helper.filePreProcessing(entry.getName());
				File to = new File(installDir + entry.getName());
				// Directory entries are skipped above, so each file's parent folders are made
				// here.
				to.getParentFile().mkdirs();
				try (InputStream in = zip.getInputStream(entry))
				{
					Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				helper.filePostProcessing(entry.getName());
				System.out.println("Upgraded " + entry.getName());
			}
			helper.postInstallProcessing();
		}
		System.out.println("Upgrade with " + name + " done");
	}
}
