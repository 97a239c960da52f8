package org.cyvaro.avigenie.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Stands in for https://maps.googleapis.com: the Places search, details, add and delete XML services
 * and reverse geocoding (geocode/xml?latlng=), all worked out on the PlaceBook.
 */
final class GoogleSite implements HttpHandler {

	private final PlaceBook book;

	GoogleSite(PlaceBook book) {
		this.book = book;
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		// Only the path selects the service, and no key parameter is read. The Google web service
		// answers REQUEST_DENIED when the key is missing or not valid.
		Map<String, String> q = StubServer.query(ex);
		if (path.equals("/maps/api/place/search/xml"))
			search(ex, q);
		else if (path.equals("/maps/api/place/details/xml"))
			details(ex, q.get("reference"));
		else if (path.equals("/maps/api/place/add/xml"))
			add(ex);
		else if (path.equals("/maps/api/place/delete/xml"))
			delete(ex);
		else if (path.equals("/maps/api/geocode/xml"))
			geocode(ex, q.get("latlng").split(","));
		else
			StubServer.send(ex, 404, "text/plain", "not found");
	}

	private void search(HttpExchange ex, Map<String, String> q) throws IOException {
		String[] at = q.get("location").split(",");
		List<PlaceBook.Place> found = book.search(Double.parseDouble(at[0]), Double.parseDouble(at[1]),
				Double.parseDouble(q.get("radius")), q.get("keyword"));
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<PlaceSearchResponse>\n");
		StubServer.element(out, "status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
		for (PlaceBook.Place p : found) {
			out.append("<result>\n");
			StubServer.element(out, "name", p.name);
			StubServer.element(out, "vicinity", p.vicinity());
			for (String type : p.types.split(","))
				StubServer.element(out, "type", type);
			location(out, p);
			StubServer.element(out, "reference", p.reference);
			StubServer.element(out, "id", p.reference);
			out.append("</result>\n");
		}
		if (!found.isEmpty())
			StubServer.element(out, "html_attribution", book.attribution);
		StubServer.send(ex, 200, "application/xml; charset=UTF-8", out.append("</PlaceSearchResponse>\n").toString());
	}

	private void details(HttpExchange ex, String reference) throws IOException {
		PlaceBook.Place p = book.find(reference);
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<PlaceDetailsResponse>\n");
		StubServer.element(out, "status", p == null ? "NOT_FOUND" : "OK");
		if (p != null) {
			out.append("<result>\n");
			StubServer.element(out, "name", p.name);
			StubServer.element(out, "vicinity", p.vicinity());
			for (String type : p.types.split(","))
				StubServer.element(out, "type", type);
			StubServer.element(out, "formatted_phone_number", p.phone);
			StubServer.element(out, "formatted_address", p.address());
			location(out, p);
			StubServer.element(out, "website", p.website);
			StubServer.element(out, "reference", p.reference);
			StubServer.element(out, "id", p.reference);
			out.append("</result>\n");
		}
		StubServer.send(ex, 200, "application/xml; charset=UTF-8", out.append("</PlaceDetailsResponse>\n").toString());
	}

	/** Body {@code <PlaceAddRequest>} with location, accuracy, name, type, language. */
	private void add(HttpExchange ex) throws IOException {
		Document request = parse(ex);
		PlaceBook.Place p = book.add(text(request, "name"), text(request, "type"),
				Double.parseDouble(text(request, "lat")), Double.parseDouble(text(request, "lng")));
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<PlaceAddResponse>\n");
		StubServer.element(out, "status", "OK");
		StubServer.element(out, "reference", p.reference);
		StubServer.element(out, "id", p.reference);
		StubServer.send(ex, 200, "application/xml; charset=UTF-8", out.append("</PlaceAddResponse>\n").toString());
	}

	/** Body {@code <PlaceDeleteRequest><reference>}; a place not added through add gives 403. */
	private void delete(HttpExchange ex) throws IOException {
		String reference = text(parse(ex), "reference");
		boolean deleted = book.delete(reference);
		String status = deleted ? "OK" : book.find(reference) == null ? "NOT_FOUND" : "REQUEST_DENIED";
		// Google web services report NOT_FOUND and REQUEST_DENIED in the status element of an HTTP
		// 200 answer. This stub sends HTTP 404 or 403 as well.
		StubServer.send(ex, deleted ? 200 : status.equals("NOT_FOUND") ? 404 : 403, "application/xml; charset=UTF-8",
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<PlaceDeleteResponse>\n<status>" + status + "</status>\n</PlaceDeleteResponse>\n");
	}

	/** The nearest place as one street_address result. */
	private void geocode(HttpExchange ex, String[] latlng) throws IOException {
		PlaceBook.Place p = book.nearest(Double.parseDouble(latlng[0]), Double.parseDouble(latlng[1]));
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<GeocodeResponse>\n");
		StubServer.element(out, "status", p == null ? "ZERO_RESULTS" : "OK");
		if (p != null) {
			out.append("<result>\n");
			// Google reverse geocoding returns a list of results of several types for a point,
			// such as street_address, route and locality. This stub returns only the nearest
			// place, as one street_address result.
			StubServer.element(out, "type", "street_address");
			StubServer.element(out, "formatted_address", p.address());
			component(out, p.houseNumber, "street_number");
			component(out, p.road, "route");
			component(out, p.city, "locality", "political");
			component(out, p.county, "administrative_area_level_2", "political");
			component(out, p.state, "administrative_area_level_1", "political");
			component(out, p.country, "country", "political");
			component(out, p.postcode, "postal_code");
			location(out, p);
			out.append("</result>\n");
		}
		StubServer.send(ex, 200, "application/xml; charset=UTF-8", out.append("</GeocodeResponse>\n").toString());
	}

	private static void component(StringBuilder out, String name, String... types) {
		if (name.isEmpty())
			return;
		out.append("<address_component>\n");
		StubServer.element(out, "long_name", name);
		StubServer.element(out, "short_name", name);
		for (String type : types)
			StubServer.element(out, "type", type);
		out.append("</address_component>\n");
	}

	private static void location(StringBuilder out, PlaceBook.Place p) {
		out.append("<geometry>\n<location>\n");
		StubServer.element(out, "lat", Double.toString(p.lat));
		StubServer.element(out, "lng", Double.toString(p.lng));
		out.append("</location>\n</geometry>\n");
	}

	/** The request body, read in the charset its Content-Type names (the app sends ISO-8859-1). */
	private static Document parse(HttpExchange ex) throws IOException {
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		Charset charset = type.contains("charset=") ? Charset.forName(type.replaceFirst(".*charset=", "").trim()) : StandardCharsets.UTF_8;
		String body = new String(ex.getRequestBody().readAllBytes(), charset);
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(body)));
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static String text(Document doc, String tag) {
		Node node = doc.getElementsByTagName(tag).item(0);
		if (node == null)
			throw new IllegalArgumentException("no " + tag);
		return node.getTextContent().trim();
	}
}
