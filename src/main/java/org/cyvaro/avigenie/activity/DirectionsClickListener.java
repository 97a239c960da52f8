package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

/**
 * Closes the list, then handles the chosen entry for the selected direction.
 */
final class DirectionsClickListener implements DialogInterface.OnClickListener {
    final DirectionsActivity activity;

    DirectionsClickListener(DirectionsActivity directionsActivity) {
        activity = directionsActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int index) {
        dialog.dismiss();
        DirectionsActivity.onDialogItemChosen(activity, activity.selectedPlace, index);
    }
}
