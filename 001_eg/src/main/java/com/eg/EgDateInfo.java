/*
 * Gives the current time, either as text or as epoch milliseconds.
 */
package com.eg;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The current date as the agent writes it.
 */
public class EgDateInfo
{
	/** Now, as "dd/MM/yyyy HH:mm:ss" local time. */
	public String egetDate()
	{
		// Formatted in the JVM's default time zone, with a new formatter on each call.
		return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
	}

	/** Now in milliseconds since the epoch, UTC; with local true, shifted by the local zone's offset. */
	public long egetUTCDate(boolean local)
	{
		long now = System.currentTimeMillis();
		// getOffset(now) includes any daylight-saving shift in force now. For example, a zone at
		// UTC+5:30 adds 19800000 ms.
		return local ? now + TimeZone.getDefault().getOffset(now) : now;
	}
}
