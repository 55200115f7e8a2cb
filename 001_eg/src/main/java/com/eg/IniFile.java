/*
 * The constructor loads the whole file into ordered maps. Callers read and change values in
 * memory, and only saveFile writes everything back. Section and key names keep the spelling they
 * were first read or set with, and lookups find them ignoring case by a linear scan. Comments,
 * blank lines and key lines before the first section are not kept, so a save drops them.
 */
package com.eg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A "[section]" / "key=value" file. Sections and keys keep the file's order; lookups ignore case.
 * Lines that are neither (comments, blanks) are not kept.
 */
public class IniFile
{
	private String fileName;
	/**
	 * Section names are unique ignoring case, because every header and every setValue goes through
	 * section().
	 */
	private LinkedHashMap<String, LinkedHashMap<String, String>> sections = new LinkedHashMap<String, LinkedHashMap<String, String>>();

	public IniFile(String fileName)
	{
		this(fileName, false);
	}

	/** With create true, a missing file (and its folder) is made empty. */
	public IniFile(String fileName, boolean create)
	{
		this.fileName = fileName;
		File f = new File(fileName);
		try
		{
			if (create && !f.exists())
			{
				if (f.getParentFile() != null)
					f.getParentFile().mkdirs();
				// Failures here or while reading are only printed; the object stays usable with
				// whatever was read.
				f.createNewFile();
			}
			// A missing file gives an empty object, and saveFile will then create it.
			if (!f.exists())
				return;
			BufferedReader br = new BufferedReader(new FileReader(f));
			LinkedHashMap<String, String> current = null;
			String line;
			while ((line = br.readLine()) != null)
			{
				line = line.trim();
				// A repeated header joins the earlier section of the same name, whatever its case.
				if (line.startsWith("[") && line.endsWith("]"))
					current = section(line.substring(1, line.length() - 1).trim(), true);
				else if (current != null && line.indexOf('=') > 0 && !line.startsWith(";") && !line.startsWith("#"))
					current.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
			}
			br.close();
		}
		catch (Exception e)
		{
			System.err.println("IniFile: cannot read " + fileName + ": " + e);
		}
	}

	/**
	 * With add true, an absent section is added at the end under the spelling given.
	 */
	private LinkedHashMap<String, String> section(String name, boolean add)
	{
		for (Map.Entry<String, LinkedHashMap<String, String>> e : sections.entrySet())
			if (e.getKey().equalsIgnoreCase(name))
				return e.getValue();
		if (!add)
			return null;
		LinkedHashMap<String, String> s = new LinkedHashMap<String, String>();
		sections.put(name, s);
		return s;
	}

	/**
	 * Returns the stored spelling, so setValue replaces a value instead of adding a second key
	 * that differs only in case.
	 */
	private static String key(Map<String, String> s, String key)
	{
		for (String k : s.keySet())
			if (k.equalsIgnoreCase(key))
				return k;
		return null;
	}

	/** The value, or null when the section or key is absent. */
	public String getValue(String section, String key)
	{
		LinkedHashMap<String, String> s = section(section, false);
		String k = (s == null) ? null : key(s, key);
		return (k == null) ? null : s.get(k);
	}

	public void setValue(String section, String key, String value)
	{
		LinkedHashMap<String, String> s = section(section, true);
		String k = key(s, key);
		// A new key goes after the section's existing keys.
		s.put(k == null ? key : k, value);
	}

	/** Writes all sections back to the file; false when it cannot be written. */
	public boolean saveFile()
	{
		try
		{
			// The file is rewritten whole; for example, section A holding x=1 comes out as the
			// lines [A] and x=1.
			PrintWriter pw = new PrintWriter(new FileWriter(fileName));
			for (Map.Entry<String, LinkedHashMap<String, String>> e : sections.entrySet())
			{
				pw.println("[" + e.getKey() + "]");
				for (Map.Entry<String, String> kv : e.getValue().entrySet())
					pw.println(kv.getKey() + "=" + kv.getValue());
			}
			pw.close();
			// PrintWriter does not throw on write errors, so checkError is what reports them.
			return !pw.checkError();
		}
		catch (Exception e)
		{
			System.err.println("IniFile: cannot write " + fileName + ": " + e);
			return false;
		}
	}

	public String[] getSubjects()
	{
		// Section names in file order, spelled as first seen.
		return sections.keySet().toArray(new String[0]);
	}

	/** The section's keys in file order, as written (keepCase) or lower-cased; null when absent. */
	public Vector<String> getVariables(String section, boolean keepCase)
	{
		LinkedHashMap<String, String> s = section(section, false);
		if (s == null)
			return null;
		Vector<String> v = new Vector<String>();
		for (String k : s.keySet())
			v.add(keepCase ? k : k.toLowerCase());
		return v;
	}

	/** The section's values, in the order of getVariables; null when absent. */
	public Vector<String> getAllValues(String section)
	{
		LinkedHashMap<String, String> s = section(section, false);
		// Values come in the same map order as the keys, so they pair by index with getVariables.
		return (s == null) ? null : new Vector<String>(s.values());
	}
}
