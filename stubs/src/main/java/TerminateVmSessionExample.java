import java.util.Arrays;

/**
 * A short example of TerminateVmSessionThread (which has no caller here): it builds the job of the
 * type given (1 TerminateUserSession, 2 Terminate25UserSession) from the other arguments, starts it
 * in the thread and polls isDone() for up to 30 seconds, the thread's own default.
 * Start: TerminateVmSessionExample <1|2> <vcip> <user> <pass> <ssl> <webPort>
 */
public class TerminateVmSessionExample
{
	public static void main(String[] args) throws Exception
	{
		if (args.length < 6)
		{
			System.out.println("Usage :java TerminateVmSessionExample <1|2> <vcip> <user> <pass> <ssl> <webPort>");
			return;
		}
		int type = Integer.parseInt(args[0]);
		String[] rest = Arrays.copyOfRange(args, 1, args.length);
		// Any type but 1, such as 3, builds a Terminate25UserSession.
		Object job = (type == 1) ? new TerminateUserSession(rest) : new Terminate25UserSession(rest);
		TerminateVmSessionThread t = new TerminateVmSessionThread(job, type);
		long end = System.currentTimeMillis() + 30000;
		while (!t.isDone() && System.currentTimeMillis() < end)
			Thread.sleep(100);
		System.out.println("TerminateVmSessionThread type " + type + (t.isDone() ? " done" : " not done after 30 s"));
	}
}
