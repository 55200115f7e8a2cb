/**
 * The steps an upgrade package's helper class does around the files it puts in place. The
 * upgrader (AgentUpgrade) creates the helper with the install folder and calls them in this order.
 */
public interface UpgradeHelper
{
	/** Once, before any file of the package is put in place. */
	void preInstallProcessing();

	/** Before the file (relative to the install folder, e.g. "lib/eg_agent.jar.gz") is put in place. */
	void filePreProcessing(String fileName);

	/** After the file has been put in place. */
	void filePostProcessing(String fileName);

	/** Once, after the last file. */
	void postInstallProcessing();
}
