/*
 * Wraps a native geocoder whose searches report matches back into a per-call result list. Each
 * find method creates a fresh list, runs one native search, post-processes the entries, and then
 * hands the list to the caller while clearing the field. The field therefore holds a list only
 * during a call, and overlapping calls would share it. initialize and release wrap the native init
 * and dealloc, and native errors are forwarded to the ErrorListener given at construction.
 */
package org.cyvaro.avigenie.ngapi;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.cyvaro.avigenie.FileUtils;
import org.cyvaro.avigenie.geo2.PlaceParser;
import org.cyvaro.avigenie.listeners.ErrorListener;
import org.cyvaro.avigenie.places.GeoPoint;
import org.cyvaro.avigenie.places.Place;

public class Geocode {

    private ErrorListener listener = null;

    /**
     * Raw list of Place objects (GeoPoint entries), non-null only between resetResults and the end
     * of a find method.
     */
    private ArrayList results = null;

    public Geocode(ErrorListener parentListener) {
        
        listener = parentListener;
    }

    private void resetResults() {
        
        results = new ArrayList();
    }

    /**
     * Without a house number, the whole list is returned after adjacent duplicates are removed.
     * With one, only places whose upper-cased name starts with the upper-cased number are kept, so
     * "12" keeps "12 Elm St" and also "123 Elm St". That branch does no duplicate removal.
     */
    public final List findAddresses(Location center, PlaceParser pp) {

        resetResults();

        geocodeFindAddress(pp.street, pp.houseNumber, center.getLatitude(),
                center.getLongitude());

        List returnValue = null;

        if (results != null) {
            
            if (pp.houseNumber == null || pp.houseNumber.length() == 0) {
                
                returnValue = results;
                removeDuplicates(returnValue);
            }
            else {

                final List tempResults = results;

                returnValue = new ArrayList();
                
                final String s = pp.houseNumber.toUpperCase(Locale.getDefault());
                
                Place p;
                
                for (int i = 0; i < tempResults.size(); ++i) {
                    
                    p = (Place)tempResults.get(i);
                    
                    if (p.getName().toUpperCase(Locale.getDefault()).startsWith(s)) {
                        
                        returnValue.add(p);
                    }
                }
            }
        }

        // Clears the field; the caller keeps the same list object.
        results = null;
        
        return returnValue;
    }

    public final void initialize(String sysPackage) {
    
    	init(sysPackage);
    }
    
    public final void release() {
    
    	dealloc();
    }
    
    private void handleError(String kind, String description) {

        listener.onError(kind, description);
    }

    /**
     * The only code that adds to results. Nothing in this Java class calls it, so entries arrive
     * while a native search is running.
     */
    private void addGeocodeResult(String name, double lat, double lon) {
        
        results.add(new GeoPoint(name, lat, lon));
    }

    // Removes neighbouring entries that share position and name.
    private static void removeDuplicates(List list) {

        // Walking backwards keeps the indices still to be visited valid after a removal. For [A,
        // A, B], i=1 compares A with B, then i=0 removes the first A, leaving [A, B]. Only
        // neighbours are compared, so repeats that are not adjacent stay.
        for (int i = list.size() - 2; i >= 0; i--) {

            Place current = (Place) list.get(i);
            Place next = (Place) list.get(i + 1);

            if (current.getLatitude() == next.getLatitude() && current.getLongitude() == next.getLongitude()
                    && current.getName().equals(next.getName())) {

                list.remove(i);
            }
        }
    }

    private native void init(String sysPackageName);
    private native void dealloc();

    private native void geocodeFindAddress(String street, String normalize, double lat, double lon);
    private native void geocodeFindCities(String city, String country);
    private native void geocodeGetIntersections(String normalize, double lat, double lon);
    
    public final List findIntersections(Location center, String street) {

        resetResults();
        
        geocodeGetIntersections(street, center.getLatitude(), center.getLongitude());
        
        // Names are rewritten with the intersection rules before deduplication, so names that only
        // become equal after rewriting can still collapse when adjacent.
        for (Place pl : (ArrayList<Place>) results) {
            
            ((GeoPoint) pl).name = FileUtils.applyRules(FileUtils.intersectionRules(), pl.getName());
        }
        
        removeDuplicates(results);
        
        final ArrayList returnValue = results;
        
        results = null;
        
        return returnValue;
    }

    public final List findCities(String city, String state) {
        
        resetResults();
        // The state argument goes to the native country parameter, and the list is returned with
        // no filtering or deduplication.
        geocodeFindCities(city, state);
        
        final ArrayList returnValue = results;
        results = null;
        return returnValue;
    }
}
