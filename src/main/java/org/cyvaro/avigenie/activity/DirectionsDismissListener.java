/*
 * Ends the directions activity as soon as the attached dialog is dismissed, by any means.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class DirectionsDismissListener implements DialogInterface.OnDismissListener {
    final DirectionsActivity activity;

    DirectionsDismissListener(DirectionsActivity directionsActivity) {
        activity = directionsActivity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        activity.finish();
    }
}
