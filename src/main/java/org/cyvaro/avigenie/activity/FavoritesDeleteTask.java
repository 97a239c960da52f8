/*
 * Asks the places service to delete a place by its ID off the UI thread, then shows a short
 * outcome message.
 */
package org.cyvaro.avigenie.activity;

import android.os.AsyncTask;

import org.cyvaro.avigenie.geo.PlacesApi;

/**
 * Delete place from Google Places with specified ID
 **/
final class FavoritesDeleteTask extends AsyncTask<String, Void, String> {
    final FavoritesActivity activity;

    FavoritesDeleteTask(FavoritesActivity favoritesActivity) {
        activity = favoritesActivity;
    }

    @Override
    protected final String doInBackground(String... arg) {
        // Becomes "Request sent" when deletePlace returns true and "Failed" otherwise, so it is
        // never null on return.
        String result = null;
        PlacesApi api = new PlacesApi();

        if (api.deletePlace(arg[0]))
            result = "Request sent";
        else
            result = "Failed";
        return result;
    }

    @Override
    protected final void onPostExecute(String result) {
        // Clearing task marks that no favorites background job is running.
        activity.task = null;
        activity.showMessage("Delete from Google Places", result);
    }
}
