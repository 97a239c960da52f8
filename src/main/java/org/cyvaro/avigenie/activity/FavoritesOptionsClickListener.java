/*
 * Acts on the entry tapped in a landmark's options menu. The tapped position is mapped back
 * through the task's options list to an index of landmarks_onclick_list, so the switch is on that
 * index and not on the position. Indexes 9, 10, 11, 1 and 2 are handled here; any other goes to
 * performAction.
 */
package org.cyvaro.avigenie.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.places.Place;
import org.cyvaro.avigenie.places.Poi;

final class FavoritesOptionsClickListener implements DialogInterface.OnClickListener {
    final FavoritesOptionsTask task;
    private final Place landmark;

    FavoritesOptionsClickListener(FavoritesOptionsTask favoritesOptionsTask, Place l) {
        task = favoritesOptionsTask;
        landmark = l;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Example: with options [3, 4, 5, 7, 1, 11, 2], tapping position 4 reads 1 and opens the
        // rename dialog.
        switch (task.options.get(which)) {
        case 9:
            // The raw type names are kept for the publish call; only the displayed copy has
            // underscores turned into spaces.
            String types[] = task.activity.getResources().getStringArray(
                    R.array.google_places_types_list);
            String choices[] = types.clone();

            for (int n = 0; n < choices.length; n++)
                choices[n] = choices[n].replace('_', ' ');

            AlertDialog.Builder builder = new AlertDialog.Builder(task.activity);

            builder.setItems(choices,
                    new FavoritesPlaceTypeClickListener(this,
                            landmark, types));
            builder.setTitle(task.activity
                    .getString(R.string.dlg_title_publish_places_types));
            builder.show();
            break;

        case 10:
            // Index 10 is added only for a POI whose details were found, so the cast to Poi holds
            // here.
            FavoritesActivity.removeFromPlaces(task.activity, ((Poi) landmark).getUrl());
            break;

        case 11:
            // The landmark is kept on the activity, where it stays after this listener returns.
            task.activity.moveTarget = landmark;
            task.activity.showDialog(task.activity.moveDialogId);
            break;

        case 1:
            FavoritesActivity.showRenameDialog(task.activity, landmark);
            break;

        case 2:
            task.activity.db.deleteLandmark(landmark.getId());
            // After deletion the list is redrawn from the database, or replaced by a single
            // no-results entry when no landmarks remain.
            if (task.activity.db.countLandmarks() > 0)
                task.activity.showFavorites(task.activity.db);
            else
                task.activity.updateItems(FavoritesActivity.emptyPlaceList(task.activity
                        .getString(R.string.favorite_no_results)));
            break;

        default:
            task.activity.performAction(task.options.get(which), landmark);
            break;
        }
    }
}
