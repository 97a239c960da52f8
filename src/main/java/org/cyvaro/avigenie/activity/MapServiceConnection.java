/*
 * Binds MapActivity to the navigation service. On connect it stores the binder, registers the
 * activity as a listener, records whether self-voicing was on, then forces self-voicing on and
 * announcing off. On disconnect the binder reference is cleared.
 */
package org.cyvaro.avigenie.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.cyvaro.avigenie.service.NearbyServiceBinder;

final class MapServiceConnection implements ServiceConnection {
	
	final MapActivity activity;
	
	MapServiceConnection(MapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(final ComponentName name, 
			final IBinder service) {
		// The cast requires the bound service to return a NearbyServiceBinder; any other binder
		// throws ClassCastException.
		activity.navigationService = 
			(NearbyServiceBinder) service;
        activity.navigationService.addListener(activity);
        // Read before setSelfVoicing(true), otherwise it would always be true.
        activity.selfVoicingWasOn = activity.navigationService.isSelfVoicing();
        activity.navigationService.setSelfVoicing(true);
        activity.navigationService.setAnnouncing(false);
	}
	
	@Override
	public void onServiceDisconnected(final ComponentName name) {
		// Android calls this when the connection is lost unexpectedly; from then on, activity code
		// reading navigationService sees null.
		activity.navigationService = null;
	}
              
}
