package org.cyvaro.avigenie.navigation;

import android.location.Location;
import android.os.Message;

import java.util.ArrayList;

import org.cyvaro.avigenie.errors.DataException;
import org.cyvaro.avigenie.geo.PlacesApi;

/**
 * Background thread that searches for places near a location.
 */
public final class SearchThread extends Thread {

	final LocationTracker controller;
	private Location	pendingLocation = null;
	/* Initial search radius. */
	private volatile int searchRadius = 0;
	/* Set when the thread is to stop. */
    private volatile boolean stopped = false;

	SearchThread(LocationTracker controller) {
		this.controller = controller;
		// The thread starts inside its constructor, so run may begin before the caller stores the
		// reference.
		start();
	}

	/**
	 * Processes pending locations until stopped.
	 */
	@Override
	public final void run() {

		PlacesApi agent = new PlacesApi();
		Location nextLocation;
		ArrayList hypotheses;
		while (true) {
			// Only the latest offered location is kept; older ones are overwritten and never
			// searched.
			if ((nextLocation = takePendingLocation()) == null) {
				if (this.stopped) {
					return;
				}
				synchronized (this) {
					try {
						// An offer made since the take has already notified, so no wait for it.
						if (this.pendingLocation == null) {
							wait();
						}
					} catch (InterruptedException ie) {
						break;
					}
				}
				continue;
			}

			/* Search for place hypotheses. Gradually increase the search
			 * radius, if no hypothesis is found. */
			hypotheses = new ArrayList();
			// At most three tries at radius r, 2r and 4r; for example 500 m grows to 1000 m and
			// then 2000 m, and the search stops early above 50000 m.
			int count = 3, radius = this.searchRadius;
			boolean hasError = false;
			while (hypotheses.size() == 0) {
				try {
					hypotheses = agent.searchNearby(this.controller.application, nextLocation, radius,
						5000).results;
				} catch(DataException de) {
					hasError = true;
				}
				if ((this.stopped == true) || hasError) {
					break;
				}
				if (--count == 0) {
					break;
				}
				radius *= 2;
				if (radius > 50000) {
					break;
				}
			}
			// After shutdown nothing is posted; on an error the list is cleared instead.
			if (!this.stopped) {
				if (!hasError) {
					Message msg = this.controller.handler.obtainMessage(1, hypotheses);
					this.controller.handler.sendMessage(msg);
				} else {
					Message msg = this.controller.handler.obtainMessage(2, null);
					this.controller.handler.sendMessage(msg);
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
	 * Queues a location for searching and wakes the thread.
	 */
	public final synchronized void offerLocation(Location value, int radius) {

		// The location is copied so later changes by the caller do not affect the search.
		this.pendingLocation = new Location(value);
		this.searchRadius = radius;
		notify();
	}

	/**
	 * Stops the thread and waits for it to finish.
	 */
	public final void shutdown() {

		this.stopped = true;
		// The interrupt breaks the wait; join then blocks until run returns.
		interrupt();
		try {
			join();
		} catch (InterruptedException ex) {}
	}

}
