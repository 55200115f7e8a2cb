import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for a cluster's API server, on 127.0.0.1: every request is answered with the HTTP
 * status written in a data file (stubs/data/api_status, e.g. 200 or 503), read at each request,
 * so a run tells it to fail by writing another status there.
 * Start: java HttpStatusStandIn PORT [STATUSFILE]
 */
public class HttpStatusStandIn
{
	public static HttpServer start(int port, final File statusFile) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> {
			int status = Integer.parseInt(new String(Files.readAllBytes(statusFile.toPath())).trim());
			byte[] body = (status == 200 ? "ok" : "status " + status).getBytes();
			ex.sendResponseHeaders(status, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception
	{
		start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/data/api_status"));
		System.out.println("HTTP API stand-in on 127.0.0.1:" + args[0]);
	}
}
