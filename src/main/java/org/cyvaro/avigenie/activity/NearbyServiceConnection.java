/*
 * Connects the activity to the nearby service binder. On connect, it marks the service bound,
 * stores the binder as navigator, registers the activity as a listener, and sends the watch target
 * and the coordinate, radius, heading, off-road and clock-face settings read from preferences. It
 * then saves the checked watches and starts tracking. On disconnect it only clears navigator and
 * leaves serviceBound true.
 */
package org.cyvaro.avigenie.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.service.NearbyServiceBinder;

final class NearbyServiceConnection implements ServiceConnection {
	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// The direction buttons check navigator for null because it is cleared here.
		this.activity.navigator = null;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		this.activity.serviceBound = true;
		boolean dmfMinutes = this.activity.app.getBooleanPref(this.activity.getString(R.string.settings_key_dmf_minutes));
		int dmfDecimalPlaces = this.activity.app.getIntPref(this.activity.getString(R.string.settings_key_dmf_decimal_places));
		this.activity.navigator = ((NearbyServiceBinder) binder);
		this.activity.navigator.addListener(this.activity);
		this.activity.navigator.setWatchTarget(this.activity.targetLocation);
		this.activity.navigator.setCoordinateFormat(dmfMinutes, dmfDecimalPlaces);
		this.activity.navigator.setRadius(this.activity.app.getDistanceValue());
		this.activity.navigator.setHeadingType(this.activity.app.getIntPref(this.activity.getString(R.string.settings_key_heading_type_index)));
		this.activity.navigator.setOffRoadIndicated(this.activity.app.getBooleanPref(this.activity.getString(R.string.settings_key_indicate_off_road)));
		this.activity.navigator.setClockFace(Boolean.valueOf(this.activity.app.getBooleanPref(this.activity.getString(R.string.settings_key_poi_clock_face))));
		this.activity.saveCheckedWatches();
		this.activity.navigator.startTracking();
		// Dialog 8 is shown only when an external location is waiting and is not already marked
		// pending.
		if ((this.activity.externalLocation != null) && (!this.activity.externalPending)) {
			this.activity.showDialog(8);
		}
	}

	NearbyServiceConnection(NearbyActivity activity) {
		this.activity = activity;
	}

	final NearbyActivity activity;
}
