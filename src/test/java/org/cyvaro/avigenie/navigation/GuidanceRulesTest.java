/*
 * Robolectric tests of RouteController's rules for refusing a route and for rerouting. The test
 * class is its own RouteListener, so every message, alert and target description lands in `said`
 * in arrival order. `plan` asks for a route from a fix on BIRCH ST and waits for the background
 * task to finish. Each test then feeds fixes through onLocationUpdate and checks the entries in
 * `said`, most often the last one.
 */
package org.cyvaro.avigenie.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cyvaro.avigenie.SuperLoc;
import org.cyvaro.avigenie.places.Waypoint;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The route controller's rules: routes it refuses, and when it reroutes. */
@RunWith(RobolectricTestRunner.class)
public class GuidanceRulesTest implements RouteListener {
	/**
	 * Shared by all three listener callbacks. The assertions read its contents or its last entry,
	 * so the order of arrival matters.
	 */
	final List<String> said = new ArrayList<>();
	final RouteController route = new RouteController(RuntimeEnvironment.getApplication(), this);

	public void showMessage(String message) {
		said.add(message);
	}

	public void showAlert(String message) {
		said.add(message);
	}

	public void showTarget(Waypoint point) {
		said.add(point.getDescription());
	}

	/**
	 * Only the sixth road-name slot holds the street, and the others stay empty.
	 */
	static LocationFix at(double lat, double lon, String street) {
		LocationFix fix = new LocationFix();
		fix.currentLocation = new Location("gps");
		fix.currentLocation.setLatitude(lat);
		fix.currentLocation.setLongitude(lon);
		fix.roadNames = new String[] { "", "", "", "", "", street };
		fix.validFix = true;
		return fix;
	}

	static SuperLoc to(double lat, double lon) {
		SuperLoc place = new SuperLoc("", "Office");
		place.setLatitude(lat);
		place.setLongitude(lon);
		return place;
	}

	void plan(double lat, double lon, boolean walking) throws Exception {
		route.requestRoute(at(40.00002, -75.0008, "BIRCH ST"), to(lat, lon), false, 1, walking, false, false, false, false);
		// Polls for at most 100 × 100 ms, about 10 seconds, until routeTask is cleared. Idling the
		// main looper on each pass lets work the task has posted to the main thread run, including
		// the listener calls.
		for (int n = 0; n < 100 && route.routeTask != null; n++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void walksOver25MilesAreRefused() throws Exception {
		// The destination is about 0.4 degrees of latitude north, roughly 44.5 km or 27.6 miles,
		// so the walk goes over the 25-mile limit.
		plan(40.4, -75.0008, true);
		assertEquals(Arrays.asList("Walking routes are limited to 25 miles."), said);
	}

	@Test
	public void threeReadingsOffTheRouteReroute_butNotAtAnIntersection() throws Exception {
		plan(40.0006, -74.999, false);
		assertTrue(said.toString(), said.contains("Proceed on BIRCH ST"));
		LocationFix off = at(40.0005, -75.0008, "WALNUT ST");
		// The three readings flagged true do not count toward a reroute. After them, two readings
		// flagged false still give no "Rerouting.", and only the third one does.
		for (int n = 0; n < 3; n++)
			route.onLocationUpdate(off, true);
		route.onLocationUpdate(off, false);
		route.onLocationUpdate(off, false);
		assertFalse(said.contains("Rerouting."));
		route.onLocationUpdate(off, false);
		assertEquals("Rerouting.", said.get(said.size() - 1));
	}

	@Test
	public void aFixWithNoStreetShortOfTheEndStillArrives() throws Exception {
		plan(40.0006, -74.999, false);
		// The first fix is on PIERCE AVE at the destination's longitude. The two fixes after it
		// carry no street name, and the last one reaches the destination itself. The arrival
		// message is still expected, named after the SuperLoc label "Office".
		route.onLocationUpdate(at(40.0, -74.999, "PIERCE AVE"), false);
		route.onLocationUpdate(at(40.0003, -74.999, ""), false);
		route.onLocationUpdate(at(40.0006, -74.999, ""), false);
		assertEquals("Office is on the right.", said.get(said.size() - 1));
	}
}
