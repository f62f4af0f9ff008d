/*
 * Stand-in for the ad server, which is not part of this project: a plain HTTP server on
 * 127.0.0.1 for trying the SDK. Run from the project's root: java stubs/AdServer.java PORT
 *
 *   /de          the ad response, stubs/ads.json with {{host}} replaced by this server's address
 *   /template.html, /img/NAME.png   the template and the placeholder images from stubs/
 *   /files/NAME  a file for the download action
 *   /landing/ID  a landing page
 *   /track/...   a tracking hit: printed, answered with 200
 * Any other path gets 404.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class AdServer {
	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		String host = "http://127.0.0.1:" + port;
		Path stubs = Paths.get("stubs");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/de")) {
				String ads = new String(Files.readAllBytes(stubs.resolve("ads.json")), StandardCharsets.UTF_8);
				reply(exchange, 200, "application/json", ads.replace("{{host}}", host).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/template.html")) {
				reply(exchange, 200, "text/html", Files.readAllBytes(stubs.resolve("template.html")));
			} else if (path.matches("/img/\\w+\\.png") && Files.exists(stubs.resolve(path.substring(5)))) {
				reply(exchange, 200, "image/png", Files.readAllBytes(stubs.resolve(path.substring(5))));
			} else if (path.startsWith("/files/")) {
				reply(exchange, 200, "application/vnd.android.package-archive",
						("placeholder download " + path).getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/landing/")) {
				reply(exchange, 200, "text/html",
						("<html><body><h1>Landing page " + path.substring(9) + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/track/")) {
				System.out.println("hit " + exchange.getRequestURI());
				reply(exchange, 200, "text/plain", new byte[0]);
			} else {
				reply(exchange, 404, "text/plain", new byte[0]);
			}
		});
		server.start();
		System.out.println("stand-in ad server on " + host + "/de");
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
