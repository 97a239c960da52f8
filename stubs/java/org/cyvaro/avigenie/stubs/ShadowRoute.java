package org.cyvaro.avigenie.stubs;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.cyvaro.avigenie.ngapi.Route;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stands in for the native router of the map engine (Route's natives in the ngapi library, which
 * can't be had): routes along the street grid of {@link StreetGrid}, at 13.4 m/s.
 */
@Implements(value = Route.class, isInAndroidSdk = false)
public class ShadowRoute {

	private static final double SPEED = 13.4;

	@RealObject
	Route real;

	@Implementation
	public void nativeInit(String profile) {
	}

	@Implementation
	public void dealloc() {
	}

	/**
	 * Route.calculateRoute passes, by position, start latitude, start longitude, end latitude, end
	 * longitude; heading, route type and the six options leave the grid route as it is. Both ends
	 * are snapped to their roads; the route follows the start road to the end road (an L), or, on
	 * parallel roads, the cross road at the end (a Z). Result: "routeinfo" (totaldist m,
	 * totaltime s), "drivingdirs" (Proceed at the start, Turn left / Turn right at each corner,
	 * Arrive at the end, each with the distance and time from the one before) and "routepoints"
	 * (at most 20 m apart, through every corner); all values are Strings. Ends under 5 m apart
	 * give the error NO_ROUTE_FOUND.
	 */
	@Implementation
	protected Hashtable nativeRoute(double startLat, double startLon, double endLat, double endLon,
			float heading, int desired, boolean option1, boolean option2, boolean option3,
			boolean option4, boolean option5, boolean converted) {
		StreetGrid.Road first = StreetGrid.nearest(startLat, startLon), last = StreetGrid.nearest(endLat, endLon);
		double[] start = first.snap(startLat, startLon), end = last.snap(endLat, endLon);
		if (StreetGrid.metres(start, end) < 5) {
			StreetGrid.callBack(real, Route.class, "handleError", from(String.class, "route"),
					from(String.class, "NO_ROUTE_FOUND"));
			return null;
		}
		List<StreetGrid.Road> roads = new ArrayList<StreetGrid.Road>();
		List<double[]> corners = new ArrayList<double[]>();
		corners.add(start);
		roads.add(first);
		if (first.ew != last.ew) {
			corners.add(first.cross(last));
			roads.add(last);
		} else if (first.index != last.index) {
			StreetGrid.Road via = new StreetGrid.Road(!last.ew, Math.round((last.ew ? end[1] : end[0]) / StreetGrid.G));
			corners.add(first.cross(via));
			corners.add(via.cross(last));
			roads.add(via);
			roads.add(last);
		}
		corners.add(end);
		for (int k = roads.size() - 1; k >= 0 && roads.size() > 1; k--) {
			if (StreetGrid.metres(corners.get(k), corners.get(k + 1)) < 0.5) {
				roads.remove(k);
				corners.remove(k == roads.size() ? k : k + 1);
			}
		}

		Vector<Hashtable<String, String>> dirs = new Vector<Hashtable<String, String>>();
		Vector<Hashtable<String, String>> points = new Vector<Hashtable<String, String>>();
		String road = roads.get(0).name();
		dirs.add(direction(start, "Proceed", road, road, 0));
		double total = 0;
		for (int k = 0; k < roads.size(); k++) {
			double[] a = corners.get(k), b = corners.get(k + 1);
			double length = StreetGrid.metres(a, b);
			int n = (int) Math.ceil(length / 20);
			for (int t = 0; t < n; t++)
				points.add(point(new double[] { a[0] + (b[0] - a[0]) * t / n, a[1] + (b[1] - a[1]) * t / n }));
			total += length;
			if (k + 1 < roads.size())
				dirs.add(direction(b, turn(a, b, corners.get(k + 2)), roads.get(k).name(), roads.get(k + 1).name(), length));
			else
				dirs.add(direction(b, "Arrive", roads.get(k).name(), "", length));
		}
		points.add(point(corners.get(corners.size() - 1)));

		Hashtable<String, String> info = new Hashtable<String, String>();
		info.put("totaldist", String.valueOf(total));
		info.put("totaltime", String.valueOf(total / SPEED));
		Vector<Hashtable<String, String>> infos = new Vector<Hashtable<String, String>>();
		infos.add(info);
		Hashtable<String, Vector<Hashtable<String, String>>> route = new Hashtable<String, Vector<Hashtable<String, String>>>();
		route.put("routeinfo", infos);
		route.put("drivingdirs", dirs);
		route.put("routepoints", points);
		return route;
	}

	/** Turn left when the way turns counter-clockwise at b, else right. */
	private static String turn(double[] a, double[] b, double[] c) {
		double cos = Math.cos(Math.toRadians(b[0]));
		double cross = (b[1] - a[1]) * cos * (c[0] - b[0]) - (b[0] - a[0]) * (c[1] - b[1]) * cos;
		return cross > 0 ? "Turn left" : "Turn right";
	}

	private static Hashtable<String, String> direction(double[] p, String verb, String streetsFrom,
			String streetsTo, double distance) {
		Hashtable<String, String> d = point(p);
		d.put("streetsFrom", streetsFrom);
		d.put("streetsTo", streetsTo);
		d.put("verb", verb);
		d.put("distance", String.valueOf(distance));
		d.put("time", String.valueOf(distance / SPEED));
		return d;
	}

	private static Hashtable<String, String> point(double[] p) {
		Hashtable<String, String> h = new Hashtable<String, String>();
		h.put("lat", String.valueOf(p[0]));
		h.put("lon", String.valueOf(p[1]));
		return h;
	}
}
