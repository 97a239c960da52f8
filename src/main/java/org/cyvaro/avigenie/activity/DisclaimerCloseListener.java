package org.cyvaro.avigenie.activity;

import android.app.Activity;
import android.view.View;

/**
 * Close button: leaves the screen (without accepting, on the disclaimer).
 */
final class DisclaimerCloseListener implements View.OnClickListener {
    final Activity activity;

    DisclaimerCloseListener(Activity disclaimerActivity) {
        activity = disclaimerActivity;
    }

    @Override
    public final void onClick(View v) {
        activity.finish();
    }
}
