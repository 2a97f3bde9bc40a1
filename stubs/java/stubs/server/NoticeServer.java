/*
 * Stand-in for the two servers the app talks to, which can't be had here: the update-notice
 * server (GET /notify/<file>, the text UpdateCheckRunnable shows) and the error-report server
 * (POST of ErrorReportTask's form). It serves the files that its folder holds and stores each
 * report it receives under <folder>/reports/. See stubs/README.md.
 *
 * Start: java stubs/java/stubs/server/NoticeServer.java [port [folder]]  (8080, stubs/server)
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

public class NoticeServer implements HttpHandler {
	private final File folder;
	private final HttpServer server;

	/** Listens on 127.0.0.1 at the port, or at a free one for port 0. */
	public NoticeServer(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
	}

	public int start() {
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			if (exchange.getRequestMethod().equals("POST")) {
				File reports = new File(folder, "reports");
				reports.mkdirs();
				byte[] body = readAll(exchange.getRequestBody());
				File report = new File(reports, "report-" + (reports.list().length + 1) + ".txt");
				Files.write(report.toPath(), URLDecoder.decode(new String(body, "UTF-8"), "UTF-8").getBytes("UTF-8"));
				reply(exchange, 200, "OK".getBytes("UTF-8"));
			} else {
				String name = new File(exchange.getRequestURI().getPath()).getName();
				File file = new File(folder, name);
				if (exchange.getRequestURI().getPath().startsWith("/notify/") && file.isFile())
					reply(exchange, 200, Files.readAllBytes(file.toPath()));
				else
					reply(exchange, 404, "Not found".getBytes("UTF-8"));
			}
		} finally {
			exchange.close();
		}
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8080;
		File folder = new File((args.length > 1) ? args[1] : "stubs/server");
		new NoticeServer(port, folder).start();
		System.out.println("Serving " + folder + " on http://127.0.0.1:" + port + "/");
	}
}
