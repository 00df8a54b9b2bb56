package com.mobile.bizo.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the maker's form scripts (https): the feedback script (SendFeedbackDBTask.FEEDBACK_ADDRESS),
 * the newsletter sign-up (MailActivity.NEWSLETTER_ADDRESS) and the invitation message script under
 * AppLibraryApp.HOMECLOUD_IP. A small HTTPS server on loopback that keeps every request it gets (path
 * and query, as received) and answers each with the reply given at start. Its certificate is the
 * build-time one of FileServerStandIn (system property standin.keystore); start makes this run trust it.
 */
public class FormServerStandIn {
	private static final char[] PASSWORD = "standin".toCharArray();

	private final HttpsServer server;
	private final List<String> requests = new CopyOnWriteArrayList<String>();

	public FormServerStandIn(final String reply) throws IOException {
		SSLContext tls = createTlsContext();
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", new HttpHandler() {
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
		server.start();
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

	private static SSLContext createTlsContext() throws IOException {
		try {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin-tls.p12"));
			try {
				keys.load(in, PASSWORD);
			} finally {
				in.close();
			}
			KeyStore trusted = KeyStore.getInstance("PKCS12");
			trusted.load(null, null);
			trusted.setCertificateEntry("standin", keys.getCertificate(keys.aliases().nextElement()));
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, PASSWORD);
			TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagers.init(trusted);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException("stand-in TLS set-up failed", e);
		}
	}
}
