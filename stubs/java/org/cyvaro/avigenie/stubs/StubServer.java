package org.cyvaro.avigenie.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the outside web servers the app names in fixed URLs: maps.googleapis.com (https),
 * open.mapquestapi.com, nominatim.openstreetmap.org, downloads.example and maps.transit.example.
 * One server on 127.0.0.1 port 80 and, with stubs/https.p12, port 443 hands each request to the
 * site named by its Host header. The JVM reaches it through -Djdk.net.hosts.file=stubs/hosts and
 * trusts the key through -Djavax.net.ssl.trustStore=stubs/https.p12 (password "avigenie").
 */
public final class StubServer {

	static final File DATA = new File("stubs/data");
	static final char[] PASSWORD = "avigenie".toCharArray();
	private static final DateTimeFormatter HTTP_DATE =
			DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH).withZone(ZoneOffset.UTC);

	/** Starts the server once per JVM (a system property, as Robolectric loads this class again in each sandbox). */
	public static synchronized void start() throws Exception {
		if (System.getProperty("stubs.server") != null)
			return;
		PlaceBook book = new PlaceBook(new File(DATA, "places.txt"));
		final Map<String, HttpHandler> sites = new HashMap<String, HttpHandler>();
		sites.put("maps.googleapis.com", new GoogleSite(book));
		sites.put("open.mapquestapi.com", new MapQuestSite(book));
		sites.put("nominatim.openstreetmap.org", new NominatimSite(new File(DATA, "countries.txt")));
		sites.put("downloads.example", new MapDownloadSite(new File(DATA, "maps")));
		sites.put("maps.transit.example", new TransitSite(new File(DATA, "transit")));
		HttpHandler router = new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
				HttpHandler site = sites.get(host);
				try {
					if (site == null)
						send(ex, 404, "text/plain", "no site " + host);
					else
						site.handle(ex);
				} catch (IllegalArgumentException e) { // unreadable request values
					send(ex, 400, "text/plain", String.valueOf(e));
				} catch (Exception e) {
					e.printStackTrace();
					send(ex, 500, "text/plain", String.valueOf(e));
				}
			}
		};
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			http.createContext("/", router);
			https.createContext("/", router);
			http.start();
			https.start();
		} catch (BindException e) { // another JVM on this machine serves the same sites
			System.err.println("StubServer: ports 80/443 taken, using the server already there");
		}
		System.setProperty("stubs.server", "started");
	}

	private static SSLContext sslContext() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/https.p12")) {
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		// the first provider's TLS: under Robolectric that is Conscrypt, with which the JDK's own fails
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		return ssl;
	}

	/** The decoded query parameters of the request. */
	static Map<String, String> query(HttpExchange ex) {
		Map<String, String> params = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}

	static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Sends a file with its Last-Modified; a "Range: bytes=a-b" or "bytes=a-" gets 206 and that part. */
	static void sendFile(HttpExchange ex, byte[] file, long lastModified) throws IOException {
		ex.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(lastModified)));
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range == null) {
			send(ex, 200, "application/octet-stream", file);
			return;
		}
		// A suffix range ("bytes=-500") or a unit other than bytes fails to parse here, and the
		// router answers 400. HTTP servers instead send the last 500 bytes for the first, and
		// ignore the header for the second, sending 200 with the whole file.
		String[] ends = range.replaceFirst("^bytes=", "").split("-", 2);
		long from = Long.parseLong(ends[0].trim());
		long to = ends[1].trim().isEmpty() ? file.length - 1 : Math.min(Long.parseLong(ends[1].trim()), file.length - 1);
		if (from > to) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
			send(ex, 416, "text/plain", new byte[0]);
			return;
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + file.length);
		byte[] part = new byte[(int) (to - from + 1)];
		System.arraycopy(file, (int) from, part, 0, part.length);
		send(ex, 206, "application/octet-stream", part);
	}

	/** Text escaped for XML element content and attribute values. */
	static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Appends {@code <tag>text</tag>} unless the text is empty. */
	static void element(StringBuilder out, String tag, String text) {
		if (text != null && !text.isEmpty())
			out.append('<').append(tag).append('>').append(xml(text)).append("</").append(tag).append(">\n");
	}
}
