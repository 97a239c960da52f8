/*
 * Shows the search dialog again each time the attached dialog is dismissed, whether by a choice, a
 * cancel or code.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class CountrySearchDismissListener implements DialogInterface.OnDismissListener {
    final CountrySearchActivity activity;

    CountrySearchDismissListener(CountrySearchActivity countrySearchActivity) {
        activity = countrySearchActivity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // The dialog id comes from the activity's dialogSearch field.
        activity.showDialog(activity.dialogSearch);
    }
}
