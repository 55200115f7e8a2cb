/*
 * Checks address text by pattern. validateIPV6 also parses the text with InetAddress, which looks
 * names up, so a pattern filter first keeps host names out.
 */
package com.eg;

import java.net.Inet6Address;
import java.net.InetAddress;

/**
 * Tells IP address literals apart. No name is looked up.
 */
public class IPV6Helper
{
	/** True for a dotted IPv4 address such as 10.1.2.3. */
	public static boolean validateIPV4(String addr)
	{
		return addr != null && addr.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
	}

	/** True for an IPv6 address such as fe80::1 or ::1 (a colon, and a hex digit or colon first,
	 * keep it from being looked up as a name). */
	public static boolean validateIPV6(String addr)
	{
		// An optional %zone suffix such as fe80::1%eth0 is allowed. Text with letters beyond a to
		// f fails here, before any lookup.
		if (addr == null || addr.indexOf(':') < 0 || !addr.matches("[0-9A-Fa-f:][0-9A-Fa-f:.]*(%\\w+)?"))
			return false;
		try
		{
			return InetAddress.getByName(addr) instanceof Inet6Address;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/** The address as it goes into a URL: an IPv6 literal in brackets, anything else unchanged. */
	public static String getValidIPAddress(String addr)
	{
		// Text already in brackets is returned unchanged; fe80::1 gives [fe80::1].
		if (addr != null && !addr.startsWith("[") && validateIPV6(addr))
			return "[" + addr + "]";
		return addr;
	}
}
