/*
 * Reverse geocodes a point through the MapQuest-hosted Nominatim XML service and returns the
 * address in the same caret-separated field order as GoogleGeocoder. The pull parser takes the
 * refined coordinates from the lat and lon attributes of the result element. Once inside
 * addressparts, it fills each address field from the text of the matching child element. A field
 * whose element is absent stays an empty string, and a non-200 response or any failure reaches the
 * caller as a DataException.
 */
package org.cyvaro.avigenie.geo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.cyvaro.avigenie.errors.DataException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class MapQuestGeocoder implements Geocoder {

	// PUBLIC
	/**
	 * 	reverse geocode lon, lat, return address, get refined coordinates
	 */
	@Override
	public final String reverseGeocode(
			final double lon, 
			final double lat, 
			final double[] geoPoint) throws DataException {

		// The empty-string defaults keep every field position in the returned string even when the
		// reply lacks that element.
		String country="", 
				state="", 
				county="", 
				city="", 
				suburb="", 
				road="", 
				houseNo="";
		
		try {
			String queryUrl = "http://open.mapquestapi.com/nominatim/v1/reverse.php?&format=xml";
			queryUrl += "&lat=" + lat + "&lon=" + lon;
			queryUrl += "&zoom=18&addressdetails=1";
			
			URL url = new URL(queryUrl);
			HttpURLConnection connection = 
					(HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(3000);
			connection.setReadTimeout(3000);
			connection.addRequestProperty("User-Agent", "NearbyExplorer");
			int responseCode = connection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream stream = connection.getInputStream();
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput(stream, null);
				int eventType = xpp.getEventType();
				boolean in_addressparts = false;
				while (eventType!=XmlPullParser.END_DOCUMENT) {
				    if (eventType == XmlPullParser.START_TAG) {
				    	if (xpp.getName().equals("result")) {
				    		// geoPoint receives latitude at index 1 and longitude at index 0, the
				    		// {lon, lat} order the interface requires.
				    		geoPoint[1] = Double.valueOf(xpp.getAttributeValue(null, "lat"));
				    		geoPoint[0] = Double.valueOf(xpp.getAttributeValue(null, "lon"));
				    	}
				    	if (xpp.getName().equals("addressparts")) {
				    		in_addressparts = true;
				    	}
				    	if (in_addressparts && xpp.getName().equals("country"))
				    		country = xpp.nextText();
				    	if (in_addressparts && xpp.getName().equals("state"))
				    		state = xpp.nextText();
				    	if (in_addressparts && xpp.getName().equals("county"))
				    		county = xpp.nextText();
				    	if (in_addressparts && xpp.getName().equals("city"))
				    		city = xpp.nextText();
				    	// Town and village text is read and discarded, so neither one fills the
				    	// city field.
				    	if (in_addressparts && xpp.getName().equals("town"))
				    		xpp.nextText();					    	
				    	if (in_addressparts && xpp.getName().equals("village"))
				    		xpp.nextText();					    					    	
				    	if (in_addressparts && xpp.getName().equals("road"))
				    		road = xpp.nextText();
				    	if (in_addressparts && xpp.getName().equals("house_number"))
				    		houseNo = xpp.nextText();
				    	// The postcode fills the last field, as it does in GoogleGeocoder.
				    	if (in_addressparts && xpp.getName().equals("postcode"))
				    		suburb = xpp.nextText();
				    }
				    if (eventType == XmlPullParser.END_TAG) {
				    	if (xpp.getName().equals("address_component")) {
				    		in_addressparts = false;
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
		}
		
		// As in GoogleGeocoder, the third field is always empty.
		return country + "^" + state + "^" + "" + "^" + county + "^" + city + "^" + road + "^" + houseNo + "^" + suburb;
	}

}
