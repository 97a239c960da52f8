/*
 * Turns each error reported by a Route into a thrown DirectionsException carrying the code and
 * message, which DirectionsRouteTask catches around calculateRoute.
 */
package org.cyvaro.avigenie.activity;

import org.cyvaro.avigenie.listeners.ErrorListener;

final class RouteErrorHandler implements ErrorListener {
    final DirectionsRouteTask task;

    RouteErrorHandler(DirectionsRouteTask routeTask) {
        task = routeTask;
    }

    @Override
    public final void onError(String code, String message) {
        DirectionsException err = new DirectionsException(task.activity, message);
        err.errorCode = code;
        err.errorMessage = message;
        // Throwing, not returning, ends the listener call.
        throw err;
    }

}
