/*
 * Reads /proc/cpuinfo and adds up every processor's "cpu MHz" figure, so four cores at 2400 MHz
 * give 9600.
 */
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** The host's hardware as the service console sees it. */
public class EsxHardware
{
	/** The total CPU MHz: the "cpu MHz" of each processor in /proc/cpuinfo, added up; 0 when unknown. */
	public static double getCpuMhz()
	{
		double mhz = 0;
		try
		{
			List lines = Files.readAllLines(Paths.get("/proc/cpuinfo"));
			for (int i = 0; i < lines.size(); i++)
			{
				String line = (String) lines.get(i);
				if (line.startsWith("cpu MHz"))
					mhz += Double.parseDouble(line.substring(line.indexOf(':') + 1).trim());
			}
		}
		catch (Exception e)
		{
		}
		// An unreadable file returns 0, while an unparsable figure ends the loop and returns the
		// MHz added before it.
		return mhz;
	}
}
