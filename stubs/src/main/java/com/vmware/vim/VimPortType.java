/*
 * Converts each reference argument to vim25 and calls the yavijava stub. retrieveProperties maps
 * its results back, turning vim25 UserSession values and arrays into the older types and passing
 * other values on unchanged. A null result stays null.
 */
package com.vmware.vim;

import com.vmware.vim25.ws.VimStub;

/**
 * Replacement for the VI API 2.x client's port: each call goes to the server through yavijava's
 * vim25 SOAP client, and property values come back in the older client's types.
 */
public class VimPortType
{
	private VimStub stub;

	VimPortType(VimStub stub)
	{
		this.stub = stub;
	}

	public ServiceContent retrieveServiceContent(ManagedObjectReference si) throws Exception
	{
		return new ServiceContent(stub.retrieveServiceContent(si.vim25()));
	}

	public void login(ManagedObjectReference sessionManager, String user, String password, String locale) throws Exception
	{
		stub.login(sessionManager.vim25(), user, password, locale);
	}

	public void logout(ManagedObjectReference sessionManager) throws Exception
	{
		stub.logout(sessionManager.vim25());
	}

	public void terminateSession(ManagedObjectReference sessionManager, String[] keys) throws Exception
	{
		stub.terminateSession(sessionManager.vim25(), keys);
	}

	public ObjectContent[] retrieveProperties(ManagedObjectReference pc, PropertyFilterSpec[] specs) throws Exception
	{
		com.vmware.vim25.ObjectContent[] ocs = stub.retrieveProperties(pc.vim25(), specs);
		if (ocs == null)
			return null;
		ObjectContent[] out = new ObjectContent[ocs.length];
		for (int i = 0; i < ocs.length; i++)
		{
			com.vmware.vim25.DynamicProperty[] dps = ocs[i].getPropSet();
			DynamicProperty[] props = new DynamicProperty[dps == null ? 0 : dps.length];
			for (int j = 0; j < props.length; j++)
				props[j] = new DynamicProperty(value(dps[j].getVal()));
			out[i] = new ObjectContent(dps == null ? null : props);
		}
		return out;
	}

	private static Object value(Object v)
	{
		if (v instanceof com.vmware.vim25.UserSession)
			return new UserSession((com.vmware.vim25.UserSession) v);
		if (v instanceof com.vmware.vim25.ArrayOfUserSession)
		{
			com.vmware.vim25.UserSession[] in = ((com.vmware.vim25.ArrayOfUserSession) v).getUserSession();
			UserSession[] s = new UserSession[in.length];
			for (int i = 0; i < in.length; i++)
				s[i] = new UserSession(in[i]);
			return new ArrayOfUserSession(s);
		}
		return v;
	}
}
