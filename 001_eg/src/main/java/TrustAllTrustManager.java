/*
 * X509 trust manager that rejects nothing: both check methods return without throwing for any
 * chain and auth type. TerminateUserSession.setSslProperty installs it as the default for HTTPS
 * connections.
 */
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 *  Helper class for accepting all certificates
 */
public class TrustAllTrustManager implements TrustManager, X509TrustManager {
    /**
     * Returning null here means no issuer list is advertised.
     */
    public X509Certificate[] getAcceptedIssuers() { return null; }
    public boolean isServerTrusted(X509Certificate[] certs) { return true; }
    public boolean isClientTrusted(X509Certificate[] certs) { return true; }
    
    public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        return;
    }

    public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        return;
    }
}
