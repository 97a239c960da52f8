package org.cyvaro.avigenie.navigation;

import org.cyvaro.avigenie.SuperLoc;

/**
 * Stores the specification of an outstanding route calculation request.
 */
final class RouteRequest {

	/**
	 * A snapshot request; allowDelay becomes the result's announceDestination flag.
	 */
	final RouteController controller;
	LocationFix request = null;
	SuperLoc origin = null;
	boolean announce = false;
	boolean allowDelay = false;

	RouteRequest(RouteController controller) {
		this.controller = controller;
	}

}
