package org.cyvaro.avigenie.navigation;

/**
 * Internal runtime exception class that signals a routing failure.
 */
final class RoutingFailure extends RuntimeException {

	/**
	 * Thrown out of the route engine's error callback and caught in RouteTask.executeRoute.
	 */
	final RouteController controller;

	/**
	 *	Instantiates a new routing exception.
	 */
    public RoutingFailure(RouteController controller, String message) {

		super(message);
		this.controller = controller;
	}

}
