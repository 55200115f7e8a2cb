import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the Nutanix Prism REST service (a server that commands other machines), on
 * 127.0.0.1: GET /PrismGateway/services/rest/v1/clusters answers 200 for the configured user and
 * password (HTTP Basic) and 401 otherwise; other paths 404. With a PKCS12 key store it speaks HTTPS.
 * Start: PrismStandIn port user password [keystore storepass]
 */
public class PrismStandIn
{
	public static HttpServer start(int port, String user, String password, String keystore, String storepass) throws Exception
	{
		InetSocketAddress at = new InetSocketAddress("127.0.0.1", port);
		HttpServer server;
		if (keystore == null)
			server = HttpServer.create(at, 10);
		else
		{
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(keystore))
			{
				ks.load(in, storepass.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, storepass.toCharArray());
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(at, 10);
			https.setHttpsConfigurator(new HttpsConfigurator(ctx));
			server = https;
		}
		final String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
		server.createContext("/", ex -> {
			int code = 404;
			if (ex.getRequestURI().getPath().equals("/PrismGateway/services/rest/v1/clusters"))
				code = expected.equals(ex.getRequestHeaders().getFirst("Authorization")) ? 200 : 401;
			// Gives an empty entities list with no metadata, where the real v1 clusters call lists
			// the cluster it serves with its details.
			byte[] body = (code == 200 ? "{\"entities\":[]}" : "").getBytes();
			ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
			if (body.length > 0)
				ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception
	{
		start(Integer.parseInt(args[0]), args[1], args[2], args.length > 4 ? args[3] : null, args.length > 4 ? args[4] : null);
		System.out.println("Prism stand-in on 127.0.0.1:" + args[0]);
	}
}
