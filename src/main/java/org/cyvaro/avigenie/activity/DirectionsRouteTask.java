/*
 * Computes a route in the background and passes the resulting direction steps to the activity.
 * Errors from Route reach this task through RouteErrorHandler, which throws DirectionsException
 * out of calculateRoute; routeSearch stores it in routeError, which onPostExecute reads on the UI
 * thread. When heading guidance was requested and the first attempt fails, the route is calculated
 * a second time without a bearing. Dialog 0 is shown in onPreExecute and removed in onPostExecute.
 */
package org.cyvaro.avigenie.activity;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.listeners.ErrorListener;
import org.cyvaro.avigenie.ngapi.Route;
import org.cyvaro.avigenie.places.Place;

/**
 * Task to perform search of route direction
 **/
final class DirectionsRouteTask extends AsyncTask<RouteRequest, Void, ArrayList<Place>> {
    final DirectionsActivity activity;
    /**
     * Each task gets its own handler bound to itself, so a thrown error refers to this task's
     * activity.
     */
    ErrorListener routeListener = new RouteErrorHandler(this);
    /**
     * Null means the last calculation attempt raised no error.
     */
    DirectionsException routeError = null;

    DirectionsRouteTask(DirectionsActivity act) {
        activity = act;
    }

    protected final ArrayList<Place> doInBackground(RouteRequest... args) {
        return routeSearch(args);
    }

    @Override
    protected final void onPostExecute(ArrayList<Place> directions) {
        // Clearing the activity's task reference marks that no route search is running.
        activity.task = null;
        activity.removeDialog(0);
        // An error is reported and the list is still updated; after a failure the result is empty,
        // so the no-results entry is shown as well.
        if (routeError != null)
            activity.showMessage(routeError.errorCode, routeError.errorMessage);
        if (directions.size() == 0)
            activity.updateItems(DirectionsActivity.emptyPlaceList(activity
                    .getString(R.string.directions_no_results)));
        else
            activity.updateItems(directions);
    }

    @Override
    protected final void onPreExecute() {
        activity.showDialog(0);
    }

    /**
     * Handle search for direction on background thread
     **/
    private ArrayList<Place> routeSearch(RouteRequest... args) {
        ArrayList<Place> result = new ArrayList<Place>();
        RouteRequest req = args[0];

        Route route = new Route(routeListener);
        route.setCurrentLocation(req.destination);
        route.setProfile(activity.lastKey);
        try {
            // A bearing of -1.0F is passed when heading guidance is off; the last argument is true
            // here and false in the retry.
            route.calculateRoute(req.startLat, req.startLon, req.destLat, req.destLon,
                    req.headingGuidance ? req.bearing : -1.0F, req.optimizationIndex, req.pedestrianMode,
                    req.tollRoads, req.ferries, req.highways, req.unpaved, true);
        } catch (DirectionsException err) {
            routeError = err;
        }

        // If the search failed, try again without the preference
        if (routeError != null && !isCancelled() && req.headingGuidance) {
            routeError = null;
            try {
                route.calculateRoute(req.startLat, req.startLon, req.destLat, req.destLon,
                        -1.0F, req.optimizationIndex, req.pedestrianMode, req.tollRoads, req.ferries,
                        req.highways, req.unpaved, false);
            } catch (DirectionsException err) {
                routeError = err;
            }
        }

        // Steps are copied only after a successful attempt, so a failed search yields an empty
        // list, never null.
        if (routeError == null) {
            List<Place> directions = route.getDirections();
            if (directions != null) {
                for (Place direction : directions) {
                    result.add(direction);
                }
            }
        }

        // The Route is released once any directions have been copied out.
        route.dealloc();
        return result;
    }
}
