package org.cyvaro.avigenie.errors;

/**
 * Checked exception for parse failures; it carries only a message string.
 */
@SuppressWarnings("serial")
public final class ParseException2 extends Exception {
	public ParseException2(String msg) {
		super(msg);
	}
}
