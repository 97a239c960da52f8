/*
 * Checked exception holding just a message, which callers must declare or catch.
 */
package org.cyvaro.avigenie.errors;

@SuppressWarnings("serial")
public final class ServiceException extends Exception {
	public ServiceException(String msg) {
		super(msg);
	}
}
