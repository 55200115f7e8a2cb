/*
 * Unwraps the older reference into vim25 for setObj.
 */
package com.vmware.vim;

/** Replacement for the VI API 2.x client's object spec: yavijava's vim25 ObjectSpec. */
public class ObjectSpec extends com.vmware.vim25.ObjectSpec
{
	public void setObj(ManagedObjectReference obj)
	{
		setObj(obj.vim25());
	}
}
