/*
 * Holds the converted values, or null when none came back.
 */
package com.vmware.vim;

/** Replacement for the VI API 2.x client's retrieved object: its property values. */
public class ObjectContent
{
	private DynamicProperty[] propSet;

	ObjectContent(DynamicProperty[] propSet)
	{
		this.propSet = propSet;
	}

	public DynamicProperty[] getPropSet()
	{
		return propSet;
	}
}
