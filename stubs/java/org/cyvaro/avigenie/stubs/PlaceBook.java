package org.cyvaro.avigenie.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Stands in for the place data behind Google Places / Geocoding and MapQuest Nominatim: the list in
 * stubs/data/places.txt, searched by distance and keyword and changed in memory by add and delete.
 */
final class PlaceBook {

	static final class Place {
		String reference, name, types, houseNumber, road, city, county, state, country, postcode, phone, website;
		double lat, lng;
		boolean added;

		String vicinity() {
			return (houseNumber + " " + road).trim() + ", " + city;
		}

		String address() {
			return (houseNumber + " " + road).trim() + ", " + city + ", " + state + " " + postcode + ", " + country;
		}
	}

	private final List<Place> places = new ArrayList<Place>();
	private int lastId;
	String attribution = "";

	PlaceBook(File file) throws IOException {
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith("#attribution "))
				attribution = line.substring(13);
			if (line.startsWith("#") || line.trim().isEmpty())
				continue;
			String[] f = line.split("\\|", -1);
			Place p = new Place();
			p.reference = "P" + (++lastId);
			p.name = f[0];
			p.types = f[1];
			p.lat = Double.parseDouble(f[2]);
			p.lng = Double.parseDouble(f[3]);
			p.houseNumber = f[4];
			p.road = f[5];
			p.city = f[6];
			p.county = f[7];
			p.state = f[8];
			p.country = f[9];
			p.postcode = f[10];
			p.phone = f[11];
			p.website = f[12];
			places.add(p);
		}
	}

	/** Places within radius metres, nearest first; a keyword must occur in the name or a type. */
	synchronized List<Place> search(double lat, double lng, double radius, String keyword) {
		// Neither the radius nor the number of results is capped here, whereas Google Places
		// nearby search allows at most 50000 m and gives 20 results a page.
		List<Place> found = new ArrayList<Place>();
		for (Place p : places) {
			String text = (p.name + " " + p.types.replace('_', ' ')).toLowerCase(Locale.ENGLISH);
			if (distance(lat, lng, p) <= radius && (keyword == null || text.contains(keyword.toLowerCase(Locale.ENGLISH))))
				found.add(p);
		}
		found.sort(Comparator.comparingDouble(p -> distance(lat, lng, p)));
		return found;
	}

	synchronized Place find(String reference) {
		for (Place p : places)
			if (p.reference.equals(reference))
				return p;
		return null;
	}

	/** The nearest place, or null when the list is empty. */
	synchronized Place nearest(double lat, double lng) {
		List<Place> all = search(lat, lng, Double.MAX_VALUE, null);
		return all.isEmpty() ? null : all.get(0);
	}

	/** Adds a place; its address is that of the nearest place, without a house number. */
	synchronized Place add(String name, String type, double lat, double lng) {
		Place near = nearest(lat, lng);
		Place p = new Place();
		p.reference = "P" + (++lastId);
		p.name = name;
		p.types = type;
		p.lat = lat;
		p.lng = lng;
		p.houseNumber = p.phone = p.website = "";
		p.road = near == null ? "" : near.road;
		p.city = near == null ? "" : near.city;
		p.county = near == null ? "" : near.county;
		p.state = near == null ? "" : near.state;
		p.country = near == null ? "" : near.country;
		p.postcode = near == null ? "" : near.postcode;
		p.added = true;
		places.add(p);
		return p;
	}

	/** Deletes a place; as with the real service, only places added through add can be deleted. */
	synchronized boolean delete(String reference) {
		Place p = find(reference);
		return p != null && p.added && places.remove(p);
	}

	/** Great-circle distance in metres. */
	static double distance(double lat, double lng, Place p) {
		double dLat = Math.toRadians(p.lat - lat), dLng = Math.toRadians(p.lng - lng);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(p.lat)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}
}
