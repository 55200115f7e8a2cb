/*
 * Opens a JSch session for each call, runs a single exec channel and collects its full stdout and
 * stderr as lines. The session is always disconnected, even when the call fails.
 */
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Runs one command on a remote host over SSH, logging in with a user name and password.
 * The host's key is not checked.
 */
public class EgJavaSSH
{
	private String host;
	private int port;
	private String user;
	private String password;
	/**
	 * Applies, in ms, to both the session login and the channel connect.
	 */
	private int timeout = 30000;

	public EgJavaSSH(String host, int port, String user, String password)
	{
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
	}

	/** Returns [stdout lines, stderr lines] of the command; throws when the login or the run fails. */
	public ArrayList executeCommand(String command) throws Exception
	{
		Session session = new JSch().getSession(user, host, port);
		session.setPassword(password);
		session.setConfig("StrictHostKeyChecking", "no");
		try
		{
			session.connect(timeout);
			ChannelExec channel = (ChannelExec) session.openChannel("exec");
			channel.setCommand(command);
			// The streams are taken before connect, as JSch requires, so early output is kept.
			InputStream out = channel.getInputStream();
			InputStream err = channel.getErrStream();
			channel.connect(timeout);
			ArrayList result = new ArrayList();
			result.add(readLines(out));
			result.add(readLines(err));
			channel.disconnect();
			return result;
		}
		finally
		{
			// Runs whether the call succeeds or throws.
			session.disconnect();
		}
	}

	private static ArrayList readLines(InputStream in) throws Exception
	{
		ArrayList lines = new ArrayList();
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		String line;
		while ((line = br.readLine()) != null)
			lines.add(line);
		return lines;
	}
}
