/*
 * Holds the given UserSession array without copying it.
 */
package com.vmware.vim;

/** Replacement for the VI API 2.x client's wrapper of a UserSession array (its property values). */
public class ArrayOfUserSession
{
	private UserSession[] userSession;

	ArrayOfUserSession(UserSession[] userSession)
	{
		this.userSession = userSession;
	}

	public UserSession[] getUserSession()
	{
		return userSession;
	}
}
