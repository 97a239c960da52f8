/*
 * Turns each error callback into an unchecked ControllerFailure carrying the description, dropping
 * the URL, so onError never returns normally.
 */
package org.cyvaro.avigenie.navigation;

import org.cyvaro.avigenie.listeners.ErrorListener;

/**
 * Error listener that rethrows errors as controller failures.
 */
final class ErrorRelay implements ErrorListener {

	final LocationTracker controller;

	ErrorRelay(LocationTracker controller) {
		this.controller = controller;
	}

	@Override
	public final void onError(String url, String desc) {
		throw new ControllerFailure(this.controller, desc);
	}

}
