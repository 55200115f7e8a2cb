package com.eg;

/**
 * The test specifications of one component ("manager", "agent"): whether they are keyed by the agents'
 * nicknames, recorded as UseNicks=true|false in section NICKNAME of <home>/<component>/config/eg_specs.ini.
 */
public class EgSpecsInfo3
{
	private String iniPath;

	public EgSpecsInfo3(String component)
	{
		iniPath = EgConfigInfo.homeDir + "/" + component + "/config/eg_specs.ini";
	}

	private boolean record(boolean use)
	{
		IniFile ini = new IniFile(iniPath, true);
		ini.setValue("NICKNAME", "UseNicks", String.valueOf(use));
		return ini.saveFile();
	}

	public boolean useNicks()
	{
		return record(true);
	}

	public boolean dontUseNicks()
	{
		return record(false);
	}
}
