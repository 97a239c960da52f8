/*
 * Holds one route request: the screen that asked, the start and destination coordinates with a
 * bearing, the routing options and a reversed flag. It has no behaviour of its own.
 */
package org.cyvaro.avigenie.activity;

import org.cyvaro.avigenie.SuperLoc;

/**
 * Route request that DirectionsActivity fills and DirectionsRouteTask reads.
 */
final class RouteRequest {
	final DirectionsActivity activity;
	boolean headingGuidance;
	int optimizationIndex;
	boolean pedestrianMode, tollRoads, ferries, highways, unpaved;
	double startLat, startLon, destLat, destLon;
	float bearing;
	SuperLoc destination;
	boolean reversed;

	RouteRequest(DirectionsActivity activity) {
		this.activity = activity;
	}
}
