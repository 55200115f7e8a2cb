/*
 * Copies only the key and user name from the vim25 session.
 */
package com.vmware.vim;

/** Replacement for the VI API 2.x client's user session, copied from yavijava's vim25 one. */
public class UserSession
{
	private String key;
	private String userName;

	UserSession(com.vmware.vim25.UserSession s)
	{
		key = s.getKey();
		userName = s.getUserName();
	}

	public String getKey()
	{
		return key;
	}

	public String getUserName()
	{
		return userName;
	}
}
