package com.mobile.bizo.fiszki.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for the maker's resources server over http, the one AppLibraryApp.MINTHOST_IP names (the
 * sound packs under /fiszki/resources1.2.1/): a small HTTP server on loopback that answers GET /path
 * with the file root/path, or 404; while held (hold() until release()), a file is sent only up to its first
 * kilobyte, as over a slow line. Runs and tests set AppLibraryApp.MINTHOST_IP to getAddress() before the app starts.
 */
public class ResourcesServerStandIn {
	private final HttpServer server;
	private volatile CountDownLatch held = new CountDownLatch(0);

	public ResourcesServerStandIn(final File root) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", (HttpExchange exchange) -> {
			File file = new File(root, exchange.getRequestURI().getPath());
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			byte[] content = Files.readAllBytes(file.toPath());
			exchange.sendResponseHeaders(200, content.length);
			OutputStream body = exchange.getResponseBody();
			body.write(content, 0, 1024);
			body.flush();
			try {
				held.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			body.write(content, 1024, content.length - 1024);
			body.close();
		});
		server.start();
	}

	/** host:port, as the code puts it after "http://". */
	public String getAddress() {
		return InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
	}

	public void hold() {
		held = new CountDownLatch(1);
	}

	public void release() {
		held.countDown();
	}

	public void stop() {
		server.stop(0);
	}
}
