/*
 * Builds a yavijava stub for the URL, sets it to the vim25 namespace and wraps it in a port.
 */
package com.vmware.vim;

import java.net.URL;

import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.ws.VimStub;

/**
 * Replacement for the VI API 2.x client's service locator: the port it gives hands each call on to
 * yavijava's vim25 SOAP client.
 */
public class VimServiceLocator
{
	/** yavijava's client always keeps the session cookie, so this changes nothing. */
	public void setMaintainSession(boolean maintainSession)
	{
	}

	public VimPortType getVimPort(URL url)
	{
		VimStub stub = new VimStub(url.toString(), true);
		stub.getWsc().setVimNameSpace(ServiceInstance.VIM25_NAMESPACE);
		return new VimPortType(stub);
	}
}
