package org.cyvaro.avigenie.navigation;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Message;

import org.cyvaro.avigenie.SuperLoc;
import org.cyvaro.avigenie.listeners.ErrorListener;
import org.cyvaro.avigenie.ngapi.Route;

/**
 * Performs the calculation of a route.
 */
final class RouteTask extends AsyncTask<RouteRequest, Integer, RouteResult> implements ErrorListener {

	final RouteController controller;

	RouteTask(RouteController controller) {
		this.controller = controller;
	}

	/* Compute route if requested. */
	@Override
	protected final RouteResult doInBackground(RouteRequest...request) {
		return executeRoute(request);
	}

	/* Completion callback for background route task. */
	@Override
	protected final void onPostExecute(RouteResult result) {

		if (result != null) {
			this.controller.onRouteResult(result);
		}
	}

	/* This is a stub method that is required in the implementor role to specify the routing error 
	 * listener for the route engine. */
	@Override
	public final void onError(String url, String desc) {
		// Throwing here aborts calculateRoute; executeRoute turns it into a result with an error.
		throw new RoutingFailure(this.controller, desc);
	}

	/* Computes the route. This method is intended to run in a discrete work thread. */
	private RouteResult executeRoute(RouteRequest... params) {

		boolean isInterrupted = false;

		try {
			// A 500 ms pause; cancel(true) interrupts it, so a task cancelled quickly does not
			// calculate a route.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			isInterrupted = true;
		}

		RouteResult result = null;
		if (!isInterrupted) {
			RouteRequest request = params[0];
			Location currentLocation = request.request.currentLocation;
			SuperLoc destinationLocation = request.destination;
			/* Initialize route result. */
			result = new RouteResult(this.controller);
			result.request = request.request;
			result.announce = request.announce;
			result.announceDestination = request.announceDestination;
			/* Setup and calculate the route. */
			Route router = new Route(this);
			try {
				/* Set up the routing profile from the data source path. */
				router.setProfile(this.controller.app.getDataSourcePath());
				/* Setup the route parameters. */
				router.setCurrentLocation(destinationLocation);
				/* Calculate the route. */
				float bearing = -1.0f;
				if (this.controller.useBearing && currentLocation.hasBearing()) {
					bearing = currentLocation.getBearing();
				}
				router.calculateRoute(currentLocation.getLatitude(), currentLocation.getLongitude(),
					destinationLocation.getLatitude(), destinationLocation.getLongitude(), bearing,
					this.controller.routeType, this.controller.pedestrian, this.controller.avoidHighways,
					this.controller.avoidFerries, this.controller.avoidUnpaved,
					this.controller.avoidUnknown, true);
			} catch (RoutingFailure re) {
				result.hasError = true;
				result.errorMessage = re.getMessage();
			} finally {
				// The router is always released, even when routing fails.
				router.dealloc();
			}
			if (!result.hasError) {
				/* Obtain route directions, destination side-of-travel indicator and the intermediate route 
				 * points from compiled route information. */
				result.points = router.getDirections();
				result.steps = router.getRoutePoints();
				result.side = router.getSide();
			}
		}
		// A cancelled task's onPostExecute is not called, so message 0 is how the controller
		// learns the task has ended.
		if (isCancelled()) {
			Message msg = this.controller.handler.obtainMessage(0, null);
			this.controller.handler.sendMessage(msg);
		}

		return result;
	}

}
