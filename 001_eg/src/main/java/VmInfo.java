/** Shared state of the VM information VmHelper keeps. */
public class VmInfo
{
	/** Set to make VmHelper read the registered guests again on its next call (it clears it). */
	public static boolean isToRefreshCache = false;
}
