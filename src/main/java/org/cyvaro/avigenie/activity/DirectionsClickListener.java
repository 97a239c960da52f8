package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

/**
 * Closes the list, then selects the tapped index in the activity's items.
 */
final class DirectionsClickListener implements DialogInterface.OnClickListener {
    final DirectionsActivity activity;

    DirectionsClickListener(DirectionsActivity directionsActivity) {
        activity = directionsActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int index) {
        dialog.dismiss();
        activity.selectItem(activity.items, index);
    }
}
