package org.cyvaro.avigenie.geo2;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;

/**
 * Wraps a listener with the provider it was registered for, so the service can tell which provider
 * a registration belongs to.
 */
public final class ProviderListener implements LocationListener {
    private LocationProvider provider;
    private LocationListener delegate;

    public ProviderListener(LocationListener in, LocationProvider provider2) {
        delegate = in;
        provider = provider2;
    }

    public final LocationProvider getProvider() {
        return provider;
    }

    @Override
    public final void onLocationChanged(Location location) {
        delegate.onLocationChanged(location);
    }

    @Override
    public final void onProviderDisabled(String s) {
        delegate.onProviderDisabled(s);
    }

    @Override
    public final void onProviderEnabled(String s) {
        delegate.onProviderEnabled(s);
    }

    @Override
    public final void onStatusChanged(String s, int i, Bundle bundle) {
        delegate.onStatusChanged(s, i, bundle);
    }
}
