package org.cyvaro.avigenie.navigation;

import org.cyvaro.avigenie.SuperLoc;

/**
 * Stores the specification of an outstanding route calculation request.
 */
final class RouteRequest {

	/**
	 * A snapshot request; announceDestination is passed on to the result.
	 */
	final RouteController controller;
	LocationFix request = null;
	SuperLoc destination = null;
	boolean announce = false;
	boolean announceDestination = false;

	RouteRequest(RouteController controller) {
		this.controller = controller;
	}

}
