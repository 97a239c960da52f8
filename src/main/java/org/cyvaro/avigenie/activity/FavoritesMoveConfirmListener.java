package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

/**
 * Moves the selected favorite to the current location, then removes confirm dialog 10 so it is rebuilt the next time.
 */
final class FavoritesMoveConfirmListener implements DialogInterface.OnClickListener {
    final FavoritesActivity activity;

    FavoritesMoveConfirmListener(FavoritesActivity favoritesActivity) {
        activity = favoritesActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        FavoritesActivity.moveFavoriteToCurrentLocation(activity);
        // removeDialog drops the saved instance; a dismiss alone would reuse the old dialog on the
        // next showDialog.
        activity.removeDialog(activity.moveDialogId);
    }
}
