// Stand-in for the in-house ad server: serves the files of one folder by request path on 127.0.0.1, 404 for anything else.
// It is made the JVM's HTTP proxy, so that Advert's fixed http://ads.example/ addresses reach it unchanged.
package adserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class AdServer {

	public static HttpServer start(String folder) throws IOException{
		final Path root = Paths.get(folder).toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// As a proxy it is sent absolute URIs: the path alone names the file
			Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			if(file.startsWith(root) && Files.isRegularFile(file)){
				byte[] body = Files.readAllBytes(file);
				exchange.sendResponseHeaders(200, body.length);
				try(OutputStream out = exchange.getResponseBody()){
					out.write(body);
				}
			}
			else{
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return server;
	}
}
