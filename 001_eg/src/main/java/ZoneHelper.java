/*
 * Passes a command to EgUtilities, which runs it through sh -c so pipes and redirections work, and
 * returns only its standard output lines.
 */
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;

/**
 * Runs commands for a test inside its Solaris zone. The commands may hold pipes, so they go
 * through the shell.
 */
public class ZoneHelper
{
	/**
	 * One shared instance that holds no state.
	 */
	private static ZoneHelper instance = new ZoneHelper();

	public static ZoneHelper getInstance()
	{
		return instance;
	}

	/** The command's standard output lines; empty when it cannot be run. */
	public ArrayList getCommandOutput(String cmd)
	{
		return EgUtilities.createInstance().getCommandOutputLines(cmd);
	}
}
