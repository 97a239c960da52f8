/*
 * Talks to the Google Places web service through four operations. A nearby search yields a sorted
 * list of Poi entries with distance and bearing from the search point; a details lookup fetches
 * one place by reference; add and delete requests post XML bodies. Replies are read with
 * XmlPullParser, and an inner loop consumes each result element up to its end tag, gathering the
 * per-result values before an entry is built. The search reports failure with DataException, the
 * details lookup returns null after a failed request, and add and delete report failure as false.
 */
package org.cyvaro.avigenie.geo;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.errors.DataException;
import org.cyvaro.avigenie.places.Poi;
import org.cyvaro.avigenie.places.PlaceComparators;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class PlacesApi {

	private static final String LOG_TAG = "NE_Places";
	
	/**
	 * Runs the same search with no keyword filter.
	 */
	public final PlaceSearchResult searchNearby(
			final Context context,
			final Location location,
			final int radiusMeters,
			final int connectionTimeoutMs) throws DataException {
		return searchNearby(context, null, location, radiusMeters, connectionTimeoutMs);
	}
	
	public final PlaceSearchResult searchNearby(
			final Context context,
			final String keyword,
			final Location location,
			final int radiusMeters,
			final int connectionTimeoutMs) throws DataException {

		// The location is sent as latitude,longitude, and the radius in meters.
		String baseUrl = 	"https://maps.googleapis.com/maps/api/place/search/xml?sensor=true" +
							"&location=" + location.getLatitude() + "," + location.getLongitude() +
							"&radius=" + radiusMeters +
							"&key=YOUR_API_KEY";
		// A null or empty keyword leaves the parameter out. Otherwise the keyword is form-encoded,
		// so gas station is sent as gas+station.
		if (keyword!=null && keyword.length()>0)
			baseUrl += "&keyword=" + URLEncoder.encode(keyword);

		PlaceSearchResult results = new PlaceSearchResult();
		try {
			URL placesApiURL= new URL(baseUrl);
			HttpsURLConnection connection = (HttpsURLConnection) placesApiURL.openConnection();
			connection.setConnectTimeout(connectionTimeoutMs);
			connection.setReadTimeout(connectionTimeoutMs);
			int responseCode = connection.getResponseCode();
			if (responseCode == 200) {
				ArrayList<String> attributions = new ArrayList<String>();
				ArrayList<Poi> placeResults = new ArrayList<Poi>();
				
				InputStream stream = connection.getInputStream();
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput(stream, null);

				// Per-result accumulators; they are reset at each result start tag so values from
				// one result never leak into the next.
				String 	name = "",
						vicinity = "",
						type = "",
						reference = "";
				double  sLat = 0.0,
						sLng = 0.0;
				int 	eventType = xpp.getEventType(),
						partType;
				boolean removeResult;
				
				while (eventType!=XmlPullParser.END_DOCUMENT) {
					switch(eventType){
					    case XmlPullParser.START_TAG:
					    	if (xpp.getName().equals("result")) {
					    		name = "";
					    		vicinity = "";
					    		type = "";
					    		sLat = 0.0;
					    		sLng = 0.0;
					    		reference = "";
					    		removeResult = false;
					    		// The inner loop advances the same parser through the result's
					    		// children and stops on the result's end tag, so the outer loop's
					    		// next step moves past the whole result.
					    		partType = xpp.next();
					    		
					    		while(!(partType==XmlPullParser.END_TAG && xpp.getName().equals("result"))) {
					    			if (partType==XmlPullParser.START_TAG && xpp.getName().equals("name"))
					    				name = xpp.nextText();
					    			else if (partType==XmlPullParser.START_TAG && xpp.getName().equals("vicinity"))
					    				vicinity = xpp.nextText();
					    			else if (partType==XmlPullParser.START_TAG && xpp.getName().equals("type")) {
					    				// Types are joined with a bar, so restaurant followed by
					    				// food gives restaurant|food.
					    				String t= xpp.nextText();
					    				if (type=="")
					    					type=t;
					    				else
					    					type+="|"+t;

					    				// political areas and routes are not listed as places
					    				if (t.equals("political")) {
				    						// The result is only flagged here, so the loop still
				    						// consumes the rest of its elements before the result
				    						// is dropped.
				    						removeResult = true;
					    				}
				    					else if (t.equals("route")) {
				    						removeResult = true;				    						
				    					}
					    			}
					    			else if (partType==XmlPullParser.START_TAG && xpp.getName().equals("lat"))
					    				sLat = Double.parseDouble(xpp.nextText());
					    			else if (partType==XmlPullParser.START_TAG && xpp.getName().equals("lng"))
					    				sLng = Double.parseDouble(xpp.nextText());
					    			else if (partType==XmlPullParser.START_TAG && xpp.getName().equals("reference"))
					    				reference = xpp.nextText();
					    			partType = xpp.next();
					    		}
					    		
					    		if (!removeResult) {
					    			// This is a substring test on the joined types, so
					    			// transit_station anywhere in the list adds the localized
					    			// transit_stop suffix to the name.
					    			if (type.contains("transit_station"))
					    				name += " " + context.getString(R.string.transit_stop);
					    			Location newLocation = new Location("GooglePlaces");
					    			newLocation.setLatitude(sLat);
					    			newLocation.setLongitude(sLng);
					    			// Distance is in meters and bearing in degrees, both measured
					    			// from the search location to the place.
					    			float distance = location.distanceTo(newLocation);
					    			float bearing = location.bearingTo(newLocation);
					    			placeResults.add(new Poi(name, vicinity, sLat, sLng, type, distance, bearing, reference));
					    		}
					    	} 
					    	else if (xpp.getName().equals("html_attribution")) {
					    		// nextText leaves the parser on the end tag, so the loop's own
					    		// step reads on from there.
					    		attributions.add(xpp.nextText());
					    	}
					    	break;
					    default:
					    	break;
					}
				    eventType = xpp.next();
				}
				
				// The order comes from PlaceComparators.comparator. Results and attributions are
				// set only after a 200 reply; any other code throws instead.
				Collections.sort(placeResults, PlaceComparators.comparator);
				results.results = placeResults;
				results.attributions = attributions;
			}
			else {
				// A non-200 reply becomes an error carrying the code and the message, such as 403:
				// Forbidden.
				throw new DataException(responseCode + ": " + connection.getResponseMessage());
			}
		} catch (Exception e) {
			// Any exception raised during the request or the parse is rethrown as a DataException
			// holding its message.
			throw new DataException(e.getMessage());
		}
	
		return results;
	
	}
	
	/**
	 * Places details
	 * 
	 * @param reference A reference to a cached place.
	 * @return Details for the place with the given reference, or null in case of error
	 */
	public final PlaceDetails getDetails(final String reference) {
		PlaceDetails results = null;
		
		try {
			String baseUrl = "https://maps.googleapis.com/maps/api/place/details/xml?sensor=true"
					+ "&reference=" + reference + "&key=YOUR_API_KEY";
			
			// A null or empty reference skips the request, and null is returned.
			if (reference != null && !reference.matches("")) {
				URL placesApiURL = new URL(baseUrl);
				HttpsURLConnection connection = (HttpsURLConnection) placesApiURL.openConnection();
				connection.setConnectTimeout(3000);
				connection.setReadTimeout(3000);
				int responseCode = connection.getResponseCode();
				
				if (responseCode == HttpsURLConnection.HTTP_OK) {
					InputStream stream = connection.getInputStream();
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					factory.setNamespaceAware(true);
					// The object is created only after a 200 reply, so any other response code
					// returns null.
					results = new PlaceDetails();
					XmlPullParser xpp = factory.newPullParser();
					xpp.setInput(stream, null);
					
					int eventType = xpp.getEventType();
					
					while (eventType!=XmlPullParser.END_DOCUMENT) {
						switch(eventType){
						    case XmlPullParser.START_TAG:
						    	if (xpp.getName().equals("result")) {
						    		
						    		int partType = xpp.next();											    		
						    		// Types are collected in the order they appear and turned into
						    		// an array once the result ends.
						    		Vector<String> types = new Vector<String>();
						    		
						    		while(!(partType==XmlPullParser.END_TAG && xpp.getName().equals("result"))) {
						    			if (partType==XmlPullParser.START_TAG && xpp.getName().equals("name"))
							    			results.name = xpp.nextText();
						    			else if (partType==XmlPullParser.START_TAG && xpp.getName().equals("vicinity"))
						    				results.vicinity = xpp.nextText();
						    			else if (partType==XmlPullParser.START_TAG && xpp.getName().equals("type")) {
						    				types.add(xpp.nextText());
						    			}
						    			else if (partType==XmlPullParser.START_TAG && xpp.getName().equals("formatted_phone_number"))
						    				results.phoneNumber = xpp.nextText();
						    			else if (partType==XmlPullParser.START_TAG && xpp.getName().equals("formatted_address"))
						    				results.address = xpp.nextText();
						    			else if (partType==XmlPullParser.START_TAG && xpp.getName().equals("address_component")) {
						    				// skip the address components
						    				while(!(partType==XmlPullParser.END_TAG && xpp.getName().equals("address_component"))) {
						    					partType = xpp.next();
						    				}
						    			}   			
						    			else if (partType==XmlPullParser.START_TAG && xpp.getName().equals("lat"))
						    				results.latitude = Double.parseDouble(xpp.nextText());
						    			else if (partType==XmlPullParser.START_TAG && xpp.getName().equals("lng"))
						    				results.longitude = Double.parseDouble(xpp.nextText());
						    			else if (partType==XmlPullParser.START_TAG && xpp.getName().equals("rating"))
						    				results.rating = Float.parseFloat(xpp.nextText());
						    			else if (partType==XmlPullParser.START_TAG && xpp.getName().equals("website"))
						    				results.website = xpp.nextText();
						    			else if (partType==XmlPullParser.START_TAG && xpp.getName().equals("reference"))
						    				results.reference = xpp.nextText();
						    			else if (partType==XmlPullParser.START_TAG && xpp.getName().equals("id"))
						    				results.placeId = xpp.nextText();
						    			partType = xpp.next();
						    		}
						    		// A result with no type elements gets an empty array rather
						    		// than null.
						    		results.types = types.toArray(new String[0]);    			
						    	} 
						    	break;
						    default:
						    	break;
						}
					    eventType = xpp.next();
					}				
				}
				else {
					Log.e(LOG_TAG, responseCode + ": " + connection.getResponseMessage());
				}
			}
		
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// Each catch resets the result to null, so a half-filled object is not returned after
			// these errors.
			results = null;
		} catch (IOException e) {
			e.printStackTrace();
			results = null;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			results = null;
		}
		
		return results;
	}
	
	/**
	 * Escapes XML special characters; null stays null.
	 */
	private static String escapeXml(final String text) {
		return text == null ? null : TextUtils.htmlEncode(text);
	}
	
	/**
	 * Whether the service accepted an add or delete: status code 200 and an OK status in the
	 * body, since the service also answers a refused request with 200.
	 */
	private static boolean isAccepted(final org.apache.http.HttpResponse resp) throws IOException {
		return resp.getStatusLine().getStatusCode() == 200
				&& EntityUtils.toString(resp.getEntity()).contains("<status>OK</status>");
	}
	
	/**
	 * Posts a PlaceAddRequest built from the location's coordinates and accuracy, with language
	 * en, and reports whether the service accepted it.
	 */
	public static boolean addPlace(
			final String name,
			final Location location,
			final String type
			) {
	
		boolean success = false;
		
		try {
			URI uri = new URI("https://maps.googleapis.com/maps/api/place/add/xml?sensor=true" +
					"&key=YOUR_API_KEY");
			
			double latitude = location.getLatitude();
			double longitude = location.getLongitude();
			// Accuracy in meters is truncated to a whole number, so 12.7 is sent as 12.
			int accuracy = (int) location.getAccuracy();
			
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(uri);
			// The name and type are escaped so that characters such as & or < cannot break the XML
			// body.
			httpPost.setEntity(new StringEntity(
					"<PlaceAddRequest>\n" +
					"<location>\n" +
					"<lat>" + latitude + "</lat>\n" +
					"<lng>" + longitude + "</lng>\n" +
					"</location>\n" +
					"<accuracy>" + accuracy + "</accuracy>\n" +
					"<name>" + escapeXml(name) + "</name>\n" +
					"<type>" + escapeXml(type) +"</type>\n" +
					"<language>en</language>\n" +
					"</PlaceAddRequest>\n"
					));
			
			// Success needs both a 200 status and an OK status in the body, which isAccepted
			// checks.
			org.apache.http.HttpResponse resp = httpClient.execute(httpPost);
			if (isAccepted(resp)) {
				success = true;
			}
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		// Returns false on any caught failure or on an answer other than 200 with status OK.
		return success;
	}
	
	/**
	 * Posts a PlaceDeleteRequest for the given reference and reports whether the service accepted
	 * it.
	 */
	public static boolean deletePlace(
			final String reference
			) {
	
		boolean success = false;
		
		try {
			URI uri = new URI("https://maps.googleapis.com/maps/api/place/delete/xml?sensor=true" +
					"&key=YOUR_API_KEY");
			
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(uri);
			// The reference is escaped before it is placed in the XML body.
			httpPost.setEntity(new StringEntity(
					"<PlaceDeleteRequest>\n" +
					"<reference>" + escapeXml(reference) + "</reference>\n" +
					"</PlaceDeleteRequest>\n"
					));
			
			// As in addPlace, the deletion counts as accepted only when the status is 200 and the
			// body holds an OK status.
			org.apache.http.HttpResponse resp = httpClient.execute(httpPost);
			if (isAccepted(resp)) {
				success = true;
			}
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return success;
	}

}
