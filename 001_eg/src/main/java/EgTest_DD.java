/*
 * Collects detail lines until uploadResults prints them to standard output, a DD header with the
 * nine strings followed by one DDLINE per line. The list is then emptied, so each upload prints
 * only the lines added since the one before.
 */
import java.util.ArrayList;

/**
 * Base of the detailed-diagnosis classes. Where the agent would upload the collected lines to its
 * manager, uploadResults prints them: DD|the nine strings, then DDLINE|line for each line.
 */
public class EgTest_DD
{
	public String name;
	/**
	 * EgTesterInfo reads this default from a new instance and hands it to tests that build detail
	 * lines.
	 */
	public String fieldSep = "~!~";
	private ArrayList lines = new ArrayList();

	public EgTest_DD(String name)
	{
		this.name = name;
	}

	public void addLine(String line)
	{
		lines.add(line);
	}

	public boolean uploadResults(String s1, String s2, String s3, String s4, String s5, String s6,
			String s7, String s8, String s9) throws Exception
	{
		System.out.println("DD|" + s1 + "|" + s2 + "|" + s3 + "|" + s4 + "|" + s5 + "|" + s6 + "|" + s7
				+ "|" + s8 + "|" + s9);
		for (int i = 0; i < lines.size(); i++)
			System.out.println("DDLINE|" + lines.get(i));
		// Emptied here, so a later upload never prints these lines a second time.
		lines.clear();
		return true;
	}

	public void logToErrorFile(String level, String msg)
	{
		System.out.println("LOG|" + level + "|" + name + "|" + msg);
	}
}
