package org.cyvaro.avigenie.stubs;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cyvaro.avigenie.ngapi.Geocode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stands in for the native geocoder of the map engine (Geocode's natives in the ngapi library,
 * which can't be had): addresses, cities and intersections of the street grid of
 * {@link StreetGrid}, handed to Java through addGeocodeResult(name, lat, lon).
 */
@Implements(value = Geocode.class, isInAndroidSdk = false)
public class ShadowGeocode {

	private static final Pattern HOUSE = Pattern.compile("^[0-9]{1,6}");

	@RealObject
	Geocode real;

	private boolean open;

	@Implementation
	protected void init(String dataPath) {
		open = true;
	}

	@Implementation
	protected void dealloc() {
		open = false;
	}

	/**
	 * The lot of that house number on the street of that name nearest to the hint; with no number,
	 * the first lot of each of the five blocks nearest to the hint. Named "house street".
	 */
	@Implementation
	protected void geocodeFindAddress(String street, String house, double lat, double lon) {
		StreetGrid.Road r = opened() && street != null ? StreetGrid.find(street, lat, lon) : null;
		if (r == null)
			return;
		Matcher m = HOUSE.matcher(house == null ? "" : house);
		if (m.find()) {
			add(Integer.parseInt(m.group()), r, lat, lon);
		} else {
			long b = (long) Math.floor(Math.abs(r.ew ? lon : lat) / StreetGrid.G);
			for (long k = Math.max(0, b - 2); k <= b + 2; k++)
				add((int) (100 * (k % 1000 + 1)), r, lat, lon);
		}
	}

	/** The city of that name (the word of its cell), at the cell's centre, named "CITY, STATE". */
	@Implementation
	protected void geocodeFindCities(String city, String region) {
		double[] c = opened() && city != null ? StreetGrid.cityCentre(city) : null;
		if (c != null)
			result(StreetGrid.cityName(c[0], c[1]), c);
	}

	/**
	 * The crossings of the street of that name ("" for the road at the point) within five blocks
	 * of the point, each named by the crossing road.
	 */
	@Implementation
	protected void geocodeGetIntersections(String street, double lat, double lon) {
		if (!opened())
			return;
		StreetGrid.Road r = street == null || street.length() == 0 ? StreetGrid.nearest(lat, lon)
				: StreetGrid.find(street, lat, lon);
		if (r == null)
			return;
		long c = Math.round((r.ew ? lon : lat) / StreetGrid.G);
		for (long k = c - 5; k <= c + 5; k++) {
			StreetGrid.Road x = new StreetGrid.Road(!r.ew, k);
			result(x.name(), r.cross(x));
		}
	}

	private boolean opened() {
		if (!open)
			StreetGrid.callBack(real, Geocode.class, "handleError", from(String.class, "init"),
					from(String.class, "geocoder not opened"));
		return open;
	}

	private void add(int house, StreetGrid.Road r, double lat, double lon) {
		double[] p = r.address(house, lat, lon);
		if (p != null)
			result(house + " " + r.name(), p);
	}

	private void result(String name, double[] p) {
		StreetGrid.callBack(real, Geocode.class, "addGeocodeResult", from(String.class, name),
				from(double.class, p[0]), from(double.class, p[1]));
	}
}
