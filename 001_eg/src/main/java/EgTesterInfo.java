/**
 * What the agent tells its tests about itself: here, the separator between the fields of a
 * detailed-diagnosis line (the one EgTest_DD uses).
 */
public class EgTesterInfo
{
	private String component;

	public EgTesterInfo(String component)
	{
		this.component = component;
	}

	public String getDDSeparator1()
	{
		// A throwaway EgTest_DD is built only to read its default separator, so this always
		// returns the value every new EgTest_DD starts with.
		return new EgTest_DD(component).fieldSep;
	}
}
