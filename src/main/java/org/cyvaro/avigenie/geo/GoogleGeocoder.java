/*
 * Reverse geocodes a point through the Google Geocoding XML service and returns the address as a
 * caret-separated string. It also writes the location of the first result into the caller's array.
 * The reply is read with a pull parser that tracks which enclosing element it is in, builds a map
 * from each address type to its long name, and stops at the end of the first result. After the
 * connection is closed, the map is flattened into eight fields in a fixed order.
 */
package org.cyvaro.avigenie.geo;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.cyvaro.avigenie.errors.DataException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class GoogleGeocoder implements Geocoder {
	
	// PUBLIC
	/**
	 * 	reverse geocode lon, lat, return address, get refined coordinates
	 */
	@Override
	public final String reverseGeocode(
			final double lon, 
			final double lat, 
			final double[] geoPoint) throws DataException {
		
		Map<String, String> addressMap = new HashMap<String, String>();
		HttpsURLConnection connection = null;
			
		try {
			// The query puts latitude before longitude, the reverse of the parameter order, so lat
			// 48.85 and lon 2.35 give latlng=48.85,2.35.
			String queryUrl = "https://maps.googleapis.com/maps/api/geocode/xml?sensor=true" +
					"&latlng=" + lat + "," + lon;
			URL url = new URL(queryUrl);
			connection = 
					(HttpsURLConnection) url.openConnection();
			connection.setConnectTimeout(3000);
			connection.setReadTimeout(3000);
			int res = connection.getResponseCode();
			if (res == HttpsURLConnection.HTTP_OK) {
				InputStream stream = connection.getInputStream();
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput(stream, null);
				int eventType = xpp.getEventType();
				// These flags record the enclosing element, because long_name and type are only
				// taken inside address_component, and lat and lng only inside location within
				// geometry.
				boolean in_address_component = false;
				boolean in_geometry = false;
				boolean in_location = false;
				String held_long_name = "";
				while (eventType!=XmlPullParser.END_DOCUMENT) {
				    if (eventType == XmlPullParser.START_TAG) {
				    	if (xpp.getName().contentEquals("address_component")) {
				    		in_address_component = true;
				    	}
				    	if (in_address_component && xpp.getName().contentEquals("long_name")) {
				    		held_long_name = xpp.nextText();
				    	}
				    	if (in_address_component && xpp.getName().contentEquals("type")) {
				    		// Each type inside a component is stored with that component's long
				    		// name, so a component listing locality and political stores the same
				    		// name under both keys.
				    		addressMap.put(xpp.nextText(), held_long_name);
				    	}
				    	if (xpp.getName().contentEquals("geometry")) {
				    		in_geometry = true;
				    	}
				    	if (xpp.getName().contentEquals("location")) {
				    		in_location = true;
				    	}
				    	if (in_geometry && in_location && xpp.getName().contentEquals("lat")) {
				  	   		// Index 1 holds latitude and index 0 longitude, matching the {lon,
				  	   		// lat} order the interface describes.
				  	   		geoPoint[1] = Double.valueOf(xpp.nextText());
				    	}
				    	if (in_geometry && in_location && xpp.getName().contentEquals("lng")) {
				  	   		geoPoint[0] = Double.valueOf(xpp.nextText());
				    	}
					}
				    if (eventType == XmlPullParser.END_TAG) {
				    	if (xpp.getName().contentEquals("address_component")) {
				    		in_address_component = false;
				    	}
				    	if (xpp.getName().contentEquals("geometry")) {
				    		in_geometry = false;
				    	}
				    	if (xpp.getName().contentEquals("location")) {
				    		in_location = false;
				    	}
				    	// Only the first result is read, so later results never touch the map or
				    	// geoPoint.
				    	if (xpp.getName().contentEquals("result")) {
				    		break;
				    	}
				    }
				    eventType = xpp.next();
				}
			}
			else {
				throw new DataException(null);
			}
		} catch (Exception e) {
			throw new DataException(e.getMessage());
		} finally {
			// Disconnecting also closes the response stream, on success and on failure.
			if (connection != null)
				connection.disconnect();
		}
			String country = addressMap.get("country");
			if (country==null)			country="";
			String state = addressMap.get("administrative_area_level_1");
			if (state==null)			state="";
			String county = addressMap.get("administrative_area_level_2");
			if (county==null)			county="";
			String city = addressMap.get("locality");
			if (city==null)				city="";
			// The postal code is the value that goes into the last field of the returned string.
			String suburb = addressMap.get("postal_code");
			if (suburb==null)			suburb="";
			String road = addressMap.get("route");
			if (road==null)				road="";
			else if (road.equals("Unnamed Road"))	road="Unknown";
			String houseNo = addressMap.get("street_number");
			if (houseNo==null)			houseNo="";
		
			// The third field is always empty. With only country France and locality Paris, for
			// example, the result is France^^^^Paris^^^.
			return  country + "^" + state + "^" + "" + "^" + county + "^" + city + "^" + road + "^" + houseNo + "^" + suburb;
	}

}
