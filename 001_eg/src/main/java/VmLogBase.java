/*
 * Each cycle reads only the lines appended to the host log logFile since the previous cycle,
 * through the diagnostic manager of a session that VSphereConnection.read opens. lastLine carries
 * the position between cycles. The first cycle only learns where the log ends; later cycles browse
 * from lastLine + 1. Subclasses set logFile, then read getNewLines and test each line with
 * patternMatch against the patterns parsed from -searchpattern.
 */
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Pattern;

import com.vmware.vim25.DiagnosticManagerLogHeader;
import com.vmware.vim25.mo.ServiceInstance;

/**
 * Base of the host log tests. Each cycle realComputeMeasures logs in to the host's web service
 * (VSphereConnection) and fetches, through its diagnostic manager, the lines of log logFile added
 * since the previous cycle (on the first cycle none: it notes where the log ends). The test
 * parameter -searchpattern (name:pattern,..., e.g. errors:*error*,informations:all) gives desc and
 * patterns.
 */
public class VmLogBase extends GenericTest
{
	public String logFile;
	public String[] desc;
	public String[] patterns;
	/**
	 * Reset to null at the start of every cycle, so a failed read leaves null rather than the
	 * previous cycle's lines.
	 */
	Vector newLines;
	/** the last line read, -1 before the first cycle */
	int lastLine = -1;

	public VmLogBase(String[] args)
	{
		super(args);
		String search = getValueForParam("searchpattern");
		// Entries with no colon, or starting with one, are dropped, so desc[i] and patterns[i]
		// stay paired. For example, "errors:*error*" gives desc errors and pattern *error*.
		String[] entries = search != null ? search.split(",") : new String[0];
		Vector names = new Vector(), pats = new Vector();
		for (int i = 0; i < entries.length; i++)
			if (entries[i].indexOf(':') > 0)
			{
				names.add(entries[i].substring(0, entries[i].indexOf(':')).trim());
				pats.add(entries[i].substring(entries[i].indexOf(':') + 1).trim());
			}
		desc = (String[]) names.toArray(new String[0]);
		patterns = (String[]) pats.toArray(new String[0]);
	}

	public void realComputeMeasures(Hashtable recogId)
	{
		newLines = null;
		VSphereConnection.read(this, "the " + logFile + " log", si -> {
			// On the first cycle any text returned is discarded below; only the line end is kept.
			DiagnosticManagerLogHeader log = browse(si, lastLine < 0 ? Integer.MAX_VALUE : lastLine + 1);
			if (log.getLineEnd() < lastLine) // the log started again
				log = browse(si, 1);
			newLines = new Vector();
			String[] text = log.getLineText();
			// lastLine is tested before it is updated, so the first cycle adds nothing.
			for (int i = 0; lastLine >= 0 && text != null && i < text.length; i++)
				newLines.add(text[i]);
			// Reached only when browsing succeeded; if browse throws, lastLine keeps its value and
			// the next cycle reads from the same place.
			lastLine = log.getLineEnd();
		});
	}

	DiagnosticManagerLogHeader browse(ServiceInstance si, int start) throws Exception
	{
		// Integer.MAX_VALUE as the line count asks for everything from start onward.
		return si.getDiagnosticManager().browseDiagnosticLog(null, logFile, start, Integer.MAX_VALUE);
	}

	/** The lines the last realComputeMeasures fetched; null when it could not. */
	public Vector getNewLines()
	{
		return newLines;
	}

	/** Whether the whole line matches the pattern, * standing for any text, ignoring case. */
	public boolean patternMatch(String line, String pattern)
	{
		// DOTALL lets * also span line breaks within the text.
		return wildcard(pattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(line).matches();
	}
}
