package com.mobile.bizo.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the maker's file server, the one AppLibraryApp.HOMECLOUD_IP names (https): configs
 * (more apps, ads window, ...) and their banners are plain files there. A small HTTPS server on
 * loopback that answers GET /some/path with the file root/some/path, or 404.
 * Its certificate is made at build time (pom.xml: target/standin-tls.p12, named by the system
 * property standin.keystore); starting a server makes this run's https connections trust it (and
 * only it). Runs and tests set AppLibraryApp.HOMECLOUD_IP to getAddress() before the app starts.
 */
public class FileServerStandIn {
	private static final char[] PASSWORD = "standin".toCharArray();

	private final HttpsServer server;

	public FileServerStandIn(final File root) throws IOException {
		server = startHttps(new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				File file = new File(root, exchange.getRequestURI().getPath());
				if (!"GET".equals(exchange.getRequestMethod()) || !file.isFile()) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					exchange.sendResponseHeaders(200, file.length());
					OutputStream body = exchange.getResponseBody();
					Files.copy(file.toPath(), body);
					body.close();
				}
				exchange.close();
			}
		});
	}

	/** Starts an HTTPS server on loopback with the build-time certificate, which this run then trusts (and only it). */
	static HttpsServer startHttps(final HttpHandler handler) throws IOException {
		SSLContext tls = createTlsContext();
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", handler);
		server.start();
		return server;
	}

	/** host:port, the value for AppLibraryApp.HOMECLOUD_IP. */
	public String getAddress() {
		return InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The server's key and, as the only trusted certificate, its own. */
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
