package org.cyvaro.avigenie.navigation;

import java.util.LinkedHashMap;

/**
 * Provides a notification callback.
 */
public interface ResultCallback {

	/* Callback for receiving a result map.
	 * @param results The result map.
	 * @param contextTag The tag associated with the result. */
	public void onResult(LinkedHashMap results, long contextTag);

}
