package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

/**
 * Deletes the selected favorite, then removes confirm dialog 10 so it is rebuilt the next time.
 */
final class FavoritesDeleteConfirmListener implements DialogInterface.OnClickListener {
    final FavoritesActivity activity;

    FavoritesDeleteConfirmListener(FavoritesActivity favoritesActivity) {
        activity = favoritesActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        FavoritesActivity.deleteFavorite(activity);
        activity.removeDialog(10);
    }
}
