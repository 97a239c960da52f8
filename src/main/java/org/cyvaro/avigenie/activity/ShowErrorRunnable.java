/*
 * Runnable that shows the stored message in a dialog titled Error through MapActivity.showMessage,
 * whenever it is run.
 */
package org.cyvaro.avigenie.activity;

final class ShowErrorRunnable implements Runnable {
	
	final MapActivity activity;
	private final String message;

	ShowErrorRunnable(final MapActivity activity, final String message) {
		this.activity = activity;
		this.message = message;
	}
	
	@Override
	public void run() {		
        activity.showMessage("Error", message);
	}
}
