/*
 * enableSSL installs a TLS context whose trust manager accepts every certificate chain as the
 * JVM-wide default. It also makes HttpsURLConnection accept every host name. The change lasts for
 * the rest of the process.
 */
package com.eg;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Lets the agent's HTTPS calls reach servers whatever their certificate and host name: enableSSL
 * makes a trust-all context the default one and accepts every host name. (The default-package
 * TrustAllTrustManager and MyHostnameVerifier cannot be named from a package, hence the inline ones.)
 */
public class EgSSL
{
	/**
	 * Created lazily by getInstance. It holds no state, and enableSSL is static.
	 */
	private static EgSSL instance = null;

	public static synchronized EgSSL getInstance()
	{
		if (instance == null)
			instance = new EgSSL();
		return instance;
	}

	public static synchronized void enableSSL()
	{
		try
		{
			SSLContext context = SSLContext.getInstance("TLS");
			// The empty check methods accept any chain, and no issuers are offered for client
			// certificates.
			context.init(null, new TrustManager[] { new X509TrustManager() {
				public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
				public void checkClientTrusted(X509Certificate[] certs, String authType) {}
				public void checkServerTrusted(X509Certificate[] certs, String authType) {}
			} }, new SecureRandom());
			// This covers later users of SSLContext.getDefault. HttpsURLConnection keeps its own
			// default factory and host name verifier, so both are replaced too.
			SSLContext.setDefault(context);
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
		}
		catch (Exception e)
		{
			// On failure the earlier defaults stay in place and nothing is thrown to the caller.
			e.printStackTrace();
		}
	}
}
