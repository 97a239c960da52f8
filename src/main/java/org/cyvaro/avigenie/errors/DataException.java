/*
 * Checked exception with only a message; the geocoding and search threads catch it.
 */
package org.cyvaro.avigenie.errors;

@SuppressWarnings("serial")
public final class DataException extends Exception {
	public DataException(String msg) {
		super(msg);
	}
}
