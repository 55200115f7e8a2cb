/**
 * A guest registered on the host: its name, power state (VM_EXECUTION_STATE_ON, _OFF, _SUSPENDED,
 * _STUCK, ...), operating system and addresses (a comma list, empty when none is known).
 */
public class VmGuest
{
	private String vmName;
	/**
	 * Compared as text, e.g. getLoggedOnUsers only queries guests whose state equals
	 * VM_EXECUTION_STATE_ON.
	 */
	private String state;
	private VmGuestOsInfo osInfo;
	/**
	 * May be empty; VmHelper splits it on commas and compares the entries in lower case.
	 */
	private String ipAddresses;

	public VmGuest(String vmName, String state, String osName, String ipAddresses)
	{
		this.vmName = vmName;
		this.state = state;
		// Only the name is given, wrapped in a new VmGuestOsInfo for each guest.
		this.osInfo = new VmGuestOsInfo(osName);
		this.ipAddresses = ipAddresses;
	}

	public String getVmName()
	{
		return vmName;
	}

	public String getState()
	{
		return state;
	}

	public String getIpAddresses()
	{
		return ipAddresses;
	}

	public VmGuestOsInfo getOsInfo()
	{
		return osInfo;
	}
}
