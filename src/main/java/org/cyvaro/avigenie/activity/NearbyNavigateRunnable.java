package org.cyvaro.avigenie.activity;

import org.cyvaro.avigenie.SuperLoc;

/**
 * Navigates to a target when run, after the message being handled is done.
 */
final class NearbyNavigateRunnable implements Runnable {

	final NearbyActivity activity;
	private final SuperLoc target;

	NearbyNavigateRunnable(final NearbyActivity activity, final SuperLoc target) {
		this.activity = activity;
		this.target = target;
	}

	@Override
	public void run() {
		// Runs on whatever thread the runnable is posted to, with the target given at
		// construction.
		activity.navigateToTarget(target);
	}
}
