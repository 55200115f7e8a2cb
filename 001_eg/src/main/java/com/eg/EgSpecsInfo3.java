/*
 * Records in the component's eg_specs.ini whether test specifications use nicknames; both methods
 * rewrite that flag and report whether it was saved.
 */
package com.eg;

/** The test specifications of one component: whether they are keyed by the agents' nicknames (eg_specs.ini). */
public class EgSpecsInfo3 extends NickSwitch
{
	public EgSpecsInfo3(String component)
	{
		super(component, "eg_specs.ini");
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
