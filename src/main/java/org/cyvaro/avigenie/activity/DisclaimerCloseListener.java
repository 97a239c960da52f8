package org.cyvaro.avigenie.activity;

import android.view.View;

/**
 * Close button: leaves the screen (without accepting, on the disclaimer).
 */
final class DisclaimerCloseListener implements View.OnClickListener {
    final android.app.Activity activity;

    DisclaimerCloseListener(android.app.Activity disclaimerActivity) {
        activity = disclaimerActivity;
    }

    @Override
    public final void onClick(View v) {
        activity.finish();
    }
}
