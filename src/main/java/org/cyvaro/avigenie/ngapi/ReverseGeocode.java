package org.cyvaro.avigenie.ngapi;

import org.cyvaro.avigenie.errors.ParseException2;

public class ReverseGeocode {
	
	public native void init(String SysPackageName);
    public native void dealloc(); 
    /**
     * Native errors surface through handleError as ParseException2.
     */
    public native String rgc(double lon, double lat, double[] latlon);

	public void handleError(String kind, String description) throws ParseException2 {
		
		throw new ParseException2(description);
	}

}
