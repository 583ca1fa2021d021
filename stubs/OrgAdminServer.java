// Stand-in for the org admin server of the larger system, which cannot be had here. It answers
// the reload call that OrgService.reload makes (GET /forom/orgAdmin/reload.asp?domainNo=<n>) with
// a JSON echo of the domain it was asked to reload, and 404 for any other path.
// Run: java stubs/OrgAdminServer.java <port>   (it listens on 127.0.0.1 only)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class OrgAdminServer {
	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", OrgAdminServer::serve);
		server.start();
		System.out.println("org admin stand-in on http://127.0.0.1:" + port);
	}

	static void serve(HttpExchange ex) throws java.io.IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getQuery();
		int status = 404;
		String body = "{\"success\":false,\"message\":\"not found\"}";
		if ("/forom/orgAdmin/reload.asp".equals(path)) {
			String domain = "";
			for (String pair : (query == null ? "" : query).split("&")) {
				if (pair.startsWith("domainNo=")) {
					domain = pair.substring("domainNo=".length());
				}
			}
			status = 200;
			body = "{\"success\":true,\"domainNo\":\"" + domain.replace("\"", "") + "\"}";
		}
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
