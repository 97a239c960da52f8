package org.cyvaro.avigenie.places;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;

import org.cyvaro.avigenie.activity.LandmarksDbAdapter;
import org.cyvaro.avigenie.geo2.GeoUtils;

/**
 * Finds stored landmarks within a distance of a location and merges them with a caller-supplied
 * list.
 */
public final class NearbyFinder {
//--------------------------------------------------------------------
// Member variables
//--------------------------------------------------------------------
    /** Database where poi features stored. */
    private LandmarksDbAdapter database = null;
    /** Query cursor to be reused for each search. */
    private Cursor cursor = null;
//--------------------------------------------------------------------
// Construction, initialization, and termination
//--------------------------------------------------------------------
    /**
     * Create a nearby search object.
     */
    public NearbyFinder() {
    }

    /**
     * Must be called before findNearby; the cursor is kept open and reused across searches.
     */
    public final void open(Context context) {
		database = new LandmarksDbAdapter(context);
		database.open();
		cursor = database.queryLandmarks();
    }

    /**
     * Safe to call more than once; fields are nulled so a second close does nothing.
     */
    public final void close() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        if (database != null) {
            database.close();
            database = null;
        }
    }
//--------------------------------------------------------------------
// POI search methods
//--------------------------------------------------------------------
    /**
     * Search for POI's at a location.
     * @param loc Current location.
     * @param nonLocalPoiList Non-local POI's sorted by distance, merged into the result.
     * @param maxDistance Maximum distance for local POI's.
     */
    public final ArrayList findNearby(Location loc, ArrayList nonLocalPoiList, float maxDistance) {
    	ArrayList<Place> nearbyList = new ArrayList<Place>();
    	ArrayList<Place> nearbyLocalList = new ArrayList<Place>();

        // requery to make sure database is latest version
        cursor.requery();

        // initialize poi list
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                // create poi with needed fields
                double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
                double lon = cursor.getDouble(cursor.getColumnIndex("lon"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                // Local landmarks get category -1 and are never stored with an id.
                Poi poi = new Poi(name, lat, lon, -1);

                // add distance of poi from location
            	poi.setDistance(loc.distanceTo(poi.toLocation()));

                // add poi to local list if distance <= maxDistance given
                if (poi.getDistance() <= maxDistance)
                	nearbyLocalList.add(poi);

            } while (cursor.moveToNext());
        }
        // The merge below relies on both lists being sorted by ascending distance.
        Collections.sort(nearbyLocalList, PlaceComparators.comparator);
        
        // the following code does a merge-sort of two sorted arrays:
        // the given non-local list and the local nearest, up to 25 entries
        int nonLocalIndex = 0, localIndex = 0;
        // At most 25 entries are returned even if more lie within maxDistance.
        for (int maxpos = 0; maxpos < 25; maxpos++) {
        	Poi nonLocalPoi = (nonLocalIndex < nonLocalPoiList.size())?
        			(Poi)nonLocalPoiList.get(nonLocalIndex) : null;
        	Poi localPoi = (localIndex < nearbyLocalList.size())?
        			(Poi)nearbyLocalList.get(localIndex) : null;
        	if ((nonLocalPoi != null) && (localPoi != null)) {
        		// When both heads are the same item, the local copy is kept and both lists
        		// advance, so it appears once.
        		if (GeoUtils.isSameItem(nonLocalPoi, localPoi)) {
        			nearbyList.add(localPoi);
        			nonLocalIndex++;
        			localIndex++;
        		} else if (nonLocalPoi.getDistance() < localPoi.getDistance()) {
        			nearbyList.add(nonLocalPoi);
        			nonLocalIndex++;
        		} else {
        			nearbyList.add(localPoi);
        			localIndex++;
        		}
        	} else if (nonLocalPoi != null) {
        		nearbyList.add(nonLocalPoi);
        		nonLocalIndex++;
        	} else if (localPoi != null) {
        		nearbyList.add(localPoi);
        		localIndex++;
        	} else {
        		// exhausted both lists fully
        		break;
        	}
        }
    	return nearbyList;
    }

//--------------------------------------------------------------------
}
