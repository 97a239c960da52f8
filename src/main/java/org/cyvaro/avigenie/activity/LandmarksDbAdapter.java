package org.cyvaro.avigenie.activity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.Time;

import java.util.ArrayList;

import org.cyvaro.avigenie.SuperLoc;
import org.cyvaro.avigenie.places.FavoritePlace;
import org.cyvaro.avigenie.places.GeoPoint;
import org.cyvaro.avigenie.places.Place;
import org.cyvaro.avigenie.places.PlaceType;
import org.cyvaro.avigenie.places.Poi;
import org.cyvaro.avigenie.places.Waypoint;

public final class LandmarksDbAdapter {
	
	private final Context context; 
    /**
     * Both stay null until open runs, so calling any query or write method before open throws a
     * NullPointerException.
     */
    private LandmarksDbHelper dbHelper;
    private SQLiteDatabase database;
  
    public LandmarksDbAdapter(final Context inContext) {
        context = inContext;
    }
      
    /**
     * Returns this so construction and opening can be chained, as in new
     * LandmarksDbAdapter(context).open().
     */
    public LandmarksDbAdapter open() {
        dbHelper = new LandmarksDbHelper(this, context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * The helper is closed before the database handle; after this, open has to be called again
     * before any further use.
     */
    public void close() {
        dbHelper.close();
        database.close();
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails or when the place type
     * matches none of the four cases.
     */
    public long insertLandmark(final Place place) {
    	long res = -1;
    		
    	switch(place.getType()) {
    		
    		case WAYPOINT: {
    			Waypoint w = (Waypoint) place;
    			final ContentValues v = new ContentValues();
    			v.put("type", PlaceType.WAYPOINT.name());
                v.put("lat", w.getLatitude());
                v.put("lon", w.getLongitude());
                v.put("name", w.getName());	 
                res = database.insert("landmarks", null, v);  
                
                break;
    		}
    		case FAVORITE: {  			
    			FavoritePlace fp = (FavoritePlace) place;
    			final ContentValues v = new ContentValues();
    			v.put("type", PlaceType.FAVORITE.name());
                v.put("lat", fp.getLatitude());
                v.put("lon", fp.getLongitude());
                // Favorites reuse shared columns: the elevation goes into accuracy and the note
                // into address, and getLandmark reads both back from those columns.
                v.put("accuracy", fp.getElevation());
                v.put("name", fp.getName());	
                v.put("address", fp.getNote());
                res = database.insert("landmarks", null, v);
                
                break;
    		}
    		case POI: {
    			// POIs go through insertPoi so that both entry points write identical rows.
    			res = insertPoi((Poi) place);
    			
    			break;
    		}
    		case GEOPOINT: {
    			GeoPoint p = (GeoPoint) place;
    			final ContentValues v = new ContentValues();
    			v.put("type", PlaceType.GEOPOINT.name());
                v.put("lat", p.getLatitude());
                v.put("lon", p.getLongitude());
                v.put("name", p.getName());	 
                res = database.insert("landmarks", null, v);  
                
                break;
    		}
    	}              
        return res;
    }
    
    /**
     * A POI fills the most columns: category into poitype, subtitle into address and url into
     * reference, all of which getLandmark reads back.
     */
    public long insertPoi(final Poi poi) {
    	final ContentValues v = new ContentValues();
		v.put("type", PlaceType.POI.name());
        v.put("lat", poi.getLatitude());
        v.put("lon", poi.getLongitude());
        v.put("name", poi.getName());	    	
        v.put("poitype", poi.getCategory());
        v.put("address", poi.getSubtitle());	
        v.put("reference", poi.getUrl());           
        return database.insert("landmarks", null, v);
    }
  
    /**
     * The row id is appended directly into the where clause; the result is true only when at least
     * one row was deleted.
     */
    public boolean deleteLandmark(final long rowId) {
        return database.delete("landmarks", "_id=" + rowId, null) > 0;
    }
  
    /**
     * Returns every column of every landmark row; closing the cursor is left to the caller.
     */
    public Cursor queryLandmarks() {
        return database.query("landmarks",
                null, null, null, null, null, null, null);
    }
  
    /**
     * Looks up one row by _id with a distinct query, moves to the first row and rebuilds the
     * object whose class matches the stored type string. PlaceType.valueOf throws
     * IllegalArgumentException if that string is not a PlaceType name. Returns null only if the
     * cursor is null.
     */
    public Place getLandmark(final long rowId) {
    	Place res = null;
    	
        final Cursor cursor = database.query(true, "landmarks",
                null, "_id=" + rowId, null, null, null, null, null); 
        
        if(cursor != null) {
        	cursor.moveToFirst();        
            final PlaceType t = PlaceType.valueOf(cursor.getString(cursor.
            		 getColumnIndex("type"))); 
            
            switch(t) {
            
            	case WAYPOINT: {
            		// A waypoint is rebuilt from _id, lat and lon only; its name column is not
            		// read, and the remaining constructor arguments are fixed empty strings and
            		// zeros.
            		res = new Waypoint(cursor.getLong(cursor.
            				getColumnIndex("_id")), 
            					cursor.getDouble(cursor.getColumnIndex("lat")), 
            						cursor.getDouble(cursor.
            								getColumnIndex("lon")),
            								"", "", "", Float.valueOf(0.0f),
            								Double.valueOf(0));
            		
            		break;
            	}
            	case FAVORITE: {               		  
            		// Reads name, address, lat, lon and accuracy, the same columns insertLandmark
            		// fills for FAVORITE.
            		res = new FavoritePlace(cursor
               				 .getLong(cursor.getColumnIndex("_id")),
                           	cursor.getString(cursor.getColumnIndex("name")),
                           		cursor.getString(cursor.
                           				getColumnIndex("address")),
                           	cursor.getDouble(cursor.getColumnIndex("lat")),
                           		cursor.getDouble(cursor.getColumnIndex("lon"))
                           		, cursor.getFloat(cursor.getColumnIndex("accuracy")));
                    
            		break;
            	}
            	case POI: {
            		res = new Poi(
                       	cursor.getLong(cursor.getColumnIndex("_id")),
                       	cursor.getString(cursor.getColumnIndex("name")),
                       	cursor.getString(cursor.getColumnIndex("address")),
                       	cursor.getDouble(cursor.getColumnIndex("lat")),
                       	cursor.getDouble(cursor.getColumnIndex("lon")),
                       	cursor.getInt(cursor.getColumnIndex("poitype")),
                       	cursor.getString(cursor.getColumnIndex("reference"))
                       	);
            		
            		break;
            	}
            	case GEOPOINT: {
            		// The two trailing constructor arguments are always 0.0f because no column is
            		// stored for them.
            		res = new GeoPoint(
                           	cursor.getLong(cursor.getColumnIndex("_id")),
                           	cursor.getString(cursor.getColumnIndex("name")),
                           	cursor.getDouble(cursor.getColumnIndex("lat")),
                           	cursor.getDouble(cursor.getColumnIndex("lon")),
                           	0.0f, 0.0f
                           );
                        
            		break;
            	}
            }
            cursor.close();
        }        
        return res;
    }

    /**
     * Rewrites type, lat, lon and name for any place, plus poitype for a POI; address, reference
     * and accuracy keep their stored values. True when at least one row changed.
     */
    public boolean updateLandmark(final long rowId, final Place place) {
        final ContentValues v = new ContentValues();
        v.put("type", place.getType().name());
        v.put("lat", place.getLatitude());
        v.put("lon", place.getLongitude());
        v.put("name", place.getName());	
        
        switch(place.getType()){
        
        	case WAYPOINT:
        	case FAVORITE:
        	case GEOPOINT:
        		break;
        	case POI: {
        		Poi p = (Poi)place;
        		v.put("poitype", p.getCategory());
        		
        		break;
        	}
        }   
        return database.update("landmarks", v, "_id=" + rowId, null) > 0; 
    }
    
    /**
     * Touches only the name column, leaving position and type as stored.
     */
    public boolean updateLandmarkName(final long rowId, 
    		final String newLandmarkName) {
        final ContentValues v = new ContentValues();
        v.put("name", newLandmarkName);
        return database.update("landmarks", v, "_id=" + rowId, null) > 0;
    }
    
    public int countLandmarks() {
    	return countRows("landmarks");
    }
    
	/**
	 * Keeps one destination row per tag: if a row with this tag exists, only its modtime is moved
	 * to now; otherwise the table is trimmed and a new row is inserted with the current time.
	 */
	public void saveDestination(final SuperLoc loc) {     	
    	boolean updated = false;
    	
    	final String[] projection = {
    			"_id"
            };
    	
    	final String where = "name=?";
    	// The tag is passed as a bound argument rather than concatenated, so quotes in it do not
    	// break the query.
    	final String[] whereArgs = {loc.getTag()};
    	
    	Cursor c = database.query("destinations", projection, where, whereArgs, null, null, null);
    	
    	if (c.getCount() > 0) {  		
    		c.moveToFirst();
    		
    		// Column 0 is _id, the only column in the projection.
    		final int i = c.getInt(0);
    		
    		final Time time = new Time();
    		time.setToNow();
    		
    		final ContentValues v = new ContentValues();
            // Milliseconds since the epoch; getDestinations and trimDestinations both order by
            // this value.
            v.put("modtime", time.toMillis(true));
    		database.update("destinations", v, "_id=" + Integer.toString(i), null);

    		updated = true;
    	}
    	c.close();
		
		// Trimming runs before the insert so the limit in trimDestinations already counts the row
		// being added.
		if (!updated) {			
			// we have to insert a new row
			// see if we have to trim first
			trimDestinations();
			
			final Time time = new Time();
    		time.setToNow();
			final ContentValues v = new ContentValues();
            v.put("name", loc.getTag());
            v.put("address", loc.getLabel());            	
            v.put("lat", loc.getLatitude());
            v.put("lon", loc.getLongitude());
            v.put("modtime", time.toMillis(true));
			database.insert("destinations", null, v);
		}	
    }
	
	/**
	 * Builds a SuperLoc per destination row, newest modtime first, with the tag, address, latitude
	 * and longitude taken from the row. Returns an empty list when the table has no rows.
	 */
	public ArrayList getDestinations() {
    	final ArrayList destinations = new ArrayList();
    	
    	final Cursor cursor = database.query("destinations",
    			null, null, null, null, null, "modtime desc", null); 		
	     
	    if(cursor.moveToFirst()) {
	    	do {
	    		// The first constructor argument is an empty string and the stored name is the
	    		// second.
	    		final SuperLoc l = new SuperLoc("",cursor.
		   				  	getString(cursor.getColumnIndex("name")));
		   	    l.setLabel(cursor.getString(cursor.getColumnIndex("address")));   		   	 
		   	    l.setLatitude(cursor.getDouble(cursor.getColumnIndex("lat")));
		   	    l.setLongitude(cursor.getDouble(cursor.getColumnIndex("lon")));
		   	    
		   	    destinations.add(l);
	    	} while (cursor.moveToNext());
	     } 
	     cursor.close();
		
		return destinations;
	}
	
	/**
	 * Reads the modtime of every destination in oldest-first order and deletes rows when more than
	 * 19 are stored, making room for the insert that follows in saveDestination.
	 */
	private void trimDestinations() {
		final String[] columns = {"modtime"};
	    final Cursor c = database.query("destinations", columns, null, null, null, null, "modtime asc");
	    
	    // keep at most 20 destinations, including the one about to be inserted
	    final int dc = c.getCount() - (20 - 1);
	    
	    // Example: with 20 stored rows dc is 20 - 19 = 1 and the oldest row is removed; with 19 or
	    // fewer dc is at most 0 and nothing is deleted.
	    if(dc > 0) {
	    	c.moveToFirst();
	    	
	    	for (int i = 0; i < dc; i++) {
		    	final long time = c.getLong(c.getColumnIndex("modtime"));
		    	// The delete matches on modtime rather than _id, so every row sharing that
		    	// timestamp is removed together.
		    	database.delete("destinations", "modtime=" + Long.toString(time), null);
	    	}  	
	    }
	    c.close();	
	}
	
	public int countDestinations() {
    	return countRows("destinations");
    }

    /**
     * Counts rows by fetching only _id for every row and reading the cursor's count.
     */
    private int countRows(final String tableName) {
    	int count = 0;
    	
    	final String[] columns = {"_id"};
    	
    	final Cursor cursor = database.query(tableName, columns, 
    			null, null, null, null, null);
    	
    	count = cursor.getCount();
    	
    	cursor.close();    	
    	return count;
    }
}
