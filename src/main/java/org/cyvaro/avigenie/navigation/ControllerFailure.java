package org.cyvaro.avigenie.navigation;

/**
 * Internal runtime exception class that represents unexpected controller operation failures.
 */
@SuppressWarnings("serial")
final class ControllerFailure extends RuntimeException {

	/**
	 * Signals tracker failures raised through ErrorRelay.
	 */
	final LocationTracker controller;

    public ControllerFailure(LocationTracker controller, String message) {
		super(message);
		this.controller = controller;
	}

}
