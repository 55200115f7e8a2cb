/*
 * Every call reads the whole file, and every change writes it whole again. The static methods are
 * synchronized on the class, which orders callers within one JVM only.
 */
package com.eg;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The keys of the vSphere sessions the agent opened itself, per service URL, so that only those are
 * ended later. Kept in <install dir>/agent/config/vm_sessions.txt, one "url key" a line.
 */
public class VmSessionInfo
{
	private static File file()
	{
		return new File(EgConfigInfo.homeDir + "/agent/config/vm_sessions.txt");
	}

	private static List<String> lines()
	{
		try
		{
			// A missing file reads as no sessions; a read error is printed and also reads as none.
			return file().exists() ? new ArrayList<String>(Files.readAllLines(file().toPath())) : new ArrayList<String>();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return new ArrayList<String>();
		}
	}

	private static void save(List<String> lines)
	{
		try
		{
			file().getParentFile().mkdirs();
			// Write failures are printed, not thrown.
			Files.write(file().toPath(), lines);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/** The keys recorded for the URL; empty when none. */
	public static synchronized ArrayList<String> getVariables(String url)
	{
		ArrayList<String> keys = new ArrayList<String>();
		for (String line : lines())
			if (line.startsWith(url + " "))
				keys.add(line.substring(url.length() + 1));
		return keys;
	}

	public static synchronized void addVariables(String url, String key)
	{
		List<String> lines = lines();
		// No duplicate check is made; the same pair added twice is stored twice.
		lines.add(url + " " + key);
		save(lines);
	}

	public static synchronized void deleteVariables(String url, String key)
	{
		List<String> lines = lines();
		// Only the first equal line is removed, and the file is rewritten only when one was found.
		if (lines.remove(url + " " + key))
			save(lines);
	}
}
