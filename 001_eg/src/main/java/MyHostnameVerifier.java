/*
 * Implements HostnameVerifier by returning true for every host name and session, whatever names
 * the certificate holds.
 */
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Accepts every host name, as the agent does for the servers it monitors (their certificates are
 * often self-signed and issued to another name).
 */
public class MyHostnameVerifier implements HostnameVerifier
{
	public boolean verify(String hostname, SSLSession session)
	{
		return true;
	}
}
