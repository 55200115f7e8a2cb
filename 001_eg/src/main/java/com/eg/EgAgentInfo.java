/*
 * Records in the component's eg_agents.ini whether agent entries use nicknames; both methods
 * rewrite that flag and report whether the file was saved.
 */
package com.eg;

/** The agent records of one component: whether they are keyed by the agents' nicknames (eg_agents.ini). */
public class EgAgentInfo extends NickSwitch
{
	public EgAgentInfo(String component)
	{
		super(component, "eg_agents.ini");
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
