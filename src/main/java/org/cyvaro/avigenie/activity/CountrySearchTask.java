/*
 * Looks up countries matching a text query off the UI thread and sends the outcome to the
 * activity. A progress dialog is shown before the lookup and removed after it, and the number of
 * matches decides the next step.
 */
package org.cyvaro.avigenie.activity;

import android.os.AsyncTask;

import java.util.ArrayList;

import org.cyvaro.avigenie.geo.CountryFinder;
import org.cyvaro.avigenie.places.GeoPoint;

/**
 * Task to find the countries matching the entered text
 **/
final class CountrySearchTask extends AsyncTask<String, Void, ArrayList<GeoPoint>> {
    final CountrySearchActivity activity;

    @Override
    protected final ArrayList<GeoPoint> doInBackground(String... arg) {
        CountryFinder finder = new CountryFinder();
        // Only the first parameter is read, so execute must be given at least one string.
        return finder.findCountry(arg[0]);
    }

    @Override
    protected final void onPostExecute(ArrayList<GeoPoint> countries) {
        // removeDialog discards the managed progress dialog, so the next showDialog builds it
        // afresh.
        activity.removeDialog(activity.dialogProgress);
        // Null and empty both show the no-result message; one match opens that country directly;
        // two or more show a list to choose from.
        if (countries == null || countries.size() == 0)
            activity.showNoCountries();
        else if (countries.size() == 1)
            activity.openCountry(countries.get(0));
        else
            activity.showCountries(countries);
    }

    CountrySearchTask(CountrySearchActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    protected final void onPreExecute() {
        activity.showDialog(activity.dialogProgress);
    }
}
