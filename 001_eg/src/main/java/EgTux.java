/*
 * Runs an external Tuxedo reporting program and keeps its trimmed, non-blank output lines for
 * subclasses to parse. The constructor builds the program's environment only when tuxdir or
 * tuxconfig is given, and callers pass that env to executeProgram. A run goes executeProgram, then
 * loadMeasures to keep the name;;value lines, then getNoOfInfos to count descriptor blocks.
 * v_currVals, v_measures and couldExec are replaced on every run and read by subclasses.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Vector;

/**
 * Base of the Tuxedo tests. Each runs one egtux*w program (found through PATH) against the domain
 * that the tuxdir and tuxconfig parameters name (TUXDIR, TUXCONFIG in the program's environment)
 * and reads its output lines, "name;;value", where a line "INFO;;name" starts each descriptor's block.
 */
public class EgTux extends GenericTest
{
	public String testName;
	/** The program's environment; null to pass on the agent's own. */
	public String[] env = null;
	/** The output lines of the last run, blank lines left out. */
	public Vector v_currVals = new Vector();
	/** The "name;;value" and "INFO;;name" lines of the last run (loadMeasures). */
	public Vector v_measures = new Vector();
	/** True when the last program ran and printed something. */
	public boolean couldExec = false;

	public EgTux(String[] args, String testName)
	{
		super(args);
		this.testName = testName;
		String tuxDir = getParam("tuxdir"), tuxConfig = getParam("tuxconfig");
		// With neither parameter set, env stays null and the program inherits the agent's
		// environment unchanged.
		if (tuxDir != null || tuxConfig != null)
		{
			// A sorted copy of the agent's environment, so the two values replace any inherited
			// TUXDIR or TUXCONFIG rather than adding second entries.
			Map vars = new java.util.TreeMap(System.getenv());
			if (tuxDir != null)
				vars.put("TUXDIR", tuxDir);
			if (tuxConfig != null)
				vars.put("TUXCONFIG", tuxConfig);
			env = new String[vars.size()];
			int i = 0;
			// Each entry becomes NAME=value, the form Runtime.exec takes for its environment
			// array.
			for (Object e : vars.entrySet())
				env[i++] = ((Map.Entry) e).getKey() + "=" + ((Map.Entry) e).getValue();
		}
	}

	/** Runs the program and keeps its output lines in v_currVals. */
	public void executeProgram(String cmd, String[] env)
	{
		v_currVals = new Vector();
		couldExec = false;
		Process p = null;
		try
		{
			p = Runtime.getRuntime().exec(cmd, env);
			// Closing stdin tells the program that no input will come.
			p.getOutputStream().close();
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = br.readLine()) != null)
				if (line.trim().length() > 0)
					v_currVals.addElement(line.trim());
			br.close();
			br = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			while ((line = br.readLine()) != null)
				logToErrorFile("Error", testName, cmd + ": " + line);
			br.close();
			p.waitFor();
			// A program that exits without printing anything counts as not executed, even when it
			// ran.
			couldExec = v_currVals.size() > 0;
		}
		catch (Exception e)
		{
			logToErrorFile("Error", testName, "Could not run " + cmd + ": " + e.getMessage());
		}
		finally
		{
			destroy(p);
		}
	}

	/** Takes the "name;;value" lines of v_currVals into v_measures. */
	public void loadMeasures()
	{
		v_measures = new Vector();
		for (int i = 0; i < v_currVals.size(); i++)
			if (((String) v_currVals.elementAt(i)).indexOf(";;") > 0)
				v_measures.addElement(v_currVals.elementAt(i));
	}

	/** The number of descriptor blocks ("INFO;;name" lines) in v_measures. */
	public int getNoOfInfos()
	{
		int n = 0;
		for (int i = 0; i < v_measures.size(); i++)
			if (((String) v_measures.elementAt(i)).startsWith("INFO;"))
				n++;
		return n;
	}

	/** A debug line (parameter debug true). */
	public void sop(String s)
	{
		if (isDebugOn)
			System.err.println(testName + ": " + s);
	}
}
