/*
 * Tells, by reading one file, whether detailed diagnosis is switched off for a component.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * What the agent knows about the tests of one kind of process ("agent"). Detailed diagnosis is
 * switched off for the components listed, one per line, in the install folder's
 * &lt;kind&gt;/config/eg_dd_disabled.ini.
 */
public class EgTestInfo
{
	private File ddDisabledFile;

	public EgTestInfo(String kind)
	{
		ddDisabledFile = new File(EgInstallInfo.getInstallDir(), kind + File.separator + "config"
				+ File.separator + "eg_dd_disabled.ini");
	}

	public boolean isDDDisabled(String entity)
	{
		// The file is read again on every call; a missing or unreadable file means not disabled,
		// and lines match trimmed and ignoring case.
		try (BufferedReader br = new BufferedReader(new FileReader(ddDisabledFile)))
		{
			String line;
			while ((line = br.readLine()) != null)
				if (line.trim().equalsIgnoreCase(entity))
					return true;
		}
		catch (Exception e)
		{
		}
		return false;
	}
}
