import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.command.AbstractCommandSupport;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the SSH command line of an appliance (the VDI appliance, the storage system), on
 * 127.0.0.1, on Apache MINA SSHD; with a second port it also answers the rexec protocol. It logs
 * in one user with one password and runs the commands those jobs send against a data folder
 * (stubs/data/appliance):
 *   cat PATH...          prints the data folder's file of the same base name (template.cli ...)
 *   lsvdisk [-delim D]   prints lsvdisk.txt (a header line, then a line per vdisk, columns split
 *                        by ":") with the columns joined by D (default a space)
 *   date ARGS, lmstat ARGS (any folder)   run the program of that name found on PATH (stubs/bin)
 * Start: java SshApplianceStandIn PORT USER PASSWORD [DATADIR [REXECPORT]]
 */
public class SshApplianceStandIn
{
	private final File dataDir;

	public SshApplianceStandIn(File dataDir)
	{
		this.dataDir = dataDir;
	}

	public SshServer startSsh(int port, final String user, final String password) throws Exception
	{
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(port);
		// The host key is generated at each start rather than kept, unlike an appliance's, so a
		// client checking known hosts sees a new key after a restart.
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshd.setPasswordAuthenticator((u, p, s) -> user.equals(u) && password.equals(p));
		sshd.setCommandFactory((channel, command) -> new AbstractCommandSupport(command, null) {
			public void run()
			{
				int rc = execute(getCommand(), new PrintStream(getOutputStream(), true), new PrintStream(getErrorStream(), true));
				onExit(rc);
			}
		});
		sshd.start();
		return sshd;
	}

	/** rexec: NUL-terminated stderr port (unused), user, password, command; then 0 and the output, or 1 and why. */
	public ServerSocket startRexec(int port, final String user, final String password) throws Exception
	{
		final ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			while (!ss.isClosed())
			{
				try (Socket s = ss.accept())
				{
					InputStream in = s.getInputStream();
					OutputStream out = s.getOutputStream();
					String[] f = new String[4];
					for (int i = 0; i < 4; i++)
						f[i] = readToNul(in);
					if (!user.equals(f[1]) || !password.equals(f[2]))
					{
						out.write("\1Login incorrect.\n".getBytes());
						continue;
					}
					out.write(0);
					PrintStream ps = new PrintStream(out, true);
					// f[0], the stderr port, is never connected to, so errors share the output
					// socket, unlike rexecd, which connects back to a nonzero stderr port.
					execute(f[3], ps, ps);
				}
				catch (Exception e)
				{
				}
			}
		}).start();
		return ss;
	}

	private static String readToNul(InputStream in) throws Exception
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) > 0)
			b.write(c);
		return b.toString();
	}

	/** Runs one command line; returns its exit code. */
	public int execute(String command, PrintStream out, PrintStream err)
	{
		List words = new ArrayList(Arrays.asList(command.trim().split("\\s+")));
		String name = new File((String) words.get(0)).getName();
		try
		{
			if (name.equals("cat"))
			{
				for (int i = 1; i < words.size(); i++)
				{
					File f = new File(dataDir, new File((String) words.get(i)).getName());
					if (!f.isFile())
					{
						err.println("cat: " + words.get(i) + ": No such file or directory");
						// Stops at the first missing file, where cat reports it and goes on; with
						// no path it prints nothing, where cat copies its input.
						return 1;
					}
					out.write(Files.readAllBytes(f.toPath()));
				}
				return 0;
			}
			if (name.equals("lsvdisk"))
			{
				int d = words.indexOf("-delim");
				String delim = (d > 0 && d + 1 < words.size()) ? (String) words.get(d + 1) : " ";
				for (String line : Files.readAllLines(new File(dataDir, "lsvdisk.txt").toPath()))
					if (line.trim().length() > 0 && !line.startsWith("#"))
						out.println(String.join(delim, line.trim().split(":", -1)));
				return 0;
			}
			if (name.equals("date") || name.equals("lmstat"))
			{
				words.set(0, name);
				ProcessBuilder pb = new ProcessBuilder(words);
				pb.environment().put("LC_ALL", "C");
				Process p = pb.start();
				p.getInputStream().transferTo(out);
				p.getErrorStream().transferTo(err);
				return p.waitFor();
			}
			err.println(name + ": command not found");
			return 127;
		}
		catch (Exception e)
		{
			err.println(name + ": " + e);
			return 1;
		}
		finally
		{
			out.flush();
			err.flush();
		}
	}

	public static void main(String[] args) throws Exception
	{
		SshApplianceStandIn s = new SshApplianceStandIn(new File(args.length > 3 ? args[3] : "stubs/data/appliance"));
		s.startSsh(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("SSH appliance stand-in on 127.0.0.1:" + args[0]);
		if (args.length > 4)
		{
			s.startRexec(Integer.parseInt(args[4]), args[1], args[2]);
			System.out.println("rexec on 127.0.0.1:" + args[4]);
		}
		Thread.currentThread().join();
	}
}
