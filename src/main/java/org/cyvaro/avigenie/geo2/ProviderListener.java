/*
 * Ties one LocationProvider to a delegate listener and forwards each callback to it unchanged.
 * LocationService registers one per non-passive provider and uses getProvider to compare provider
 * names when choosing or dropping its active provider.
 */
package org.cyvaro.avigenie.geo2;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;

public final class ProviderListener implements LocationListener {
    private LocationProvider provider;
    private LocationListener delegate;

    public ProviderListener(LocationListener delegate, LocationProvider provider) {
        this.delegate = delegate;
        this.provider = provider;
    }

    public final LocationProvider getProvider() {
        return provider;
    }

    @Override
    public final void onLocationChanged(Location location) {
        // Only the fix is passed on; LocationService reads the producing provider from the
        // Location itself, not from this wrapper.
        delegate.onLocationChanged(location);
    }

    @Override
    public final void onProviderDisabled(String providerName) {
        delegate.onProviderDisabled(providerName);
    }

    @Override
    public final void onProviderEnabled(String providerName) {
        delegate.onProviderEnabled(providerName);
    }

    @Override
    public final void onStatusChanged(String providerName, int status, Bundle extras) {
        delegate.onStatusChanged(providerName, status, extras);
    }
}
