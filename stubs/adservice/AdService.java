// Stand-in for the ad service behind RBAppConstants.kAdHocPromotionsUrl, which is not rebuilt here.
// It serves, on 127.0.0.1, stubs/campaigns.json (or the file that campaignsFile names) at /service/1/
// and the files of stubs/ below that path.
// kAdHocPromotionsUrl stays as written: start() points the JVM's http.proxyHost/http.proxyPort at it.
package adservice;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class AdService
{
	private final HttpServer server;
	
	/** the file of stubs/ that is the campaigns reply */
	public String campaignsFile = "campaigns.json";
	
	public AdService() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/service/1/", exchange -> {
			String name = exchange.getRequestURI().getPath().substring("/service/1/".length());
			File file = new File("stubs", name.isEmpty() ? campaignsFile : name);
			if(file.isFile()) {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
	}
	
	public void start() {
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}
	
	public void stop() {
		server.stop(0);
	}
}
