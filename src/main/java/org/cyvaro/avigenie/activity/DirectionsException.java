/*
 * Unchecked error that carries a routing code and message; both fields stay null unless set after
 * construction.
 */
package org.cyvaro.avigenie.activity;

@SuppressWarnings("serial")
final class DirectionsException extends RuntimeException {
    String errorCode = null;
    String errorMessage = null;
    final DirectionsActivity activity;

    public DirectionsException(DirectionsActivity directionsActivity, String message) {
        super(message);
        activity = directionsActivity;
    }
}
