/*
 * Builds the options menu for one landmark off the UI thread, then shows it. doInBackground fills
 * options with indexes into landmarks_onclick_list, asking the places service about a POI to
 * decide on extra entries; onPostExecute turns the indexes into labels and attaches
 * FavoritesOptionsClickListener, which maps a tapped position back through the same list. options
 * is never cleared, and an AsyncTask can run only once.
 */
package org.cyvaro.avigenie.activity;

import android.app.AlertDialog;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Arrays;

import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.geo.PlaceDetails;
import org.cyvaro.avigenie.geo.PlacesApi;
import org.cyvaro.avigenie.places.FavoritePlace;
import org.cyvaro.avigenie.places.Place;
import org.cyvaro.avigenie.places.PlaceType;
import org.cyvaro.avigenie.places.Poi;

final class FavoritesOptionsTask extends AsyncTask<Place, Void, Void> {
    final FavoritesActivity activity;
    Place selectedLandmark = null;
    final ArrayList<Integer> options = new ArrayList<Integer>();

    FavoritesOptionsTask(FavoritesActivity activity) {
        this.activity = activity;
    }

    @Override
    protected final Void doInBackground(Place... arg) {
        Place landmark = arg[0];
        // Indexes into the landmarks_onclick_list string array
        Integer items[] = { 3, 4, 5, 7, 1, 11, 2 };

        // Later inserts are by position, so the base order decides where they land.
        options.addAll(Arrays.asList(items));

        selectedLandmark = landmark;
        if (landmark.getType() == PlaceType.POI
                && ((Poi) landmark).getUrl() != null) {
            PlacesApi api = new PlacesApi();
            PlaceDetails details = api.getDetails(((Poi) landmark).getUrl());
            if (details != null) {
                // Example: with website and phone, 6 at position 4 gives [3,4,5,7,6,1,11,2], 8 at
                // 5 gives [3,4,5,7,6,8,1,11,2], then 10 is appended; with phone only, 8 lands
                // after 1.
                if (details.website != null)
                    options.add(4, 6);
                if (details.phoneNumber != null)
                    options.add(5, 8);
                options.add(10);
            }
        } else if (landmark.getType() == PlaceType.FAVORITE
                && ((FavoritePlace) landmark).getName().equals(
                        ((FavoritePlace) landmark).getNote()) == false)
            options.add(9);

        // Integer.valueOf forces remove(Object), so entries 3 and 4 are removed by value; a plain
        // int would remove by position.
        if (activity.app.hasMapData() == false) {
            options.remove(Integer.valueOf(3));
            options.remove(Integer.valueOf(4));
        }

        return null;
    }

    @Override
    protected final void onPostExecute(Void result) {
        // Clearing task marks the background job as done before the menu is shown.
        activity.task = null;
        Place landmark = selectedLandmark;

        String choices[] = activity.getResources().getStringArray(
                R.array.landmarks_onclick_list);
        String items[] = new String[options.size()];

        int ix = 0;
        // Each option value indexes choices, so every value used must lie within that array's
        // bounds.
        for (Integer id : options)
            items[ix++] = choices[id];

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setItems(items, new FavoritesOptionsClickListener(this,
                landmark));
        builder.show();
    }
}
