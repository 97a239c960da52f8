/*
 * Runs native POI searches and collects the matches into a list that the native side fills through
 * builderCallback during searchMulti. findPois creates the list, searches around source, and sets
 * each result's distance from source. It then returns the list and clears the field.
 */
package org.cyvaro.avigenie.ngapi;

import android.location.Location;

import java.util.ArrayList;

import org.cyvaro.avigenie.errors.ServiceException;
import org.cyvaro.avigenie.geo2.GeoUtils;
import org.cyvaro.avigenie.places.Poi;

/**
 * This is a wrapper class for the native Poi Finder.
 *  
 */
public class PoiFinder {

    

    private ArrayList results = null;
    
    public    native void init(String poiDB);
    public    native void dealloc();
    private native void searchMulti(double sourceLon, 
                                    double sourceLat, 
                                    int[] categoryIds, 
                                    int maxResults, 
                                    String keywords, 
                                    int radius);

    public final ArrayList findPois(Location source,
                                    int categoryIds[],
                                    int maxResults,
                                    String keywords,
                                    int radius) {

        results = new ArrayList();
        // Longitude comes before latitude here and in builderCallback, while Poi takes latitude
        // first.
        searchMulti(source.getLongitude(), source.getLatitude(), categoryIds, maxResults, keywords,
                radius);
        
        GeoUtils.updateDistances(source, results);
        
        final ArrayList returnValue = results;
        results = null;
        
        return returnValue;
    }

    private void builderCallback(String name, double lon, double lat, int type) {

        results.add(new Poi(name, lat, lon, type));
    }

    private void handleError(String kind, String description) throws ServiceException {
    
        // The kind argument is dropped; only the description reaches the exception.
        throw new ServiceException(description);
    }
}
