package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for a catalog server: a static HTTP server on 127.0.0.1 that serves the files of one
 * folder (GET, 200 or 404).
 */
public final class CatalogServer implements AutoCloseable {
	private final HttpServer server;

	public CatalogServer(Path folder, int port) throws IOException {
		Path root = folder.toAbsolutePath().normalize();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try (exchange) {
				Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
				if (!file.startsWith(root) || !Files.isRegularFile(file)) {
					exchange.sendResponseHeaders(404, -1);
					return;
				}
				exchange.sendResponseHeaders(200, Files.size(file));
				Files.copy(file, exchange.getResponseBody());
			}
		});
		server.start();
	}

	/** The address that the app's settings take, for example http://127.0.0.1:8731. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@Override public void close() {
		server.stop(0);
	}
}
