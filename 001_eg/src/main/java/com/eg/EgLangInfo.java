/*
 * Parses numbers in the default locale's format and looks up single settings in the agent's
 * eg_agents.ini, reading the file again on every call.
 */
package com.eg;

import java.io.BufferedReader;
import java.io.FileReader;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * Language-dependent number reading and agent settings for the tests.
 */
public class EgLangInfo
{
	/** Parses a number written in the agent's locale; throws NumberFormatException on other text. */
	public static double getDoubleValue(String text)
	{
		// Null becomes empty text, which then fails the check below.
		String s = (text == null) ? "" : text.trim();
		ParsePosition pos = new ParsePosition(0);
		Number n = NumberFormat.getInstance().parse(s, pos);
		// Requiring the parse to reach the end rejects trailing text that NumberFormat alone would
		// accept, e.g. "12abc". In a locale that writes decimals with a comma, "1,5" gives 1.5.
		if (n == null || pos.getIndex() != s.length())
			throw new NumberFormatException("Not a number: \"" + text + "\"");
		return n.doubleValue();
	}

	/**
	 * The value of a "key=value" line (key in any case) of the agent's settings file,
	 * <eg.home>/agent/config/eg_agents.ini; the default when the file or the key is absent.
	 */
	public static String getAgentCommandSearch(String key, String defaultValue)
	{
		// Resolved from eg.home on every call, by the same rule as EgConfigInfo.homeDir.
		String file = System.getProperty("eg.home", System.getProperty("user.dir")) + "/agent/config/eg_agents.ini";
		try (BufferedReader br = new BufferedReader(new FileReader(file)))
		{
			String line;
			while ((line = br.readLine()) != null)
			{
				int eq = line.indexOf('=');
				// Section headers are not recognised, so the first matching key anywhere in the
				// file wins. eq > 0 skips lines that start with "=".
				if (eq > 0 && line.substring(0, eq).trim().equalsIgnoreCase(key))
					return line.substring(eq + 1).trim();
			}
		}
		catch (Exception e)
		{
		}
		return defaultValue;
	}
}
