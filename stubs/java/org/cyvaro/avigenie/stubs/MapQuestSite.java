package org.cyvaro.avigenie.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

/**
 * Stands in for http://open.mapquestapi.com/nominatim/v1/reverse.php (Nominatim reverse geocoding,
 * format=xml, addressdetails=1): answers with the PlaceBook entry nearest to lat/lon.
 */
final class MapQuestSite implements HttpHandler {

	private final PlaceBook book;

	MapQuestSite(PlaceBook book) {
		this.book = book;
	}

	public void handle(HttpExchange ex) throws IOException {
		if (!ex.getRequestURI().getPath().equals("/nominatim/v1/reverse.php")) {
			StubServer.send(ex, 404, "text/plain", "not found");
			return;
		}
		Map<String, String> q = StubServer.query(ex);
		// The zoom parameter is ignored here. Nominatim uses it to choose how detailed the
		// answered address is.
		PlaceBook.Place p = book.nearest(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")));
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<reversegeocode>\n");
		if (p == null)
			StubServer.element(out, "error", "Unable to geocode");
		else {
			out.append("<result place_id=\"").append(p.reference).append("\" lat=\"").append(p.lat)
					.append("\" lon=\"").append(p.lng).append("\">").append(StubServer.xml(p.address())).append("</result>\n");
			out.append("<addressparts>\n");
			StubServer.element(out, "house_number", p.houseNumber);
			StubServer.element(out, "road", p.road);
			StubServer.element(out, "city", p.city);
			StubServer.element(out, "county", p.county);
			StubServer.element(out, "state", p.state);
			StubServer.element(out, "postcode", p.postcode);
			StubServer.element(out, "country", p.country);
			out.append("</addressparts>\n");
		}
		StubServer.send(ex, 200, "text/xml; charset=UTF-8", out.append("</reversegeocode>\n").toString());
	}
}
