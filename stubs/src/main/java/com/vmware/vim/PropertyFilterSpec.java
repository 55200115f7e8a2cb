/*
 * The indexed getters cast each element to the older subclass.
 */
package com.vmware.vim;

/**
 * Replacement for the VI API 2.x client's property filter spec: yavijava's vim25 one, with the
 * indexed getters of the older client.
 */
public class PropertyFilterSpec extends com.vmware.vim25.PropertyFilterSpec
{
	public PropertySpec getPropSet(int i)
	{
		return (PropertySpec) getPropSet()[i];
	}

	public ObjectSpec getObjectSet(int i)
	{
		return (ObjectSpec) getObjectSet()[i];
	}
}
