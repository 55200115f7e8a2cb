/*
 * Holds one property value, already converted by VimPortType.
 */
package com.vmware.vim;

/** Replacement for the VI API 2.x client's property value of a retrieved object. */
public class DynamicProperty
{
	private Object val;

	DynamicProperty(Object val)
	{
		this.val = val;
	}

	public Object getVal()
	{
		return val;
	}
}
