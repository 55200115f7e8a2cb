/*
 * Reads an HTTP status and body on a daemon thread, so that a caller can poll done and give up
 * without blocking.
 */
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * Reads the reply of an opened HTTP connection on its own thread, so that the caller can give up
 * after its timeout. It starts itself; when it ends, code holds the status code, data the lines of
 * the body, and done is set.
 */
public class ConnectionThread extends Thread
{
	/**
	 * Written last, and volatile, so a reader that sees true also sees the final code and data.
	 */
	public volatile boolean done = false;
	public int code = -1;
	public ArrayList data = new ArrayList();
	HttpURLConnection connection;
	/** The callers here pass false; nothing they read depends on it. */
	boolean flag;

	public ConnectionThread(HttpURLConnection connection, boolean flag)
	{
		this.connection = connection;
		this.flag = flag;
		setDaemon(true);
		start();
	}

	public void run()
	{
		try
		{
			code = connection.getResponseCode();
			// For a status of 400 or more the body comes from the error stream, so error pages are
			// captured too.
			InputStream in = (code >= 400) ? connection.getErrorStream() : connection.getInputStream();
			if (in != null)
			{
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String line;
				while ((line = br.readLine()) != null)
					data.add(line);
				br.close();
			}
		}
		catch (Exception e)
		{
		}
		done = true;
	}
}
