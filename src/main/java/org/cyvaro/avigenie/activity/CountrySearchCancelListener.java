/*
 * Forwards cancellation of the attached dialog to the owning country search activity's
 * cancelSearch method.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class CountrySearchCancelListener implements DialogInterface.OnCancelListener {
    final CountrySearchActivity activity;

    CountrySearchCancelListener(CountrySearchActivity countrySearchActivity) {
        activity = countrySearchActivity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Dialog callbacks arrive on the UI thread.
        activity.cancelSearch();
    }
}
