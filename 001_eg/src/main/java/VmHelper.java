/*
 * Lists the host's guests once and reuses that list until VmInfo.isToRefreshCache is raised. On
 * ESXi the guests come from the web service; on the service console they come from vmware-cmd.
 * Guests that are ignored, excluded by name pattern or excluded by address are then dropped.
 * getConsoleGuests runs one -l listing, then four vmware-cmd queries per configuration file, and
 * value reads each query from the first "name = value" line. getLoggedOnUsers takes such a list
 * and, only when the inside view is exe, runs query user against each powered-on guest's first
 * address. Every command goes through EgUtilities.
 */
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * The guests registered on the host and the users logged on to them. On the service console the
 * guests come from vmware-cmd (-l, then getstate, getconfig displayName / guestOS and getguestinfo ip
 * per configuration file), run with ESXInfo's sudo prefix. The list is kept until
 * VmInfo.isToRefreshCache is set; guests named in the ignore or exclude lists ("*" in an exclude
 * entry: any text, as VmGuestTest.isVmInExcludeList), or with an excluded address, are left out.
 */
public class VmHelper
{
	/**
	 * A single shared instance, so the cached list below is shared by every caller.
	 */
	private static VmHelper vmHelper = new VmHelper();
	/**
	 * Null until the first successful lookup, and null again whenever listing fails, so the next
	 * call tries again.
	 */
	private ArrayList guests = null;

	public static VmHelper getVmHelper()
	{
		return vmHelper;
	}

	/** The registered guests (VmGuest), or null when they cannot be listed. */
	public synchronized ArrayList getRegisteredVmGuests(ESXInfo esx)
	{
		// A null cache always forces a fresh lookup, whatever the flag says.
		if (guests != null && !VmInfo.isToRefreshCache)
			return guests;
		// Cleared before the lookup, so a refresh requested while this lookup runs still takes
		// effect on the next call.
		VmInfo.isToRefreshCache = false;
		guests = leaveOut(esx, ESXInfo.isEsx3i ? VSphereConnection.getVmGuests(esx) : getConsoleGuests());
		return guests;
	}

	private ArrayList getConsoleGuests()
	{
		// The -l output gives one configuration file path per line; blank lines are skipped below.
		ArrayList cfgs = vmwareCmd("-l");
		if (cfgs == null)
			return null;
		ArrayList found = new ArrayList();
		for (int i = 0; i < cfgs.size(); i++)
		{
			String cfg = ((String) cfgs.get(i)).trim();
			if (cfg.length() == 0)
				continue;
			// For example, "getstate() = on" becomes VM_EXECUTION_STATE_ON, and output that cannot
			// be parsed becomes VM_EXECUTION_STATE_UNKNOWN.
			String state = value(vmwareCmd(cfg, "getstate"));
			// Each guest costs three more runs. A query that fails leaves its field as an empty
			// string, never null.
			found.add(new VmGuest(value(vmwareCmd(cfg, "getconfig", "displayName")),
					"VM_EXECUTION_STATE_" + (state.length() > 0 ? state.toUpperCase() : "UNKNOWN"),
					value(vmwareCmd(cfg, "getconfig", "guestOS")), value(vmwareCmd(cfg, "getguestinfo", "ip"))));
		}
		return found;
	}

	/** The output lines of "vmware-cmd <args>", each arg one word; null when it fails. */
	private ArrayList vmwareCmd(String... args)
	{
		// The sudo prefix may be empty, and trimming before the split keeps an empty first word
		// out of the command. For example, the prefix "sudo" gives [sudo, vmware-cmd, args...].
		ArrayList words = new ArrayList(Arrays.asList((ESXInfo.sudoCmd + " vmware-cmd").trim().split("\\s+")));
		words.addAll(Arrays.asList(args));
		// Only standard output (element 0) is used; error output is dropped.
		ArrayList result = EgUtilities.createInstance().run((String[]) words.toArray(new String[0]));
		return result == null ? null : (ArrayList) result.get(0);
	}

	/** The text after " = " of the first line ("getstate() = on" gives "on"); "" when there is none. */
	private static String value(ArrayList lines)
	{
		if (lines == null || lines.size() == 0)
			return "";
		String line = (String) lines.get(0);
		int at = line.indexOf(" = ");
		// at + 3 skips the " = " separator, and a first line without it counts as no value.
		return at < 0 ? "" : line.substring(at + 3).trim();
	}

	/**
	 * Keeps guests that are neither ignored (exact name, any case) nor matched by an exclude
	 * pattern, and that have no excluded address. A null input stays null so callers can tell a
	 * failed lookup from a host with no guests.
	 */
	private static ArrayList leaveOut(ESXInfo esx, ArrayList found)
	{
		if (found == null)
			return null;
		ArrayList kept = new ArrayList();
		for (int i = 0; i < found.size(); i++)
		{
			VmGuest guest = (VmGuest) found.get(i);
			String name = guest.getVmName().toLowerCase();
			boolean excluded = false;
			// Every pattern is tried; one match is enough to exclude the guest.
			for (int j = 0; esx.excludeVms != null && j < esx.excludeVms.size(); j++)
				excluded |= GenericTest.wildcard((String) esx.excludeVms.get(j), 0).matcher(name).matches();
			if (list(esx.ignoreVms).contains(name) || excluded)
				continue;
			ArrayList ips = list(guest.getIpAddresses());
			ips.retainAll(list(esx.excludeIps));
			if (ips.isEmpty())
				kept.add(guest);
		}
		return kept;
	}

	/** The entries of a comma list, trimmed and in lower case. */
	private static ArrayList list(String commaList)
	{
		ArrayList entries = new ArrayList();
		// A null list reads as empty. StringTokenizer skips adjacent commas, but a token made only
		// of spaces still becomes an empty entry.
		StringTokenizer st = new StringTokenizer(commaList == null ? "" : commaList, ",");
		while (st.hasMoreTokens())
			entries.add(st.nextToken().trim().toLowerCase());
		return entries;
	}

	/**
	 * vm name -> the users logged on to it, for each powered-on guest with an address, by the inside
	 * view "exe" (Windows' query user /server:<ip>, with the admin user where one is set); a guest
	 * with nobody gets an empty list.
	 */
	public Hashtable getLoggedOnUsers(ArrayList vmGuests)
	{
		Hashtable users = new Hashtable();
		ESXInfo esx = ESXInfo.getESXInfo();
		// Any other inside view, or a null guest list, gives an empty table rather than null.
		if (vmGuests == null || !"exe".equalsIgnoreCase(esx.insideView))
			return users;
		for (int i = 0; i < vmGuests.size(); i++)
		{
			VmGuest guest = (VmGuest) vmGuests.get(i);
			ArrayList ips = list(guest.getIpAddresses());
			// Guests that are not on, or that have no address, get no entry at all, unlike a
			// powered-on guest with nobody logged on.
			if (!"VM_EXECUTION_STATE_ON".equals(guest.getState()) || ips.isEmpty())
				continue;
			// Only the first listed address is queried.
			String cmd = "query user /server:" + ips.get(0);
			if (esx.windowsAdminUser != null)
				cmd += " /user:" + (esx.windowsAdminDomain != null ? esx.windowsAdminDomain + "\\" : "")
						+ esx.windowsAdminUser + " /password:" + esx.windowsAdminPassword;
			// Run without a shell, so the command's words are split on white space.
			ArrayList result = EgUtilities.createInstance().getExecOutputLines(cmd);
			ArrayList names = new ArrayList();
			for (int j = 0; result != null && j < ((ArrayList) result.get(0)).size(); j++)
			{
				// The first word of each line is the user name. The header starts with USERNAME
				// and blank lines default to it, so both are skipped. The current session's
				// leading ">" is stripped, e.g. ">administrator console 1 Active" gives
				// administrator.
				StringTokenizer st = new StringTokenizer((String) ((ArrayList) result.get(0)).get(j));
				String user = st.hasMoreTokens() ? st.nextToken() : "USERNAME";
				if (!user.equals("USERNAME"))
					names.add(user.startsWith(">") ? user.substring(1) : user);
			}
			// A failed run also leaves names empty, so in the table a failure looks the same as
			// nobody logged on.
			users.put(guest.getVmName(), names);
		}
		return users;
	}
}
