/*
 * Closes the whole activity when the attached dialog is cancelled, for example by the back key,
 * instead of leaving it open.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class CountrySearchFinishListener implements DialogInterface.OnCancelListener {
    final CountrySearchActivity activity;

    CountrySearchFinishListener(CountrySearchActivity countrySearchActivity) {
        activity = countrySearchActivity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.finish();
    }
}
