/*
 * Callback for an error's URL and description; ErrorRelay and RouteTask rethrow it.
 */
package org.cyvaro.avigenie.listeners;

public interface ErrorListener {
	public void onError(String url, String desc);
}
