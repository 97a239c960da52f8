package org.cyvaro.avigenie.navigation;

/**
 * Range of route leg indexes belonging to one route point.
 */
final class RouteSegment {

	final RouteController controller;
	/**
	 * Leg indexes; -1 marks a point with no leg found.
	 */
	public int startIndex, endIndex;

	public RouteSegment(RouteController controller, int startIndex, int endIndex) {
		this.controller = controller;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}

}
