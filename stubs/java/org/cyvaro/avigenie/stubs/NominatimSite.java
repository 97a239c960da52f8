package org.cyvaro.avigenie.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stands in for http://nominatim.openstreetmap.org/search?format=xml&country=...: lists as
 * {@code <place>} every country in stubs/data/countries.txt whose name contains the text.
 */
final class NominatimSite implements HttpHandler {

	private final List<String[]> countries = new ArrayList<String[]>();

	NominatimSite(File file) throws IOException {
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
			if (!line.startsWith("#") && !line.trim().isEmpty())
				countries.add(line.split("\\|"));
	}

	public void handle(HttpExchange ex) throws IOException {
		if (!ex.getRequestURI().getPath().equals("/search")) {
			StubServer.send(ex, 404, "text/plain", "not found");
			return;
		}
		String text = String.valueOf(StubServer.query(ex).get("country")).trim().toLowerCase(Locale.ENGLISH);
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<searchresults querystring=\"")
				.append(StubServer.xml(text)).append("\">\n");
		for (int i = 0; i < countries.size(); i++) {
			String[] c = countries.get(i);
			// Matching here is a plain case-insensitive substring test in file order. Nominatim
			// instead ranks its results and matches names in many languages.
			if (!text.isEmpty() && c[0].toLowerCase(Locale.ENGLISH).contains(text))
				out.append("<place place_id=\"").append(i + 1).append("\" class=\"boundary\" type=\"administrative\" lat=\"")
						.append(c[1]).append("\" lon=\"").append(c[2]).append("\" display_name=\"").append(StubServer.xml(c[0])).append("\"/>\n");
		}
		StubServer.send(ex, 200, "text/xml; charset=UTF-8", out.append("</searchresults>\n").toString());
	}
}
