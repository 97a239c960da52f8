package org.cyvaro.avigenie.navigation;

import android.location.Location;

import org.cyvaro.avigenie.places.Poi;

/**
 * Packaging class that contains a location fix and its attributes.
 */
public final class LocationFix {

/* The current location fix. */	
public Location currentLocation = null;
/* The previous location fix. */
public Location previousLocation = null;
/* The last recorded location fix. */
public Location lastLocation = null;
/* The component parts of the address of the current location. */
public String[] addressParts = null;
/* The road name parts of the current location; index 5 holds
 * the street name. */
public String[] roadNames = null;
/* Indicates if the address of the current location was resolved. */
public boolean hasAddress = false;
/* Indicates if the current location is snapped to the route. */
public boolean isSnapped = false;
/* Indicates if the current reading is a live GPS fix. */
public boolean validFix = false;
/* Indicates if the current reading shows driving speed. */
public boolean isDriving = false;
/* True, if the address came from the online geocoder. */
public boolean intersectionLock = false;
/* Route information associated with the current location. */
public Poi routeInfo = null;
/* Point name for the current location, if there is one. */
public String label = "";
/* Point note for the current location, if there is one. */
public String note = "";

public LocationFix() {
}

/**
 * Copy constructor: Location objects, both string arrays and routeInfo are duplicated, so changing
 * the copy leaves the source untouched; label and note strings are shared because strings are
 * immutable.
 */
public LocationFix(LocationFix copyFrom) {
	if (copyFrom.currentLocation != null) {
		this.currentLocation = new Location(copyFrom.currentLocation);
	} else {
		this.currentLocation = null;
	}
	if (copyFrom.previousLocation != null) {
		this.previousLocation = new Location(copyFrom.previousLocation);
	} else {
		this.previousLocation = null;
	}
	if (copyFrom.lastLocation != null) {
		this.lastLocation = new Location(copyFrom.lastLocation);
	} else {
		this.lastLocation = null;
	}
	// The array is copied element by element, so the copy's array is separate but its strings are
	// shared.
	if (copyFrom.addressParts != null) {
		int num = copyFrom.addressParts.length;
		this.addressParts = new String[num];
		System.arraycopy(copyFrom.addressParts, 0, this.addressParts, 0, num);
	} else {
		this.addressParts = null;
	}
	if (copyFrom.roadNames != null) {
		int num = copyFrom.roadNames.length;
		this.roadNames = new String[num];
		System.arraycopy(copyFrom.roadNames, 0, this.roadNames, 0, num);
	} else {
		this.roadNames = null;
	}
	this.hasAddress = copyFrom.hasAddress;
	this.isSnapped = copyFrom.isSnapped;
	this.validFix = copyFrom.validFix;
	this.isDriving = copyFrom.isDriving;
	this.intersectionLock = copyFrom.intersectionLock;
	if (copyFrom.routeInfo != null) {
		this.routeInfo = new Poi(copyFrom.routeInfo);
	} else {
		this.routeInfo = null;
	}
	this.label = copyFrom.label;
	this.note = copyFrom.note;

}

}
