/*
 * Starts external processes and collects their output. getExecOutputLines splits a command string
 * into words, and getCommandOutputLines wraps it in sh -c. Both end in run, which returns a
 * two-element list of standard output lines and error lines. Instances hold no state, so a new one
 * per call costs nothing.
 */
package com.egurkha.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Runs commands for the tests and hands back their output lines.
 */
public class EgUtilities
{
	public static EgUtilities createInstance()
	{
		return new EgUtilities();
	}

	/**
	 * Runs the command without a shell (its words split on white space) and returns
	 * [stdout lines, stderr lines], or null when it cannot be started.
	 */
	public ArrayList getExecOutputLines(String cmd)
	{
		StringTokenizer st = new StringTokenizer(cmd);
		// Quotes are not understood; a "b c" gives the three words a, "b and c".
		String[] words = new String[st.countTokens()];
		for (int i = 0; i < words.length; i++)
			words[i] = st.nextToken();
		return run(words);
	}

	/** Runs the command through sh -c and returns its stdout lines, untrimmed; empty on failure. */
	public ArrayList getCommandOutputLines(String cmd)
	{
		ArrayList out = run(new String[] { "sh", "-c", cmd });
		// Error output is dropped, and a failure to start gives an empty list instead of null.
		return out == null ? new ArrayList() : (ArrayList) out.get(0);
	}

	public ArrayList getCommandOutputLines(String cmd, boolean logErrors)
	{
		// logErrors is not used; this acts like the one-argument form.
		return getCommandOutputLines(cmd);
	}

	/** As getExecOutputLines, with the command's words given one by one (a word may hold spaces). */
	public ArrayList run(String[] words)
	{
		if (words.length == 0)
			return null;
		try
		{
			Process p = Runtime.getRuntime().exec(words);
			// Closing standard input at once means a command that reads input sees end of file
			// instead of waiting.
			p.getOutputStream().close();
			final ArrayList err = new ArrayList();
			final InputStream es = p.getErrorStream();
			// Error output is drained on its own thread while this thread reads standard output,
			// so a process that fills either pipe cannot stall.
			Thread t = new Thread() {
				public void run() { readLines(es, err); }
			};
			t.start();
			ArrayList out = new ArrayList();
			readLines(p.getInputStream(), out);
			// Joining first makes the error list complete. The exit status from waitFor is never
			// looked at, so a failing command still returns its lines.
			t.join();
			p.waitFor();
			ArrayList result = new ArrayList();
			result.add(out);
			result.add(err);
			return result;
		}
		catch (Exception e)
		{
			// An interrupt while waiting also ends up here.
			return null;
		}
	}

	private static void readLines(InputStream in, ArrayList lines)
	{
		// Read in the platform's default charset; a read error just ends the list early.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(in)))
		{
			String line;
			while ((line = br.readLine()) != null)
				lines.add(line);
		}
		catch (Exception e)
		{
		}
	}
}
