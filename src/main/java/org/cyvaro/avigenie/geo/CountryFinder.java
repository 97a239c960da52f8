/*
 * Looks up a country name with the Nominatim search service and turns each returned place into a
 * GeoPoint holding its display name, latitude and longitude. findCountry sends one HTTP GET,
 * parses the XML reply with a DOM parser, and reads the display_name, lat and lon attributes of
 * every place element. A network failure yields null. A failure while parsing only ends the loop
 * early, so the caller gets the points read before it, possibly an empty list.
 */
package org.cyvaro.avigenie.geo;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;
import org.cyvaro.avigenie.places.GeoPoint;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Find Country class
 * uses Nominatim to return results geocoded from country name search
 */
public final class CountryFinder {

	/**
	 * Find country
	 * 
	 * @param country country name
	 * @return a list of georeferenced entries of matches, or null if the request failed
	 */
	public static ArrayList<GeoPoint> findCountry(final String country) {
		ArrayList<GeoPoint> 
						result_list = new ArrayList<GeoPoint>();
		// Uri.encode escapes the name for the query string, so United Kingdom is sent as
		// United%20Kingdom.
		final String urlString = 
				"http://nominatim.openstreetmap.org/search?format=xml&polygon=0&addressdetails=0&country=" + 
				Uri.encode(country);
		Log.d("geocodeFindCountry", urlString);
		DefaultHttpClient client = new DefaultHttpClient();
		HttpProtocolParams.setUserAgent(client.getParams(), "NearbyExplorer");
		HttpGet getRequest = new HttpGet(urlString);
		HttpResponse getResponse = null;
		InputStream content = null;
		try
		{
			getResponse = client.execute(getRequest);
			content = getResponse.getEntity().getContent();		
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			// On a network failure the client is closed and the method returns null.
			client.getConnectionManager().shutdown();
			return null;
		}
		Log.d("geocodeFindCountry", "got response");
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        dbf.setNamespaceAware(true);
	        DocumentBuilder parser = dbf.newDocumentBuilder(); 	
			Document dom = parser.parse(content);
			NodeList nl = dom.getElementsByTagName("place");
			// A place element lacking any of the three attributes throws inside the loop, and the
			// catch below keeps the points already added.
			for (int i=0;i<nl.getLength();i++)
			{
				NamedNodeMap attrs = nl.item(i).getAttributes();
				String display_name = attrs.getNamedItem("display_name").
						getNodeValue();
				double lat = Double.parseDouble(attrs.getNamedItem("lat").
						getNodeValue());
				double lon = Double.parseDouble(attrs.getNamedItem("lon").
						getNodeValue());
				GeoPoint point = new GeoPoint(display_name, lat, lon);
				result_list.add(point);
			}
		}
		catch (Exception e)
		{
			Log.d("geocodeFindCountry", "" + e);
			e.printStackTrace(); 
		}
		// Reached after both a successful and a failed parse, so the client is shut down before
		// any list is returned.
		client.getConnectionManager().shutdown();
		return result_list;
	}
}
