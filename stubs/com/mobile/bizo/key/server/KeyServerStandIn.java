package com.mobile.bizo.key.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the maker's key server, the one com.mobile.bizo.key.KeyModuleTask.KEY_SERVER_URL
 * names: a small HTTP server on loopback that answers every key check (GET /key/check?app=...&key=...)
 * with KEY_ERROR, so no key ever unlocks. Runs and tests start it and set KEY_SERVER_URL to getUrl().
 */
public class KeyServerStandIn {
	private static final String PATH = "/key/check";

	private final HttpServer server;
	private final AtomicInteger requestCount = new AtomicInteger();

	public KeyServerStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext(PATH, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				requestCount.incrementAndGet();
				byte[] answer = "KEY_ERROR".getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
				exchange.sendResponseHeaders(200, answer.length);
				OutputStream body = exchange.getResponseBody();
				body.write(answer);
				body.close();
			}
		});
		server.start();
	}

	public String getUrl() {
		return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + PATH;
	}

	/** Number of key checks answered so far. */
	public int getRequestCount() {
		return requestCount.get();
	}

	public void stop() {
		server.stop(0);
	}
}
