// Stand-in for the portal server (the `fm` setting's root): a small HTTP server on a free loopback
// port. GET /fm/<file> serves stubs/portal/<file>, ignoring the query string; POST to
// /fm/logger/index.asp (the log upload) appends the posted body to the file given as second
// argument and answers 200. Prints "port N" once it listens.
// Run: java stubs/PortalServer.java <folder> <post file>

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PortalServer {
	public static void main(String[] args) throws Exception {
		final File folder = new File(args[0]);
		final File posts = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/fm/", (HttpExchange x) -> {
			String name = x.getRequestURI().getPath().substring(4);
			byte[] body = new byte[0];
			int code = 200;
			if ("POST".equals(x.getRequestMethod())) {
				ByteArrayOutputStream in = new ByteArrayOutputStream();
				InputStream is = x.getRequestBody();
				for (int b; (b = is.read()) >= 0; ) in.write(b);
				try (OutputStream out = new FileOutputStream(posts, true)) {
					out.write(in.toByteArray());
				}
			} else {
				File file = new File(folder, name);
				if (file.isFile()) body = Files.readAllBytes(file.toPath());
				else code = 404;
			}
			System.out.println(x.getRequestMethod() + " " + x.getRequestURI() + " " + code);
			x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		server.start();
		System.out.println("port " + server.getAddress().getPort());
	}
}
