/*
 * Handles a tap on an entry of a country list dialog by closing the dialog and passing the tapped
 * position to the activity.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class CountrySearchClickListener implements DialogInterface.OnClickListener {
    final CountrySearchActivity activity;

    CountrySearchClickListener(CountrySearchActivity countrySearchActivity) {
        activity = countrySearchActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // which is the zero-based position of the tapped entry in the list shown.
        activity.selectCountry(which);
    }
}
