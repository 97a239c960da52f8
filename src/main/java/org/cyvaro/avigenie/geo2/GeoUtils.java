/*
 * Holds static helpers for a location-aware app. They judge and compare location fixes, turn
 * bearings into compass, clock and ahead/behind words, and format distances and speeds by unit
 * settings. They also refresh place distances, save places to the landmark database, and probe
 * nearby street names by reverse geocoding moved points. init must run first, because the shared
 * application and resources fields feed preferences, strings, the database and the geocoder's data
 * path.
 */
package org.cyvaro.avigenie.geo2;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.activity.LandmarksDbAdapter;
import org.cyvaro.avigenie.errors.ParseException;
import org.cyvaro.avigenie.ngapi.ReverseGeocode;
import org.cyvaro.avigenie.places.FavoritePlace;
import org.cyvaro.avigenie.places.GeoPoint;
import org.cyvaro.avigenie.places.Place;
import org.cyvaro.avigenie.places.Poi;
import org.cyvaro.avigenie.places.Waypoint;

public final class GeoUtils {

	/**
	 * Shared by every method that reads preferences, strings, system services or the database; it
	 * stays null until init is called.
	 */
	private static AVIGenieApplication app = null;
	private static Resources resources;

	private static final float MPS_TO_MPH = (float) 2.2369363;

	
	public static void init(AVIGenieApplication aviGenieApplication) {
		app = aviGenieApplication;
		resources = app.getResources();
	}
	
	
	/**
	 * Prefers a fix more than two minutes newer and rejects one more than two minutes older.
	 * Otherwise it accepts a newer non-network fix whose accuracy radius is at least 15 m tighter,
	 * or any GPS fix replacing a non-GPS one.
	 */
	public static boolean isBetterLocation(Location newLocation, Location lastLocation) {
		// Check whether the new location fix is newer or older
		long timeDelta = newLocation.getTime() - lastLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > 120000L;
		boolean isSignificantlyOlder = timeDelta < -120000L;
		boolean isNewer = timeDelta > 0;
		boolean isFromNetwork = newLocation.getProvider().equals("network");

		// If it's been more than two minutes since the current location, use the new location
		if (isSignificantlyNewer) {
			return true;
			// If the new location is more than two minutes older, reject it
		} else if (isSignificantlyOlder) {
			return false;
		}

		// Check whether the new location fix is significantly more accurate
		int accuracyDelta = (int) (lastLocation.getAccuracy() - newLocation.getAccuracy());
		boolean isSignificantlyMoreAccurate = accuracyDelta >= 15;

		// Determine location quality using a combination of timeliness and accuracy
		if (isNewer && !isFromNetwork && isSignificantlyMoreAccurate) {
			return true;
		}

		if (isGpsLocation(newLocation) && !isGpsLocation(lastLocation))
			return true;

		return false;
	}
	
	
	public static String compassPoint(float bearing) {
		String[] cp = new String[] { 
			"north", "north east", 
			"east", "south east", 
			"south", "south west", 
			"west", "north west" 
		};
		
		// Adding half a sector centres each 45° slice on its point: 100° gives 122, then 2, which
		// is east; -30° truncates to -7, wraps to 353, then 7, which is north west.
		int i = (int) (bearing + 22.5);
		if (i < 0) {
			i += 360;
		}

		i /= 45;
		i %= 8;

		return cp[i];
	}


	
	public static String relativeDirection(Location current, Location target) {
		
		if (current.hasBearing()) {
			// bearingTo gives -180..180 and the heading 0..360, so the bearing is normalized first.
			float angleBetween = angleDifference(normalizeBearing(current.bearingTo(target)), current.getBearing());

			// angleDifference yields 0..180, so within a quarter turn of the heading counts as
			// ahead.
			if (angleBetween <= 90)
				return resources.getString(R.string.ahead);
			else
				return resources.getString(R.string.behind);
		} else {
			// With no heading there is no reference direction, so an empty string is returned
			// rather than a word.
			return "";
		}
	}
	
	
	public static void updateDistances(Location cl, List<Place> items) {
		for (Place item : items) {
			// Route points are left untouched, and waypoints get a distance but no bearing.
			switch (item.getType()) {
				case WAYPOINT:
					Waypoint waypoint = (Waypoint) item;
					waypoint.setDistance(cl.distanceTo(waypoint.toLocation()));
					break;
	
				case ROUTEPOINT:
					break;
	
				case FAVORITE:
					FavoritePlace fp = (FavoritePlace) item;
					fp.setDistance(cl.distanceTo(fp.toLocation()));
					fp.setBearing(normalizeBearing(cl.bearingTo(fp.toLocation())));
					break;
	
				case POI:
					Poi poi = (Poi) item;
					poi.setDistance(cl.distanceTo(poi.toLocation()));
					poi.setBearing(normalizeBearing(cl.bearingTo(poi.toLocation())));
					break;
	
				case GEOPOINT:
					GeoPoint g = (GeoPoint) item;
					// GeoPoint exposes its distance and bearing as fields, so they are assigned
					// directly.
					g.distance = cl.distanceTo(g.toLocation());
					g.bearing = normalizeBearing(cl.bearingTo(g.toLocation()));
					break;
			}
		}
	}
	
	
	public static boolean saveLocation(Location cl, String name, String description) {
		String locationDescription = (description == null) ? "": description;
		return saveItem(new FavoritePlace(name, locationDescription, cl));
	}
	
	/**
	 * Opens a fresh adapter for each save and closes it afterwards; an insert id of -1 is reported
	 * as false.
	 */
	public static boolean saveItem(Place item) {
		boolean result = false;
		LandmarksDbAdapter dbHelper = new LandmarksDbAdapter(app);
		dbHelper.open();
		
		long id = dbHelper.insertLandmark(item);
		if (id != -1) {
			result = true;
		}
		
		dbHelper.close();

		return result;
	}


	/**
	 * Determines whether or not the new location is a significant change. The
	 * required accuracy will vary based on the distance to destination e.g. you
	 * wouldn't care if the destination is one kilometer away and your position
	 * changes by one meter, yet if more precision is needed (you are very close
	 * to your destination) accuracy is important.
	 * 
	 * @param oldDistance
	 *            Old distance
	 * @param newDistance
	 *            New distance
	 * @return True if the new distance value is significant based on the old
	 *         distance.
	 */
	public static boolean isSignificantChange(float oldDistance, float newDistance) {
		// Convert meters to yards (easier to understand accuracy)
		oldDistance *= 1.0936132983333333;
		newDistance *= 1.0936132983333333;

		// Takes the yard-converted change. The tiers below then need bigger jumps at longer
		// ranges: an old distance of 40 m (43.7 yd) needs a 20 yd change, while anything within 10
		// yd is never significant unless the new distance reaches zero.
		float accuracy = Math.abs(oldDistance - newDistance);

		// Set the required accuracy in yards based on the old distance
		if (newDistance <= 0)
			return true;
		else if (oldDistance <= 10)
			return false;
		else if (oldDistance <= 50)
			return (accuracy >= 20) ? true : false;
		else if (oldDistance <= 100)
			return (accuracy >= 30) ? true : false;
		else if (oldDistance <= 1760)
			return (accuracy >= 176) ? true : false;
		else if (oldDistance <= 8800)
			return (accuracy >= 880) ? true : false;
		else if (oldDistance <= 17600)
			return (accuracy >= 1760.0) ? true : false;
		else if (oldDistance <= 176000)
			return (accuracy >= 17600) ? true : false;
		else
			return (accuracy >= 88000) ? true : false;

	}

	public static boolean isSameItem(Place i1, Place i2) {
		// Uses exact double equality with no tolerance, so coordinates differing in the last digit
		// count as different places.
		return ((i1.getLatitude() == i2.getLatitude()) && (i1.getLongitude() == i2.getLongitude()));
	}

	
	/**
	 * Only one wrap is applied, so input must lie in -360..720; bearingTo's -180..180 maps onto
	 * 0..360.
	 */
	public static float normalizeBearing(float f) {
		if (f < 0)
			f += 360;

		if (f >= 360)
			f -= 360;

		return f;
	}

	/**
	 * Sorts the items by their distance, nearest first.
	 * 
	 * @param items
	 *            The place items to be sorted
	 */
	public static void sortItems(List<Place> items) {
		// Sorts in place by ascending distance, so distances must be current, for example after
		// updateDistances.
		Collections.sort(items, new SortKeyComparator());
	}

	/**
	 * Probes 22.86 m (25 yards) to each side at right angles to the bearing. It returns the
	 * bearing from the point to a side's geocoded match only when that match carries the same name
	 * at index 5 and lies close to the probe; otherwise that slot is null.
	 */
	public static Float[] getBoundaryBearings(GeoPoint gp, float bearing) {
		Float resultLeft = null, resultRight = null;
		
		float bearingLeft  = normalizeBearing(bearing - 90.0f);
		float bearingRight = normalizeBearing(90.0f + bearing);
		
		Location loc = gp.toLocation();
		Location locLeft  = new Location(loc);
		GeoUtils.moveLocation(locLeft, bearingLeft, 22.86f);
		Location locRight = new Location(loc);
		GeoUtils.moveLocation(locRight, bearingRight, 22.86f);

		// Filled by reverseGeocode as longitude at 0 and latitude at 1, and reused for both
		// probes.
		double[] coords = new double[2];
		
		String result[] = reverseGeocode(locLeft, coords);
		
		if (result != null) {
			if (result[5].equals(gp.getName())) {
				Location nl = new Location(locLeft);
				nl.setLatitude(coords[1]);;
				nl.setLongitude(coords[0]);
				
				float distance = nl.distanceTo(locLeft);
				
				if (distance <= 22.86f) {
					resultLeft = normalizeBearing(loc.bearingTo(nl));
				}
			}
		}

		result = reverseGeocode(locRight, coords);
		
		if (result != null) {
			if (result[5].equals(gp.getName())) {
				Location nl = new Location(locRight);
				nl.setLatitude(coords[1]);;
				nl.setLongitude(coords[0]);
				
				float distance = nl.distanceTo(locRight);
				
				if (distance < 22.86f) {
					resultRight = normalizeBearing(loc.bearingTo(nl));
				}
			}
		}

		return new Float[] { resultLeft, resultRight };
	}

	

	/**
	 * For bearings in 0..360 the result is the smaller angle, 0..180: 350 and 10 give 340, then
	 * 20.
	 */
	public static float angleDifference(float a1, float a2) {
		float acute = Math.abs(a1 - a2);
		
		if (acute > 180) {
			return 360 - acute;
		}
		else {
			return acute;
		}
	}
	

	public static int countGpsProviders() {
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = locationManager.getProviders(true);
		int count = 0;

		for (String p: providers) {
			// Counts enabled providers whose name contains the GPS provider name.
			if (p.contains(LocationManager.GPS_PROVIDER)) {
				count++;
			}
		}

		return count;
	}
	

	private static boolean isGpsLocation(Location l) {
		return l.getProvider().contains(LocationManager.GPS_PROVIDER);
	}
	

	public static String formatCoordinates(Location l) {
		CoordinateFormatter latitude = new CoordinateFormatter(
			l.getLatitude());
			
		latitude.setAxis(true);
		
		CoordinateFormatter longitude = new CoordinateFormatter(l.getLongitude());
		longitude.setAxis(false);
		
		// Locale.US keeps the decimal point fixed regardless of device language.
		return String.format(Locale.US, "%s, %s", latitude.format(), longitude.format());
	}

	
	public static String formatDistance(float distance) {
		String sd = null;

		boolean metric = app.getBooleanPref(resources.getString(R.string.settings_key_metric));

		// Metric shows whole metres below 500 m, one decimal km below 10 km, then whole km: 750 m
		// gives 0.8km.
		if (metric) {
			float km = distance / 1000;
			if (distance < 500) {
				sd = String.format(Locale.US, "%.0fm", distance);
			} else if (distance < 10000) {
				sd = String.format(Locale.US, "%.1fkm", km);
			} else {
				sd = String.format(Locale.US, "%.0fkm", km);
			}

		} else {
			boolean feet   = app.getBooleanPref(resources.getString(R.string.settings_key_feet));
			double ydistance;
			double distanceTestValue;
			
			if (!feet) {
				ydistance = 1.0936132983333333 * distance;
				// 352 yards and 1056 feet are both 0.2 mile, so either unit switches to miles at
				// the same distance.
				distanceTestValue = 352.0;
			} else {
				ydistance = 3.280839895 * distance;
				distanceTestValue = 1056.0;
			}

			if (ydistance >= distanceTestValue) {
				// 400 m is 437.4 yd, which gives 0.2485 mi and prints as 0.2 miles; a value
				// printed as 1.0 has the .0 removed, so it matches "1" and takes the singular
				// word.
				double dist = ydistance / (feet ? 5280.0 : 1760.0);
				String format = ((dist < 5.0) ? "%.1f" : "%.0f");
				sd = String.format(Locale.US, format, dist);
				
				if (sd.endsWith(".0")) {
					sd = sd.substring(0, sd.length() - 2);
				}
				
				int resId = sd.equals("1") ? R.string.mile : R.string.miles;
				sd = String.format("%s %s", sd, resources.getString(resId));

			} else {
				int resId = 0;
				// Values that round to 1 take the singular unit word.
				if (ydistance >= 0.5 && ydistance < 1.5) {
					resId = feet ? R.string.foot : R.string.yard;
				} else {
					resId = feet ? R.string.feet : R.string.yards;
				}
				sd = String.format(Locale.US, "%.0f", ydistance);
				sd = String.format("%s %s", sd, resources.getString(resId));
			}
		}
		
		return sd;
	}
	
	
	public static String formatSpeed(float speed) {
		String s;
		
		boolean metric = app.getBooleanPref(resources.getString(R.string.settings_key_metric));

		if (!metric) {
			// Input is metres per second; below 10 one decimal is shown: 3 m/s gives 6.7 mph, and
			// 20 m/s gives 72kmh.
			float mph = speed * MPS_TO_MPH;
			if (mph < 10) {
				s = String.format(Locale.US, "%.1f %s", mph, app.getString(R.string.mph));
			} else {
				s = String.format(Locale.US, "%.0f %s", mph, app.getString(R.string.mph));
			}
		} else {
			float kmh = speed * 3.6f;
			if (kmh < 10) {
				s = String.format(Locale.US, "%.1fkmh", kmh);
			} else {
				s = String.format(Locale.US, "%.0fkmh", kmh);
			}
		}

		return s;
	}


	// moves the location in place by the given distance in meters along the bearing
	public static void moveLocation(Location l, float bearing, float distance) {
		// Applies the great-circle destination formula on a sphere of radius 6371 km and
		// overwrites the passed location.
		double lat0 = Math.toRadians(l.getLatitude());
		double lon0 = Math.toRadians(l.getLongitude());

		double brng = Math.toRadians(bearing);
		double earthRadius = 6.371E06;

	    double lat = Math.asin(Math.sin(lat0) * Math.cos(distance/earthRadius) +
                Math.cos(lat0) * Math.sin(distance/earthRadius) * Math.cos(brng));

		double lon = lon0 + Math.atan2(Math.sin(brng) * Math.sin(distance/earthRadius) * Math.cos(lat0),
				                       Math.cos(distance/earthRadius) - Math.sin(lat0) * Math.sin(lat));

		l.setLatitude(Math.toDegrees(lat));
		l.setLongitude(Math.toDegrees(lon));
	}
	
	

	//////////
	//
	// reverse geocode section
	//
	//////////
	
	
	public static List<GeoPoint> findNearbyRoutePoints(GeoPoint gp, float bearing) {
		// Steps 18.288 m (20 yards) at a time, up to 804.672 m (half a mile).
		float incrementDist = 18.288f;
		List<GeoPoint> result = new ArrayList<GeoPoint>();
		Location cl = gp.toLocation();
		
		double[] coords = new double[2];
		
		String r[]; 

		for (float dist = 0; dist < 804.672f; dist += incrementDist) {
			// cl moves cumulatively, so each probe lies one step further along the bearing.
			GeoUtils.moveLocation(cl, bearing, incrementDist);
			r = reverseGeocode(cl, coords);
			
			if (r == null) {
				// The first failed lookup ends the walk, so points beyond a gap are never probed.
				break;
			}
			
			GeoPoint fgp = new GeoPoint(r[5], coords[1], coords[0]);

			// Names equal to the start point's name are skipped, and only the first hit per name
			// is kept, in order of distance along the walk.
			if (fgp.getName().equals(gp.getName())) {
				continue;
			}

			boolean exists = false;
			
			for (GeoPoint hgp : result) {
				if (hgp.getName().equals(fgp.getName())) {
					exists = true;
					break;
				}
			}
			
			if (!exists) {
				result.add(fgp);
			}
		}
        
        return result;
	}
	

	/**
	 * do reverse-geocode to parse out address items (names) in location
	 *
	 * @param location				in the format of lat-long
	 * @param outCoordinates		return coordinates of found address
	 * @return						array of address components, or null if none was found
	 */
	public static String[] reverseGeocode(Location location, double[] outCoordinates) {
		double coords[] = new double[2];
		ReverseGeocode rg = new ReverseGeocode();
		String result = null;
		String[] locationNames = null;
		boolean gotResult = true;
		
		try {
			// rgc does not declare ParseException
			if (false) {
				throw (ParseException) null;
			}
			//open, return, release
			rg.init(app.getDataSourcePath());
			// rgc takes longitude before latitude and writes coords in the same order.
			result = rg.rgc(location.getLongitude(), location.getLatitude(), coords);
		} catch (ParseException e) {
			gotResult = false;
		}

		// Runs after the try whether or not parsing failed, releasing the geocoder opened by init.
		rg.dealloc();
		
		if (gotResult && result != null) {
			locationNames = parseGeocodeResult(result);
			
			// outCoordinates is written only when a result exists; on failure the caller's array
			// keeps its old values.
			if (outCoordinates != null) {
				outCoordinates[0] = coords[0];
				outCoordinates[1] = coords[1];
			}
		}

		return locationNames;
	}

	
	
	public static String[] parseGeocodeResult(String result) {
		String[] locationNames = null;
		
		if (result != null) {
			// Eight empty slots ensure fields absent from a short reply read as "" rather than out
			// of bounds.
			locationNames = new String[] {"", "", "", "", "", "", "", "" };

			// Fields are split on '^', and fields past the eighth are dropped: "a^b" gives a, b
			// and six empty strings.
			String[] resultDelim = result.split("\\^"); 
			
			System.arraycopy(
				resultDelim, 0, 
				locationNames, 0, 
				Math.min(resultDelim.length, locationNames.length));
		}

		
		// Index 5 is the name field that callers compare against place names.
		if (locationNames != null &&
			locationNames[5].equals("UNKNOWN")) { 
			locationNames[5] = "Unknown";
		}
		
		return locationNames;
	}



	public static String clockPosition(final int i) {
		String[] cp = {
				"12 o'clock", "1 o'clock",
				"2 o'clock", "3 o'clock",
				"4 o'clock", "5 o'clock",
				"6 o'clock", "7 o'clock",
				"8 o'clock", "9 o'clock",
				"10 o'clock", "11 o'clock"
			};
			
		// i must be 0..11, as produced by bearingToClockHour; other values throw.
		return cp[i];
	}
	
	public static int bearingToClockHour(float bearing) {
		final float clockRotation = 360; // 360 deg
		final int clockHourCount = 12; 
		
		// Rounds to the nearest hour, and the modulo maps 12 back to 0 so the result fits
		// clockPosition.
		return Math.round(bearing / (clockRotation/clockHourCount)) % clockHourCount;
	}
}
