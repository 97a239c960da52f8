package org.cyvaro.avigenie.listeners;

/**
 * Receives plain and warning message strings.
 */
public interface MessageListener {
	public void onMessage2(String message);
	public void onWarning(String message);
}
