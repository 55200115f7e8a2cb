/*
 * Records in the component's eg_services.ini whether service entries use nicknames; both methods
 * rewrite that flag and report whether the file was saved.
 */
package com.eg;

/** The services of one component: whether they are keyed by the agents' nicknames (eg_services.ini). */
public class EgServicesInfo extends NickSwitch
{
	public EgServicesInfo(String component)
	{
		super(component, "eg_services.ini");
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
