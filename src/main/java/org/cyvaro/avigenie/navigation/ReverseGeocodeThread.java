package org.cyvaro.avigenie.navigation;

import android.location.Location;
import android.os.Message;

import org.cyvaro.avigenie.errors.DataException;
import org.cyvaro.avigenie.geo.Geocoder;

/**
 * Background thread that reverse geocodes pending locations.
 */
public final class ReverseGeocodeThread extends Thread {

	final LocationTracker controller;
	Geocoder	geocoder = null;
	Location	pendingLocation = null;
	/* Flag passed along with a failure message. */
	volatile boolean pendingForced = false;
	/* Set when the thread is to stop. */
	volatile boolean stopped = false;

	public ReverseGeocodeThread(LocationTracker controller, Geocoder geocoder) {
		this.controller = controller;
		this.geocoder = geocoder;

		start();
	}

	/**
	 * Processes pending locations until stopped.
	 */
	@Override
	public final void run() {

		Location nextLocation;
		double[] coordinates;
		String address;
		while (true) {
			while (true) {
				if ((nextLocation = takePendingLocation()) == null) {
					break;
				}
				// A new array for each location, so a posted result keeps its own coordinates.
				coordinates = new double[2];
				boolean hasError = false;
				try {
					// Longitude is passed first, then latitude.
					address = this.geocoder.reverseGeocode(nextLocation.getLongitude(), nextLocation.getLatitude(),
						coordinates);
				} catch (DataException e) {
					address = null;
					hasError = true;
				}
				// After shutdown the result is dropped without being posted.
				if (this.stopped) {
					break;
				}
				if (!hasError) {
					GeocodeResult result = new GeocodeResult(this.controller, address,
						coordinates, false, true);
					Message msg = this.controller.handler.obtainMessage(4, result);
					this.controller.handler.sendMessage(msg);
				} else {
					// Carries the forced flag current at this moment, which may belong to a newer
					// offer.
					Message msg = this.controller.handler.obtainMessage(5, Boolean.valueOf(this.pendingForced));
					this.controller.handler.sendMessage(msg);
				}
			}
			if (this.stopped) {
				return;
			}
			synchronized (this) {
				try {
					// An offer made since the last take has already notified, so no wait for it.
					if (this.pendingLocation == null) {
						wait();
					}
				} catch (InterruptedException ie) {
					break;
				}
			}
		}
	}

	/**
	 * Takes and clears the pending location.
	 */
	private synchronized Location takePendingLocation() {

		Location result = this.pendingLocation;
		this.pendingLocation = null;

		return result;
	}

	/**
	 * Queues a location for reverse geocoding and wakes the thread.
	 */
	public final synchronized void offerLocation(Location value, boolean forced) {

		this.pendingLocation = new Location(value);
		this.pendingForced = forced;
		notify();
	}

	/**
	 * Stops the thread and waits for it to finish.
	 */
	public final void shutdown() {

		this.stopped = true;
		interrupt();
		try {
			join();
		} catch (InterruptedException e) {}
	}

}
