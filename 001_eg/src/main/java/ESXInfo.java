/*
 * Holds the ESX connection and filter settings in one instance per JVM. Tests write into it
 * through the setters and other code reads the public fields, so the last writer wins.
 */
import java.util.ArrayList;

/**
 * The ESX settings the tests of one host share: one object (getESXInfo) that every test sets from
 * its parameters and VmHelper reads.
 */
public class ESXInfo
{
	/**
	 * Created when the class loads; getESXInfo always returns this same object.
	 */
	private static ESXInfo esxInfo = new ESXInfo();
	/** The prefix of the service console's commands ("sudo"). */
	public static String sudoCmd = "sudo";
	/** True when the host is reached through its web service (an Esx_user is given). */
	public static boolean isEsx3i = false;

	public String windowsAdminDomain;
	public String windowsAdminUser;
	public String windowsAdminPassword;
	public String esxHostIp;
	public String rootUser;
	public String rootPassword;
	public String ssl;
	public String webPort;
	public String virtualCenterHostIp;
	/** How the guests are seen from inside: "exe", "wmi" or "tcp". */
	public String insideView = "exe";
	public boolean fromInsideView = false;
	public boolean meAgentless = false;
	/** Comma lists; excludeVms holds lower-case names. */
	public String excludeIps;
	public String ignoreWindowsNt;
	public String ignoreVms;
	/**
	 * Starts empty; setExcludeVms stores the caller's list itself, so later changes to that list
	 * show here.
	 */
	public ArrayList excludeVms = new ArrayList();

	public static ESXInfo getESXInfo()
	{
		return esxInfo;
	}

	/**
	 * Static, like isEsx3i, so it is shared by all callers rather than held per object.
	 */
	public static void setSudoCmd(String cmd)
	{
		sudoCmd = cmd;
	}

	public void setWindowsAdminDomain(String domain)
	{
		windowsAdminDomain = domain;
	}

	public void setWindowsAdminUser(String user)
	{
		windowsAdminUser = user;
	}

	public void setWindowsAdminPassword(String password)
	{
		windowsAdminPassword = password;
	}

	public void setEsxHostIp(String ip)
	{
		esxHostIp = ip;
	}

	public void setRootUser(String user)
	{
		rootUser = user;
	}

	public void setRootPassword(String password)
	{
		rootPassword = password;
	}

	public void setSsl(String ssl)
	{
		this.ssl = ssl;
	}

	public void setWebPort(String port)
	{
		webPort = port;
	}

	public void setVirtualCenterHostIp(String ip)
	{
		virtualCenterHostIp = ip;
	}

	public void setInsideView(String view)
	{
		insideView = view;
	}

	public void setExcludeIps(String ips)
	{
		excludeIps = ips;
	}

	public void setToIgnoreWindowsNt(String ignore)
	{
		ignoreWindowsNt = ignore;
	}

	public void setIgnoreVms(String vms)
	{
		ignoreVms = vms;
	}

	public void setExcludeVms(ArrayList vms)
	{
		excludeVms = vms;
	}
}
