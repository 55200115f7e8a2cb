/*
 * Runs "prtdiag -v" through EgUtilities, finds the section whose title contains the requested
 * word, and splits each data row into instance#value strings.
 */
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Base of the tests that read Solaris "prtdiag -v". runPrtdiag gives the rows of one section of its
 * output as "instance#value" strings: the first word of a row is the instance, and each further word
 * one value (e.g. "CPU0  53  OK" gives "CPU0#53" and "CPU0#OK").
 */
public class RunPrtdiag extends GenericTest
{
	public RunPrtdiag(String[] args)
	{
		super(args);
	}

	/**
	 * The rows of the section whose title line contains the name (any case), e.g. "temperature" for
	 * "System Temperatures (Celsius):". The section ends at a blank line or a line of "="; lines of
	 * "-" and column headings (the line above a line of "-") are left out. Null when prtdiag cannot
	 * run; empty when the section is absent.
	 */
	public ArrayList runPrtdiag(String section)
	{
		ArrayList result = EgUtilities.createInstance().getExecOutputLines("prtdiag -v");
		// Element 0 holds the output lines; a null result or one with fewer than two elements
		// counts as prtdiag not running.
		if (result == null || result.size() < 2)
			return null;
		ArrayList lines = (ArrayList) result.get(0);
		ArrayList rows = new ArrayList();
		int i = 0;
		// If no title matches, i ends at the size, the loop below never runs, and the result is
		// empty.
		while (i < lines.size() && ((String) lines.get(i)).toLowerCase().indexOf(section.toLowerCase()) < 0)
			i++;
		for (i++; i < lines.size(); i++)
		{
			String line = ((String) lines.get(i)).trim();
			if (line.length() == 0 || line.startsWith("="))
				break;
			String next = (i + 1 < lines.size()) ? ((String) lines.get(i + 1)).trim() : "";
			// A column heading is recognised by the dashed line under it, so "Sensor Temp Status"
			// above "------" is dropped.
			if (line.startsWith("-") || next.startsWith("-"))
				continue;
			StringTokenizer st = new StringTokenizer(line);
			// A row of a single word yields the instance alone and adds nothing.
			String inst = st.nextToken();
			while (st.hasMoreTokens())
				rows.add(inst + "#" + st.nextToken());
		}
		return rows;
	}
}
