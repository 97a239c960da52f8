/*
 * Routes worker-thread results to LocationTracker on the thread whose looper this handler was
 * created on, chosen by message code. Code 1 carries a nearby place list, 2 a search failure, 3 a
 * guidance waypoint, 4 a geocode result and 5 a Boolean flag; other codes are ignored.
 */
package org.cyvaro.avigenie.navigation;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

import org.cyvaro.avigenie.places.Waypoint;

/**
 * Dispatches worker thread results to the location tracker.
 */
final class ControllerHandler extends Handler {

	final LocationTracker controller;

	ControllerHandler(LocationTracker controller) {
		this.controller = controller;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void handleMessage(Message msg) {

		switch (msg.what) {
			case 1:
				LocationTracker.deliverNearbyResults(this.controller, (ArrayList)msg.obj);
			break;

			case 2:
				LocationTracker.onNearbySearchFailed(this.controller);
			break;

			case 3:
				LocationTracker.deliverGuidanceTarget(this.controller, (Waypoint)msg.obj);
			break;

			case 4:
			{
				final GeocodeResult result = (GeocodeResult)msg.obj;
				LocationTracker.deliverGeocodeResult(this.controller, result);
			}
			break;

			case 5:
				// The Boolean is the forced flag that ReverseGeocodeThread posts after a geocoding
				// error.
				this.controller.refreshAddress(((Boolean)msg.obj).booleanValue());
			break;

			default:
			break;
		}
    }

}
