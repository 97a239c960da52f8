/*
 * Publishes the landmark with the place type chosen in the type list, using the raw name at the
 * tapped position.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

import org.cyvaro.avigenie.places.Place;

final class FavoritesPlaceTypeClickListener implements DialogInterface.OnClickListener {
    final FavoritesOptionsClickListener parent;

    private final Place landmark;
    /**
     * Same order as the displayed choices, so which indexes it directly; entries keep their
     * underscores.
     */
    private final String placeTypes[];

    FavoritesPlaceTypeClickListener(FavoritesOptionsClickListener favoritesOptionsClickListener, Place l,
            String placeTypes[]) {
        parent = favoritesOptionsClickListener;
        landmark = l;
        this.placeTypes = placeTypes;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        FavoritesActivity.publishToPlaces(parent.task.activity, landmark, placeTypes[which]);
    }
}
