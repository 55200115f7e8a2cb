/** The operating system of a guest, as the host names it (e.g. "winNetStandardGuest"). */
public class VmGuestOsInfo
{
	/**
	 * Kept exactly as given; nothing here checks it for null or empty.
	 */
	private String osName;

	public VmGuestOsInfo(String osName)
	{
		this.osName = osName;
	}

	public String getOsName()
	{
		return osName;
	}
}
