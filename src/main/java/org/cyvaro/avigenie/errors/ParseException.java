/*
 * Checked exception that carries only a message string, with no cause.
 */
package org.cyvaro.avigenie.errors;

@SuppressWarnings("serial")
public final class ParseException extends Exception {
	public ParseException(String msg) {
		super(msg);
	}
}
