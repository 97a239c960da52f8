package org.cyvaro.avigenie.activity;

import android.view.View;

/**
 * Close button: leaves without accepting.
 */
final class DisclaimerCloseListener implements View.OnClickListener {
    final DisclaimerActivity activity;

    DisclaimerCloseListener(DisclaimerActivity disclaimerActivity) {
        activity = disclaimerActivity;
    }

    @Override
    public final void onClick(View v) {
        activity.finish();
    }
}
