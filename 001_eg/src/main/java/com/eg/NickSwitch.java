/*
 * Builds the file path once from EgConfigInfo.homeDir. Each record call reloads the file, creating
 * it and its folders when absent, sets the flag and rewrites the file.
 */
package com.eg;

/**
 * One configuration file of a component ("manager", "agent") that records whether its entries are keyed
 * by the agents' nicknames: UseNicks=true|false in section NICKNAME of <home>/<component>/config/<file>.
 */
class NickSwitch
{
	private String iniPath;

	NickSwitch(String component, String file)
	{
		iniPath = EgConfigInfo.homeDir + "/" + component + "/config/" + file;
	}

	boolean record(boolean use)
	{
		IniFile ini = new IniFile(iniPath, true);
		ini.setValue("NICKNAME", "UseNicks", String.valueOf(use));
		// The whole file is rewritten, so any comments in it are dropped; the result is false when
		// it cannot be written.
		return ini.saveFile();
	}
}
