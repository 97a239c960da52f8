/*
 * Publishes a landmark to the places service in the background, then looks for the newly added
 * entry with a nearby search so the local favorite can be replaced by it. The published flag, set
 * on the background thread, tells onPostExecute whether the favorites list must be reloaded. The
 * returned text reports only whether the add call succeeded; a failed lookup still yields
 * "Success".
 */
package org.cyvaro.avigenie.activity;

import android.location.Location;
import android.os.AsyncTask;

import org.cyvaro.avigenie.errors.DataException;
import org.cyvaro.avigenie.geo.PlaceSearchResult;
import org.cyvaro.avigenie.geo.PlacesApi;
import org.cyvaro.avigenie.places.FavoritePlace;
import org.cyvaro.avigenie.places.Place;
import org.cyvaro.avigenie.places.PlaceType;
import org.cyvaro.avigenie.places.Poi;

/**
 * Publish place as Google Places via service with specified data and update
 * user favorite with Google Places ID if new place added
 **/
final class FavoritesPublishTask extends
        AsyncTask<FavoritesPublishParams, Void, String> {
    final FavoritesActivity activity;
    boolean published = false;

    FavoritesPublishTask(FavoritesActivity favoritesActivity) {
        activity = favoritesActivity;
    }

    private String publishToPlaces(FavoritesPublishParams... arg) {
        String result = null;
        Place landmark = arg[0].landmark;
        String type = arg[0].type;
        PlacesApi api = new PlacesApi();

        Location loc = new Location("");
        loc.setLatitude(landmark.getLatitude());
        loc.setLongitude(landmark.getLongitude());
        // A favorite's elevation value is sent as the accuracy; any other place sends 1.0.
        if (landmark.getType() == PlaceType.FAVORITE)
            loc.setAccuracy(((FavoritePlace) landmark).getElevation());
        else
            loc.setAccuracy(1.0F);

        if (PlacesApi.addPlace(landmark.getName(), loc, type)) {
            // Determine ID of inserted place by extracting it from search
            // nearby results based on name and location.
            PlaceSearchResult psr = null;
            // A search failure is treated like having no results, leaving the favorite unchanged.
            try {
                psr = api.searchNearby(activity, landmark.getName(), loc, 20, activity.maxWaitMs);
            } catch (DataException err) {
                psr = null;
            }

            if (psr != null) {
                for (Place place : psr.results) {
                    Poi poi = (Poi) place;
                    // A result matches when its name is equal and both coordinates are within
                    // 0.0001 of the landmark's; e.g. 45.50000 and 45.50008 differ by 0.00008 and
                    // match.
                    if (poi.getName().equals(landmark.getName())) {
                        if ((Math.abs(poi.getLatitude()
                                - landmark.getLatitude()) < 0.0001)
                                && (Math.abs(poi.getLongitude()
                                        - landmark.getLongitude()) < 0.0001)) {
                            // Update favorite values
                            activity.db.deleteLandmark(landmark.getId());
                            // The old row is deleted and the found POI inserted, so the stored
                            // landmark becomes the published place.
                            activity.db.insertLandmark(poi);
                            published = true;
                            // Only the first matching result is used.
                            break;
                        }
                    }
                }
            }
            result = "Success";
        } else
            result = "Failed";

        return result;
    }

    @Override
    protected final String doInBackground(FavoritesPublishParams... params) {
        return publishToPlaces(params);
    }

    @Override
    protected final void onPostExecute(String result) {
        activity.task = null;
        // publishToPlaces never returns null, so a message is always shown.
        if (result != null)
            activity.showMessage("Publish to Google Places", result);
        // The list is reloaded only when the local database was changed.
        if (published)
            activity.showFavorites(activity.db);
    }
}
