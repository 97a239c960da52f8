/*
 * Carries a route calculation from RouteTask to RouteController; points, steps and side are set
 * only when hasError is false.
 */
package org.cyvaro.avigenie.navigation;

import java.util.List;

import org.cyvaro.avigenie.ngapi.RoadSide;

/**
 * Stores the results of a route calculation.
 */
final class RouteResult {

	final RouteController controller;
	List points = null;
	List steps = null;
	RoadSide side = RoadSide.side_unknown;
	boolean hasError = false;
	String errorMessage = null;
	LocationFix request = null;
	boolean announce = false;
	boolean announceDestination = false;

	RouteResult(RouteController controller) {
		this.controller = controller;
	}

}
