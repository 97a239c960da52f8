/*
 * Computes a route with a native router and converts its nested Hashtable/Vector result of string
 * values into two lists. One is a list of Waypoint directions, headed by a total distance and time
 * entry; the other is a list of RoutePoints. It then estimates which side of the road the
 * destination lies on, by probing at right angles to the final heading with reverse geocoding and
 * comparing house-number parity. A final Arrive direction is tagged with that side.
 * setCurrentLocation must run before calculateRoute for its label to take part.
 */
package org.cyvaro.avigenie.ngapi;

import android.location.Location;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;

import org.cyvaro.avigenie.FileUtils;
import org.cyvaro.avigenie.SuperLoc;
import org.cyvaro.avigenie.geo2.GeoUtils;
import org.cyvaro.avigenie.geo2.PlaceParser;
import org.cyvaro.avigenie.listeners.ErrorListener;
import org.cyvaro.avigenie.places.RoutePoint;
import org.cyvaro.avigenie.places.Waypoint;

public class Route {
	
	private Hashtable  routeInfo;
	private ArrayList  directions;
	private ArrayList  routePoints;
	
	private ErrorListener listener = null;
	
	private String profile = null;

	/**
	 * If its label parses as an address with a house number, that number and street are preferred
	 * over the reverse-geocoded destination number.
	 */
	private SuperLoc currentLocation = null;
	
	private  RoadSide side = RoadSide.side_unknown;
	
	private final native Hashtable nativeRoute(double startLat, double startLon, double endLat, double endLon, float startHeading,
				   int desired, 
                   boolean favorHighway, boolean favorTrail,
                   boolean avoidHighway, boolean avoidTrail,
                   boolean avoidCongestion, 
                   boolean useConvertedRoute);
	
	public native void nativeInit(String profile);
	public native void dealloc();
	
	public Route(ErrorListener listener) {
		this.listener = listener;
	}
	
	public final void setProfile(String profile){
		nativeInit(profile);
		this.profile = profile;
	}
		
	//starting point = lat1, lon1 ; end point = lat2,lon2;
	public final void calculateRoute(double lat1, double lon1, 
			                         double lat2, double lon2, 
			                         float startHeading,
			                         int desired,
			                         boolean favorHighway, boolean favorTrail,
			                         boolean avoidHighway, boolean avoidTrail,
			                         boolean avoidCongestion,
			                         boolean useConverted){
		
		// The previous route and side are dropped before the native call.
		this.directions = null;
		this.routePoints = null;
		this.routeInfo = null;
		this.side = RoadSide.side_unknown;
		
		System.gc();
		
		Hashtable routeResults =  nativeRoute( lat1,  lon1, 
											   lat2,  lon2, 
											  startHeading,
											  desired,
											  favorHighway, favorTrail,
											  avoidHighway, avoidTrail,
											  avoidCongestion, useConverted);
		
		// Created even when the native call returns null, so after a failed calculation both
		// getters return empty lists and side stays unknown.
		this.routePoints = new ArrayList();
		this.directions = new ArrayList();
		
		if(routeResults != null){
			 // Only the first routeinfo entry is used. Its totaldist and totaltime strings become
			 // a first, summary direction with type TOTALDISTTIME and zero coordinates.
			 routeInfo = ((Vector<Hashtable>)routeResults.get("routeinfo")).get(0);  //only one routeInfo
			
			 // Read route Info data
			 directions.add(new Waypoint(new Double(0),new Double(0), "", "", "TOTALDISTTIME", new Float((String)routeInfo.get("totaldist")), new Double((String)routeInfo.get("totaltime"))));
			 
			 // Read driving directions from Hashtable
			 Vector<Hashtable> vec = ((Vector<Hashtable>)routeResults.get("drivingdirs"));
			 // Every value arrives as a string and is parsed here; a missing key or non-numeric
			 // text makes the parse throw.
			 for(Hashtable vh: vec){
				
				Double lat = Double.valueOf((String)vh.get("lat"));
				Double lon = Double.valueOf((String) vh.get("lon"));

				String streetsFrom = (String) vh.get("streetsFrom");
				String streetsTo = (String) vh.get("streetsTo");
				
				String type = (String) vh.get("verb");
				
				Float distance = Float.valueOf((String)vh.get("distance"));
				Double time = Double.valueOf((String)vh.get("time"));
				
				Waypoint wp = new Waypoint(lat, lon, streetsFrom, streetsTo, type, distance, time);
				directions.add(wp);
			 }
			 
			 //read route points
			 vec = (Vector<Hashtable>)routeResults.get("routepoints");
			 
			 for(Hashtable vh: vec){

				 Double lat = Double.valueOf((String)vh.get("lat"));
				 Double lon = Double.valueOf((String)vh.get("lon"));
				 
				 routePoints.add(new RoutePoint(lat, lon));
			 }
			 
			 // Let's determine the vehicle's side for the arrival
			 if(directions != null && routePoints != null && directions.size() > 1 && routePoints.size() > 1) {
				 
				 // The guard requires at least two route points because findLastDistinctPoint
				 // reads the second-to-last one, and at least one real direction after the
				 // summary.
				 int routesize = routePoints.size();
				 int highestAddress = 0;
				 int adr = 0;
				 String streetName = null;
				 
				 RoutePoint lastPoint = (RoutePoint)routePoints.get(routesize - 1);
				 
				 Location secondLocation = findLastDistinctPoint().toLocation();
				 
				 // Bearing of the final approach, toward the end point.
				 float hdg = secondLocation.bearingTo(lastPoint.toLocation());
				 
				 if(currentLocation != null && currentLocation.getLabel() != null) {
					 
					 PlaceParser pp = new PlaceParser();
					 
					 pp.parseText(currentLocation.getLabel());
					 
					 if(pp.isMatched()) {

						 if(pp.houseNumber.length() > 0) {

							 highestAddress = Integer.valueOf(pp.houseNumber);

							 streetName = (pp.street);
						 }
					 }
				 }
			
				 Location finalLocation = new Location("");
				 finalLocation.setLatitude(lat2);
				 finalLocation.setLongitude(lon2);
				 
				 
				 
				 // Index 5 of the reverse geocode result is used as the street and index 6 as the
				 // house number; adr takes the first digit run of that number.
				 String[] presult = GeoUtils.reverseGeocode(finalLocation, null);
				 
				 String sName = null;
				 String destStreet = null;
				 
				 if(presult != null) {
					 
					 Matcher matcher = FileUtils.numberPattern().matcher(presult[6]);
					 
					 if(matcher.find()) {
					 
						 adr = Integer.valueOf(matcher.group());
					 }
					 
					 // sName is normalized to compare with the label's street, while the raw
					 // destStreet is what probeSide matches against.
					 sName = FileUtils.applyRules(FileUtils.streetRules(), FileUtils.cleanText(presult[5]));
					 destStreet = presult[5];
				 }

				 Location nl = new Location(lastPoint.toLocation());
				 
				 boolean sameParity;
				 
				 //get left side
				 
				 nl = new Location(lastPoint.toLocation());
				 
				 // Each probe gets a fresh copy of the end point because probeSide moves the
				 // location it is given.
				 int leftNumber = probeSide(nl, hdg, destStreet, adr, false);
				 
				 //...and right
				 
				 nl = new Location(lastPoint.toLocation());
				 
				 int rightNumber = probeSide(nl, hdg, destStreet, adr, true);
				 
				 
				 // Equal results, such as both 0 when neither probe found the street, leave the
				 // side unknown.
				 if(leftNumber != rightNumber) {
					 
					 boolean adrCheckOkay = highestAddress != 0 && 
						 
							 streetName != null && streetName.equals(sName);
					 
					 int addr = adrCheckOkay ? highestAddress : adr;
					 
					 if(leftNumber != 0) {
						 
						 sameParity = (leftNumber & 1) == (addr & 1);
						 
						 if(sameParity) {
							 
							 side = RoadSide.side_left;
						 }
					 }
					 
					 // Checked after the left side, so right wins when both parities match. For
					 // example, with addr 15, left 13 and right 17 give side_right, and left 13
					 // with right 18 gives side_left.
					 if(rightNumber != 0) {
						 
						 sameParity = (rightNumber & 1) == (addr & 1);
						 
						 if(sameParity) {
							 
							 side = RoadSide.side_right;
						 }
					 }
				 }
			 }
			 
			 // Let's redefine the arrival maneuver
			 if(directions != null && directions.size() > 0) {

				 // Only a last direction whose type is exactly Arrive is renamed, and an unknown
				 // side leaves it unchanged. Without driving directions, the last direction is the
				 // summary entry, which never matches.
				 final Waypoint wp = (Waypoint)directions.get(directions.size() - 1);

				 final String s = wp.getInstructionType();

				 if(s.equals("Arrive")) {

					 switch(side) {
					 case side_left:
						 wp.setType(s + "_left");
						 break;
					 case side_right:
						 wp.setType(s + "_right");
						 break;
					 }
				 }
			 }
		}
	}
	
	 private void handleError(String kind, String description) {

			listener.onError(kind, description);
	    }
	 
	 /**
	  * Null only before the first calculateRoute.
	  */
	 public final List getDirections(){
		 if (this.directions != null)
		 {
			 return directions;	 
		 }
		else
		{
			return null;
		}
		 
	 }
	 
	 // --- return waypoints in the route 
	 public final List getRoutePoints() {
		 
		 return routePoints;
	 }
	 
	 public final void setCurrentLocation(SuperLoc l) {
		 
		 currentLocation = l;
	 }
	 
	 public final RoadSide getSide() {
		 
		 return side;
	 }
	 
	 /**
	  * Walks back from the second-to-last point while points share the end point's
	  * reverse-geocoded street, and returns the first one at least 4.572 m from the end. It falls
	  * back to the second-to-last point if the end has no street, a point with an unknown or
	  * different street is reached, or no same-street point is far enough.
	  */
	 private RoutePoint findLastDistinctPoint() {
		 
		 int routesize = routePoints.size();
		 
		 RoutePoint ret = (RoutePoint)routePoints.get(routesize - 1);
		 
		 RoutePoint secondLastPoint = (RoutePoint)routePoints.get(routesize - 2);
		 
		 String[] presult = GeoUtils.reverseGeocode(ret.toLocation(), null);
		 
		 String sName = null;
		 
		 if(presult != null) {
			 
			 sName = presult[5];
		 }
		 
		 if(sName != null) {

			 for(int g = routesize - 2; g >= 0; --g) {

				 final RoutePoint rp = (RoutePoint)routePoints.get(g);

				 presult = GeoUtils.reverseGeocode(rp.toLocation(), null);

				 String sName2 = null;

				 if(presult != null) {

					 sName2 = presult[5];
				 }

				 if(sName2 != null && sName.equals(sName2)) {

					 float meters = rp.toLocation().distanceTo(ret.toLocation());

					 if(meters >= 4.572f) {

						 return rp;
					 }
				 }
				 else {

					 return secondLastPoint;
				 }
			 }

			 return secondLastPoint;
		 }

		 return secondLastPoint;
	 }
	 
	 /**
	  * Steps up to four times 3.6576002 m from loc at right angles to hdg (right adds 90 degrees,
	  * left subtracts 90) and reverse geocodes each spot. On the expected street, a house number
	  * equal to adr keeps it stepping, while any other number, or 0 when none is found, ends the
	  * probe. The first time the street differs, it jumps 36.576 m along hdg and goes on; a second
	  * mismatch stops it.
	  */
	 private static int probeSide(Location loc, float hdg, String street, int adr, boolean isRight) {
		 
		 float rdir = isRight ? hdg + 90f : hdg - 90f;

		 rdir = GeoUtils.normalizeBearing(rdir);

		 boolean boundaryCheck = true;
		 int number = 0;

		 for(int u = 0; u < 4; ++u) {

			 GeoUtils.moveLocation(loc, rdir, 3.6576002F);
			 
			 String[] sr = GeoUtils.reverseGeocode(loc, null);

			 if(sr != null) {

				 String streetName = sr[5];
				 String houseNumber = sr[6];

				 if(!streetName.equals(street)) {

					 if(!boundaryCheck) {
						 break;
					 }
					 else {
						 GeoUtils.moveLocation(loc, hdg, 36.576F);
					 }

					 // If the first mismatch falls on the last step, u is stepped back so the loop
					 // runs once more after the forward jump.
					 if(u == 3) {
						 u--;
					 }

					 boundaryCheck = false;
				 }
				 else {

					 Matcher matcher = FileUtils.numberPattern().matcher(houseNumber);
					 number = matcher.find() ?  Integer.valueOf(matcher.group()) : 0;

					 if(number == adr) {
						 continue;
					 }
					 else {
						 break;
					 }
				 }
			 }
		 }
		 
		 // The last number read, or 0 if the street never matched.
		 return number;
	 }
}
