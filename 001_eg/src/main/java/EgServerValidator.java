/*
 * Parses "-key:value" entries for the host and port, then tests reachability with ICMP or TCP echo
 * and with TCP connects. Each check gives false rather than throwing. All checks go to one target,
 * chosen on each call, which a subclass can point at vCenter.
 */
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Base of the validators the manager runs before it saves a server's settings. It takes the same
 * "-key:value" entries as its subclass and checks that the host answers and that its ports accept
 * TCP connections. The target is the host, or vCenterIp once a subclass sets isUsingVC.
 */
public class EgServerValidator
{
	/** The host and port of the -host and -port entries. */
	protected String host = "";
	protected String port = "";
	/** The host a validator names in its messages (-host). */
	public String admin_host = "";
	public String vCenterIp = "";
	public boolean isUsingVC = false;
	public String app_port = null;
	public String connector_port = null;
	/** Wait for an answer, ms. */
	public int reachTimeout = 3000;

	public EgServerValidator(String[] entries)
	{
		for (int i = 0; entries != null && i < entries.length; i++)
		{
			// Split at the first colon only, so "-host:a:b" gives key "-host" and value "a:b"; the
			// key is trimmed but the value is not.
			int at = entries[i].indexOf(":");
			if (at < 0)
				continue;
			String key = entries[i].substring(0, at).trim();
			String value = entries[i].substring(at + 1);
			if (key.equalsIgnoreCase("-host"))
				host = admin_host = value;
			else if (key.equalsIgnoreCase("-port"))
				port = value;
		}
	}

	private String target()
	{
		// Falls back to host while vCenterIp is null or empty, even when isUsingVC is set.
		return (isUsingVC && vCenterIp != null && vCenterIp.length() > 0) ? vCenterIp : host;
	}

	/** The host's name resolves and the host answers (ICMP echo, else TCP echo). */
	public boolean isIPReachable()
	{
		try
		{
			return InetAddress.getByName(target()).isReachable(reachTimeout);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public boolean isPortReachable()
	{
		return isSpecificPortReachable(port);
	}

	public boolean isConnectorPortReachable()
	{
		return isSpecificPortReachable(connector_port);
	}

	/** A TCP connection to the port of the host opens within the timeout. */
	public boolean isSpecificPortReachable(String portText)
	{
		try (Socket s = new Socket())
		{
			// A null, empty or non-numeric port throws here and so gives false; a null
			// connector_port always fails.
			s.connect(new InetSocketAddress(InetAddress.getByName(target()), Integer.parseInt(portText.trim())), reachTimeout);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public String getStackTraceAsString(Throwable t)
	{
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
