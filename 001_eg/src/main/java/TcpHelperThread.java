/*
 * A caller creates the thread, polls done, then reads status. Both flags are volatile, so the
 * polling thread sees the writes.
 */
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Opens a TCP connection to host:port in a thread of its own, within timeout ms, and closes it
 * again. Started by its constructor; done is set when the attempt is over, status tells whether
 * the connection was made.
 */
public class TcpHelperThread extends Thread
{
	public volatile boolean done = false;
	public volatile boolean status = false;
	private String host;
	private int port;
	private int timeout;

	public TcpHelperThread(String host, int port, int timeout)
	{
		this.host = host;
		this.port = port;
		this.timeout = timeout;
		// A daemon thread, so a connect still waiting does not keep the JVM from exiting.
		setDaemon(true);
		start();
	}

	public void run()
	{
		try (Socket s = new Socket())
		{
			s.connect(new InetSocketAddress(host, port), timeout);
			status = true;
		}
		catch (Exception e)
		{
			status = false;
		}
		// Set after status, so a reader that sees done true also sees the final status.
		done = true;
	}
}
