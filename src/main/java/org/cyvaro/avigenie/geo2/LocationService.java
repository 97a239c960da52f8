/*
 * Feeds location fixes from every non-passive provider to registered FixListeners. Each provider
 * gets a ProviderListener that forwards to this service. While listeners are attached, updates are
 * requested on a dedicated "Positioning" HandlerThread, so the callbacks below run there. The
 * first fix picks the active provider. A fix from another provider is taken only when
 * GeoUtils.isBetterLocation prefers it, and that provider then becomes active. Accepted fixes go
 * into one shared history that is passed to every listener.
 */
package org.cyvaro.avigenie.geo2;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;

import org.cyvaro.avigenie.AVIGenieApplication;

public final class LocationService implements LocationListener, LocationSource {
    private LocationHistory history;
    private LocationManager locationManager;
    private ArrayList providerListeners;
    private ArrayList listeners;
    private ProviderListener activeProvider;
    private final Context context;
    private AVIGenieApplication app;
    private HandlerThread thread;

    public LocationService(Context ctx) {
        activeProvider = null;
        history = null;
        context = ctx;
        app = (AVIGenieApplication)context.getApplicationContext();
        thread = new HandlerThread("Positioning");
        history = new LocationHistory();
        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        listeners = new ArrayList();
        providerListeners = new ArrayList();

        String provider;
        // getProviders(false) includes disabled providers, so listeners exist for providers that
        // are off at construction too.
        Iterator iterator = locationManager.getProviders(false).iterator();
        while(iterator.hasNext())
            if (!(provider = (String)iterator.next()).equals("passive")) {
                providerListeners.add(new ProviderListener(this, locationManager.getProvider(provider)));
            }

        // Started here because addListener and deliver both need its looper.
        thread.start();
    }

    /**
     * Runs the listener's onFix on the positioning thread and blocks until it returns. It must not
     * be called from that thread, because the posted task could not run while the thread waits. An
     * interrupt ends the wait early.
     */
    private void deliver(FixListener listener, LocationHistory fix) {
        CountDownLatch latch = new CountDownLatch(1);
        (new Handler(thread.getLooper())).post(new DeliverFixTask(this, listener, fix, latch));
        try {
            latch.await();
        } catch(InterruptedException ignore) {
            ;
        }
    }

    @Override
    public final void addListener(FixListener listener) {
        // Sampled before adding, so the first listener after an empty list re-requests updates
        // even while an active provider is still set.
        boolean wasEmpty = listeners.isEmpty();
        // Read once, as onProviderDisabled may clear the field on the positioning thread meanwhile.
        ProviderListener active = activeProvider;
        // A newcomer gets the shared history at once if it holds a fix. Otherwise the active
        // provider's last known location is delivered and then stored as the current fix.
        if(history.getCurrent() != null) {
            deliver(listener, history);
        } else
        if(active != null) {
            String provider = active.getProvider().getName();
            Location loc = locationManager.getLastKnownLocation(provider);
            if(loc != null) {
                deliver(listener, new LocationHistory(loc));
                history.push(loc);
            }
        }

        synchronized(this) {
            listeners.add(listener);
        }

        if(AVIGenieApplication.isTestBuild()) {
            ;
        }

        // Updates come every 1000 ms with no minimum distance, on the positioning looper, and from
        // every provider rather than only the active one.
        if(activeProvider == null || wasEmpty) {
            synchronized(this) {
                for(int i = 0; i < providerListeners.size(); i++) {
                    ProviderListener provider = (ProviderListener)providerListeners.get(i);
                    locationManager.requestLocationUpdates(
                        provider.getProvider().getName(),
                        1000L,
                        0.0F,
                        provider,
                        thread.getLooper());
                }
            }
        }
    }

    @Override
    public final void removeListener(FixListener listener) {
        synchronized(this) {
            listeners.remove(listener);
        }

        if(AVIGenieApplication.isTestBuild()) {
            ;
        }

        // Once the last listener is gone, updates stop for every provider. activeProvider is kept,
        // and the next addListener restarts updates because the list was empty.
        if(listeners.isEmpty()) {
            if (AVIGenieApplication.isTestBuild()) {
                ;
            }
            synchronized(this) {
                for (int i = 0; i < providerListeners.size(); i++) {
                    ProviderListener provider = (ProviderListener)providerListeners.get(i);
                    locationManager.removeUpdates(provider);
                }
            }
        }
    }

    @Override
    public final void onLocationChanged(Location location) {
        String provider = location.getProvider();
        LocationProvider locationProvider = locationManager.getProvider(provider);
        if(AVIGenieApplication.isTestBuild()) {
            ;
        }

        boolean accept = true;

        // With no active provider, the fix is taken unconditionally and chooses the provider.
        // Fixes from the active provider are always accepted.
        if(activeProvider == null) {
            selectProvider(locationProvider);
        } else
        if(!activeProvider.getProvider().getName().equals(locationProvider.getName())) {
            accept = GeoUtils.isBetterLocation(location, history.getCurrent());
            if(accept) {
                if(AVIGenieApplication.isTestBuild()) {
                    ;
                }
                selectProvider(locationProvider);
            }
        }

        if(accept) {
            history.push(location);
            if(AVIGenieApplication.isTestBuild()) {
                ;
            }
            // Listeners run on this thread under the service lock, and all of them get the same
            // history object rather than a copy.
            synchronized(this) {
                Iterator iterator = listeners.iterator();
                do {
                    if(!iterator.hasNext())
                        break;
                    FixListener listener = (FixListener)iterator.next();
                    listener.onFix(history);
                } while(true);
            }
        }
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
        if(AVIGenieApplication.isTestBuild()) {
            ;
        }

        synchronized(this) {
            Iterator iterator = listeners.iterator();
            while(iterator.hasNext()) {
                FixListener listener = (FixListener)iterator.next();
            }
        }
    }

    @Override
    public final void onProviderEnabled(String provider) {
        if(AVIGenieApplication.isTestBuild()) {
            ;
        }
    }

    @Override
    public final void onProviderDisabled(String provider) {
        if(AVIGenieApplication.isTestBuild()) {
            ;
        }

        // Clearing it lets the next fix from any provider be accepted and become active without
        // comparison.
        if(activeProvider != null && activeProvider.getProvider().getName().equals(provider))
            activeProvider = null;
    }

    /**
     * Matches by provider name; if no registered listener has that name, activeProvider stays as
     * it was.
     */
    private void selectProvider(LocationProvider provider) {
        for(int i = 0; i < providerListeners.size(); i++) {
            ProviderListener listener = (ProviderListener)providerListeners.get(i);
            if(provider.getName().equals(listener.getProvider().getName())) {
                activeProvider = listener;
                break;
            }
        }
    }

    @Override
    public final void updateLocation(Location location) {
        // Replaces the current fix without notifying any listener.
        history.push(location);
    }

    @Override
    public final LocationHistory getHistory() {
        // Returns a copy, so the caller's current and previous fixes do not shift on later pushes.
        return new LocationHistory(history);
    }
}
