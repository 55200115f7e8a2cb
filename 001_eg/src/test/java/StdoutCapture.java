/*
 * Swaps System.out for an autoflushing stream over a buffer, runs the job, and restores the old
 * stream in finally even if the job throws.
 */
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Runs a piece of code and gives back what it printed on standard output. */
public class StdoutCapture
{
	public interface Job
	{
		void run() throws Exception;
	}

	public static String of(Job job) throws Exception
	{
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try
		{
			job.run();
		}
		finally
		{
			System.setOut(old);
		}
		return buf.toString();
	}
}
