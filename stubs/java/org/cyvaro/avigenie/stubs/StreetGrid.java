package org.cyvaro.avigenie.stubs;

import java.util.Arrays;
import java.util.Locale;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the map data of the native map engine (the ngapi2_4 / ngapi1_4 and gnustl_shared
 * libraries), which can't be had: one synthetic street grid over the whole earth, shared by every
 * engine shadow, so that reverse geocoding, address, city and intersection lookups, POIs, routes
 * and the map agree.
 * <ul>
 * <li>Streets run east-west along every 0.001 degree of latitude, avenues north-south along every
 * 0.001 degree of longitude. Names repeat every 16 lines: street j is STREETS[j mod 16] + " ST",
 * avenue i is AVENUES[i mod 16] + " AVE"; a name is found again by taking the line of that name
 * nearest to a hint point.</li>
 * <li>A point is on the nearer of its nearest street and nearest avenue (in metres).</li>
 * <li>House number: 100 * (b mod 1000 + 1) + 2 * k + side, where b is the block (whole 0.001
 * degrees of |longitude| on a street, |latitude| on an avenue), k (0..49) the place in the block
 * (the first and last tenth of a block are the corner lots) and side 0 north / east of the line,
 * 1 south / west, so numbers are even on one side and odd on the other.</li>
 * <li>Areas come from cells of the point: city 0.05 degree (a four-syllable word), county 0.5
 * (three syllables), state 5 (two syllables), ZIP the last five digits of the city cell, country
 * CANADA / USA west of 30 degrees west (north / south of 49 degrees), else a word of the 30 degree
 * cell. City words are read back to the centre of their cell.</li>
 * </ul>
 */
final class StreetGrid {

	static final double G = 0.001;
	static final double M = 111320;
	private static final double EDGE = 0.1;
	private static final double CITY = 0.05;

	private static final String[] STREETS = { "BIRCH", "WALNUT", "CHESTNUT", "SPRUCE", "WILLOW",
			"ASH", "HICKORY", "POPLAR", "LOCUST", "MAGNOLIA", "CHERRY", "LINDEN", "ALDER", "HOLLY",
			"LAUREL", "JUNIPER" };
	private static final String[] AVENUES = { "LINCOLN", "WASHINGTON", "JEFFERSON", "MADISON",
			"MONROE", "ADAMS", "JACKSON", "GRANT", "TAYLOR", "PIERCE", "HAYES", "GARFIELD", "ARTHUR",
			"HARRISON", "POLK", "TYLER" };
	private static final String CONSONANTS = "BDFGHKLMNPRSTVZ", VOWELS = "AEIOU";

	private StreetGrid() {
	}

	/** One grid line: a street along latitude index * G (ew) or an avenue along longitude index * G. */
	static final class Road {
		final boolean ew;
		final long index;

		Road(boolean ew, long index) {
			this.ew = ew;
			this.index = index;
		}

		double line() {
			return index * G;
		}

		String name() {
			String[] names = ew ? STREETS : AVENUES;
			return names[(int) Math.floorMod(index, (long) names.length)] + (ew ? " ST" : " AVE");
		}

		/** The point of this road nearest to (lat, lon), as {lat, lon}. */
		double[] snap(double lat, double lon) {
			return ew ? new double[] { line(), lon } : new double[] { lat, line() };
		}

		/** Where this road crosses a road of the other direction, as {lat, lon}. */
		double[] cross(Road other) {
			return ew ? new double[] { line(), other.line() } : new double[] { other.line(), line() };
		}

		int house(double lat, double lon) {
			double a = Math.abs(ew ? lon : lat) / G;
			long b = (long) Math.floor(a);
			int k = (int) Math.floor((a - b - EDGE) / (1 - 2 * EDGE) * 50);
			int side = (ew ? lat >= line() : lon >= line()) ? 0 : 1;
			return (int) (100 * (b % 1000 + 1) + 2 * Math.max(0, Math.min(49, k)) + side);
		}

		/** The lot of house number h nearest to the hint, 3 m off the road on its side; null if none. */
		double[] address(int h, double lat, double lon) {
			int blk = h / 100 - 1;
			if (blk < 0 || blk > 999)
				return null;
			double along = ew ? lon : lat;
			double a = Math.abs(along) / G;
			long b = Math.round((a - blk) / 1000) * 1000 + blk;
			if (b < 0)
				b += 1000;
			double at = Math.copySign((b + EDGE + (1 - 2 * EDGE) * ((h % 100) / 2 + 0.5) / 50) * G, along);
			double off = h % 2 == 0 ? 3 : -3;
			return ew ? new double[] { line() + off / M, at }
					: new double[] { at, line() + off / (M * Math.cos(Math.toRadians(at))) };
		}
	}

	static Road nearest(double lat, double lon) {
		long j = Math.round(lat / G), i = Math.round(lon / G);
		double dn = (lat - j * G) * M, de = (lon - i * G) * M * Math.cos(Math.toRadians(lat));
		return Math.abs(dn) <= Math.abs(de) ? new Road(true, j) : new Road(false, i);
	}

	/** The road of this name (any case, "ST"/"STREET", "AVE"/"AVENUE") nearest to the hint, or null. */
	static Road find(String name, double lat, double lon) {
		String[] words = name.trim().toUpperCase(Locale.US).split("\\s+");
		if (words.length < 2)
			return null;
		boolean ew = words[words.length - 1].startsWith("ST");
		if (!ew && !words[words.length - 1].startsWith("AV"))
			return null;
		String base = String.join(" ", Arrays.copyOf(words, words.length - 1));
		String[] names = ew ? STREETS : AVENUES;
		int k = Arrays.asList(names).indexOf(base);
		if (k < 0)
			return null;
		long n = Math.round((ew ? lat : lon) / G), half = names.length / 2;
		return new Road(ew, n + Math.floorMod(k - n + half, (long) names.length) - half);
	}

	/** The engine's answer for a point: country^state^^county^city^street^house^zip. */
	static String address(double lat, double lon) {
		Road r = nearest(lat, lon);
		long city = cell(lat, lon, CITY);
		String country = lon < -30 ? (lat >= 49 ? "CANADA" : "USA") : word(cell(lat, lon, 30), 2);
		return country + "^" + word(cell(lat, lon, 5), 2) + "^^" + word(cell(lat, lon, 0.5), 3) + "^"
				+ word(city, 4) + "^" + r.name() + "^" + r.house(lat, lon) + "^"
				+ String.format(Locale.US, "%05d", city % 100000);
	}

	/** {lat, lon} of the centre of the city of this name, or null if no city has it. */
	static double[] cityCentre(String name) {
		long n = number(name.trim().toUpperCase(Locale.US), 4);
		long cols = Math.round(360 / CITY);
		if (n < 0 || n / cols * CITY >= 180)
			return null;
		return new double[] { (n / cols + 0.5) * CITY - 90, (n % cols + 0.5) * CITY - 180 };
	}

	static String cityName(double lat, double lon) {
		return word(cell(lat, lon, CITY), 4) + ", " + word(cell(lat, lon, 5), 2);
	}

	private static long cell(double lat, double lon, double size) {
		long cols = Math.round(360 / size);
		long col = Math.floorMod((long) Math.floor((lon + 180) / size), cols);
		return (long) Math.floor((lat + 90) / size) * cols + col;
	}

	private static String word(long n, int syllables) {
		StringBuilder sb = new StringBuilder();
		for (int s = 0; s < syllables; s++, n /= 75) {
			int x = (int) (n % 75);
			sb.append(CONSONANTS.charAt(x / 5)).append(VOWELS.charAt(x % 5));
		}
		return sb.toString();
	}

	private static long number(String w, int syllables) {
		if (w.length() != 2 * syllables)
			return -1;
		long n = 0;
		for (int s = syllables - 1; s >= 0; s--) {
			int c = CONSONANTS.indexOf(w.charAt(2 * s)), v = VOWELS.indexOf(w.charAt(2 * s + 1));
			if (c < 0 || v < 0)
				return -1;
			n = n * 75 + c * 5 + v;
		}
		return n;
	}

	static double metres(double[] a, double[] b) {
		double dy = (b[0] - a[0]) * M;
		double dx = (b[1] - a[1]) * M * Math.cos(Math.toRadians((a[0] + b[0]) / 2));
		return Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Calls a Java method that only the engine calls (a result or error callback). Whatever it
	 * throws leaves unchanged, as from the engine, also a checked exception that
	 * callInstanceMethod wraps.
	 */
	static void callBack(Object real, Class<?> type, String method, ClassParameter<?>... args) {
		try {
			ReflectionHelpers.callInstanceMethod(type, real, method, args);
		} catch (RuntimeException e) {
			if (e.getClass() == RuntimeException.class && e.getCause() instanceof Exception
					&& !(e.getCause() instanceof RuntimeException))
				StreetGrid.<RuntimeException>rethrow(e.getCause());
			throw e;
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> void rethrow(Throwable t) throws T {
		throw (T) t;
	}
}
