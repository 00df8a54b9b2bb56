package com.mobile.bizo.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the maker's form scripts (https): the feedback script (SendFeedbackDBTask.FEEDBACK_ADDRESS),
 * the newsletter sign-up (MailActivity.NEWSLETTER_ADDRESS) and the invitation message script under
 * AppLibraryApp.HOMECLOUD_IP. A small HTTPS server on loopback that keeps every request it gets (path
 * and query, as received) and answers each with the reply given at start. Its certificate is the
 * build-time one of FileServerStandIn (system property standin.keystore); start makes this run trust it.
 */
public class FormServerStandIn {
	private final HttpsServer server;
	private final List<String> requests = new CopyOnWriteArrayList<String>();

	public FormServerStandIn(final String reply) throws IOException {
		server = FileServerStandIn.startHttps(new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = reply.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
				exchange.close();
				// kept once answered, so a caller that sees it has its reply
				requests.add(exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery());
			}
		});
	}

	/** host:port of the server. */
	public String getAddress() {
		return InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
	}

	/** The requests received so far, each as raw path + "?" + raw query. */
	public List<String> getRequests() {
		return requests;
	}

	public void stop() {
		server.stop(0);
	}
}
