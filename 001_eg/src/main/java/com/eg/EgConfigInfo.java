/*
 * Holds the install folder and the config folder built from it, both fixed when the class loads or
 * the object is built.
 */
package com.eg;

/**
 * The agent's configuration folders. The install folder comes from the same setting as
 * EgInstallInfo's (system property eg.home, else the current folder).
 */
public class EgConfigInfo
{
	/**
	 * Read once at class load, so a later change to eg.home is not seen.
	 */
	public static String homeDir = System.getProperty("eg.home", System.getProperty("user.dir"));

	/** Milliseconds in a minute. */
	public static final long msecPerMin = 60 * 1000L;

	/** The agent's config folder, ending with a separator. */
	public String egAgentConfigDir = homeDir + "/agent/config/";

	public EgConfigInfo()
	{
	}

	/** Loads the configuration of one component ("agent", "manager"); all share homeDir. */
	public EgConfigInfo(String component)
	{
	}
}
