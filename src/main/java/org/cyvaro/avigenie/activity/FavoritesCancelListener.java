/*
 * Click handler that only discards the move dialog.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

/**
 * Removes dialog 10 without moving anything.
 */
final class FavoritesCancelListener implements DialogInterface.OnClickListener {
    final FavoritesActivity activity;

    FavoritesCancelListener(FavoritesActivity favoritesActivity) {
        activity = favoritesActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // removeDialog, unlike dismissDialog, drops the cached dialog so showDialog builds it
        // again the next time it is needed.
        activity.removeDialog(activity.moveDialogId);
    }
}
