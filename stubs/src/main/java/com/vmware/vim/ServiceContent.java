/*
 * Copies only the session manager and property collector references from the vim25 content.
 */
package com.vmware.vim;

/** Replacement for the VI API 2.x client's service content: the two references it is asked for. */
public class ServiceContent
{
	private ManagedObjectReference sessionManager;
	private ManagedObjectReference propertyCollector;

	ServiceContent(com.vmware.vim25.ServiceContent sc)
	{
		sessionManager = ManagedObjectReference.of(sc.getSessionManager());
		propertyCollector = ManagedObjectReference.of(sc.getPropertyCollector());
	}

	public ManagedObjectReference getSessionManager()
	{
		return sessionManager;
	}

	public ManagedObjectReference getPropertyCollector()
	{
		return propertyCollector;
	}
}
