package com.eg;

/**
 * The agent records of one component ("manager", "agent"): whether they are keyed by the agents'
 * nicknames, recorded as UseNicks=true|false in section NICKNAME of <home>/<component>/config/eg_agents.ini.
 */
public class EgAgentInfo
{
	private String iniPath;

	public EgAgentInfo(String component)
	{
		iniPath = EgConfigInfo.homeDir + "/" + component + "/config/eg_agents.ini";
	}

	private boolean record(boolean use)
	{
		IniFile ini = new IniFile(iniPath, true);
		ini.setValue("NICKNAME", "UseNicks", String.valueOf(use));
		return ini.saveFile();
	}

	public boolean setNick()
	{
		return record(true);
	}

	public boolean unsetNick()
	{
		return record(false);
	}
}
