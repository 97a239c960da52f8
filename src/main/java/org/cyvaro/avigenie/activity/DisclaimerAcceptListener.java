/*
 * Button handler that passes a click to the disclaimer activity's static acceptDisclaimer method.
 */
package org.cyvaro.avigenie.activity;

import android.view.View;

final class DisclaimerAcceptListener implements View.OnClickListener {
    final DisclaimerActivity activity;

    DisclaimerAcceptListener(DisclaimerActivity disclaimerActivity) {
        activity = disclaimerActivity;
    }

    @Override
    public final void onClick(View v) {
        DisclaimerActivity.acceptDisclaimer(activity);
    }
}
