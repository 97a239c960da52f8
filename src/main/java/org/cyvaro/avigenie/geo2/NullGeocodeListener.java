/*
 * Error listener that PlaceParser.resolveLocation hands to Geocode; onError drops every error it
 * receives.
 */
package org.cyvaro.avigenie.geo2;

import org.cyvaro.avigenie.listeners.ErrorListener;

final class NullGeocodeListener implements ErrorListener {
    final PlaceParser parser;

    NullGeocodeListener(PlaceParser parser) {
        this.parser = parser;
    }

    @Override
    public final void onError(String url, String desc) {
    
    }
}
