/*
 * Tests call read with a callback: it logs in through login(GenericTest), runs the callback on the
 * session and always logs out. Every failure becomes the test's error message through reason.
 * getVmGuests follows the same login, read and logout path for callers holding an ESXInfo instead
 * of a test, with a fixed timeout instead of the test's.
 */
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

/**
 * The vSphere web service connection the vSphere tests share, through the vSphere Java client: a
 * login at http[s]://<host>[:<webPort>]/sdk with the test's -host, -webPort, -ssl (true or yes:
 * https), -Esx_user and -Esx_password; an empty value or "none" leaves the default.
 */
public class VSphereConnection
{
	/** Logs in with the test's settings; null, with the reason set as the test's error, when it fails. */
	public static ServiceInstance login(GenericTest test)
	{
		try
		{
			return login(test.targetHost, test.getValueForParam("webPort"), test.getValueForParam("ssl"),
					test.getValueForParam("Esx_user"), test.getValueForParam("Esx_password"), test.timeout);
		}
		catch (Exception e)
		{
			test.setErrorMessage("Login to the vSphere web service of " + test.targetHost + " failed: " + reason(e));
			return null;
		}
	}

	public static ServiceInstance login(String host, String webPort, String ssl, String user, String password, int timeout) throws Exception
	{
		boolean https = given(ssl) && (ssl.equalsIgnoreCase("true") || ssl.equalsIgnoreCase("yes"));
		URL url = new URL((https ? "https" : "http") + "://" + host + (given(webPort) ? ":" + webPort.trim() : "") + "/sdk");
		// The test's timeout is passed for both timeout arguments.
		return new ServiceInstance(url, user, password, true, timeout, timeout);
	}

	/** What a test reads once logged in. */
	public interface Reading
	{
		void read(ServiceInstance si) throws Exception;
	}

	/** Logs in, reads and logs out; false, with the reason set as the test's error, when a step fails. */
	public static boolean read(GenericTest test, String what, Reading reading)
	{
		ServiceInstance si = login(test);
		// A failed login has already set the error and has no session to end.
		if (si == null)
			return false;
		try
		{
			reading.read(si);
			return true;
		}
		catch (Exception e)
		{
			test.setErrorMessage("Reading " + what + " of " + test.targetHost + " failed: " + reason(e));
			return false;
		}
		finally
		{
			// Runs after both success and failure. logout swallows its own errors, so it cannot
			// replace the result.
			logout(si);
		}
	}

	public static void logout(ServiceInstance si)
	{
		try
		{
			si.getServerConnection().logout();
		}
		catch (Exception e)
		{
		}
	}

	/** The first host of the inventory: the host itself where -host is an ESX host. */
	public static HostSystem firstHost(ServiceInstance si) throws Exception
	{
		ManagedEntity[] hosts = new InventoryNavigator(si.getRootFolder()).searchManagedEntities("HostSystem");
		// An empty inventory is reported as an error rather than returning a null host.
		if (hosts == null || hosts.length == 0)
			throw new Exception("no host in the inventory");
		return (HostSystem) hosts[0];
	}

	/**
	 * VmHelper's path where ESXInfo.isEsx3i is set: the guests registered on the host (VmGuest: name,
	 * VM_EXECUTION_STATE_ON, _OFF or _SUSPENDED, guest OS, address), or null when they cannot be read
	 * (the reason printed).
	 */
	public static ArrayList getVmGuests(ESXInfo esx)
	{
		ServiceInstance si = null;
		try
		{
			si = login(esx.esxHostIp, esx.webPort, esx.ssl, esx.rootUser, esx.rootPassword, 60000);
			VirtualMachine[] vms = firstHost(si).getVms();
			ArrayList guests = new ArrayList();
			for (int i = 0; vms != null && i < vms.length; i++)
			{
				String state = String.valueOf(vms[i].getRuntime().getPowerState());
				GuestInfo guest = vms[i].getGuest();
				// "poweredOn" becomes "VM_EXECUTION_STATE_ON". "suspended" has no "powered" prefix
				// and gives "VM_EXECUTION_STATE_SUSPENDED".
				guests.add(new VmGuest(vms[i].getName(), "VM_EXECUTION_STATE_" + state.replaceFirst("^powered", "").toUpperCase(),
						guest != null && guest.getGuestFullName() != null ? guest.getGuestFullName() : "",
						guest != null && guest.getIpAddress() != null ? guest.getIpAddress() : ""));
			}
			return guests;
		}
		catch (Exception e)
		{
			System.out.println("Reading the guests of " + esx.esxHostIp + " from its vSphere web service failed: " + reason(e));
			// Returns null rather than an empty list, so the caller can tell a failed read from a
			// host without guests.
			return null;
		}
		finally
		{
			if (si != null)
				logout(si);
		}
	}

	/** The service's fault text where the exception carries one, else the innermost message. */
	public static String reason(Throwable e)
	{
		// Searches the cause's text and the exception's own text together. DOTALL lets a fault
		// text span lines, and the lazy group takes the first faultstring only.
		Matcher m = Pattern.compile("<faultstring>(.*?)</faultstring>", Pattern.DOTALL).matcher(String.valueOf(e.getCause()) + e);
		if (m.find())
			return m.group(1);
		// Without a fault text, the deepest cause's message is used, or its string form where the
		// message is null.
		while (e.getCause() != null)
			e = e.getCause();
		return String.valueOf(e.getMessage() != null ? e.getMessage() : e);
	}

	static boolean given(String value)
	{
		// null, blank and "none" in any case all count as not given.
		return value != null && value.trim().length() > 0 && !value.equalsIgnoreCase("none");
	}
}
