package org.cyvaro.avigenie.navigation;

import org.cyvaro.avigenie.places.Waypoint;

/**
 * Provides callbacks for handling route messages received
 * by the route controller.
 */
public interface RouteListener {

	/* Callback for a status message. 
	 * @param message The message string. */
	public void showMessage(String message);
	/* Callback for an alert message. 
	 * @param message The message string. */
	public void showAlert(String message);
	/* Callback for displaying the current navigation target point. 
	 * @param point The current target point. */
	public void showTarget(Waypoint point);

}
