/*
 * Request data: the activity is fixed at construction, while landmark and type are set afterward.
 */
package org.cyvaro.avigenie.activity;

import org.cyvaro.avigenie.places.Place;

/**
 * Parameter objects to send to FavoritesPublishTask
 **/
final class FavoritesPublishParams {
    final FavoritesActivity activity;
    public Place landmark;
    public String type;

    FavoritesPublishParams(FavoritesActivity favoritesActivity) {
        activity = favoritesActivity;
    }
}
