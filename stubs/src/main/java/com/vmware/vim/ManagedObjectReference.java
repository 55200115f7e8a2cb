/*
 * Converts type and value both ways with the vim25 reference, and of(null) gives null.
 */
package com.vmware.vim;

/**
 * Replacement for the VI API 2.x client's managed-object reference (no registry serves that
 * client); calls hand it on to yavijava as a vim25 reference.
 */
public class ManagedObjectReference
{
	private String type;
	private String value;

	public void setType(String type)
	{
		this.type = type;
	}

	public String getType()
	{
		return type;
	}

	public void set_value(String value)
	{
		this.value = value;
	}

	com.vmware.vim25.ManagedObjectReference vim25()
	{
		com.vmware.vim25.ManagedObjectReference m = new com.vmware.vim25.ManagedObjectReference();
		m.setType(type);
		m.set_value(value);
		return m;
	}

	static ManagedObjectReference of(com.vmware.vim25.ManagedObjectReference mor)
	{
		if (mor == null)
			return null;
		ManagedObjectReference m = new ManagedObjectReference();
		m.setType(mor.getType());
		m.set_value(mor.get_value());
		return m;
	}
}
