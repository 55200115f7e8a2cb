/**
 * Settings shared by the agent's helpers.
 */
public class EgAgentCommon
{
	/** The shortest wait, ms, between two looks at a helper thread. */
	public static long minimumSleep = 100;
}
