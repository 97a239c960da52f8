/*
 * Native reverse geocoding through rgc, which takes longitude before latitude. handleError turns
 * native error reports into ParseException and drops the kind.
 */
package org.cyvaro.avigenie.ngapi;

import org.cyvaro.avigenie.errors.ParseException;

public class ReverseGeocode {
	
	public native void init(String SysPackageName);
    public native void dealloc(); 
    /**
     * Native errors surface through handleError as ParseException.
     */
    public native String rgc(double lon, double lat, double[] latlon);

	public void handleError(String kind, String description) throws ParseException {
		
		throw new ParseException(description);
	}

}
