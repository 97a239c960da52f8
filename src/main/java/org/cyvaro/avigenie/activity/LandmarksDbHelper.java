/*
 * Creates and upgrades the SQLite schema for LandmarksDbAdapter, in a database named landmarks at
 * schema version 5. onCreate builds the landmarks and destinations tables. onUpgrade moves version
 * 4 data into the new landmarks layout by going through a temporary copy; any other old version
 * drops both tables and recreates them, which loses their rows.
 */
package org.cyvaro.avigenie.activity;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

final class LandmarksDbHelper extends SQLiteOpenHelper {
	
	final LandmarksDbAdapter adapter;
	
	LandmarksDbHelper(final LandmarksDbAdapter adapter, final Context context) {
    	// Version 5 is the schema version; a lower version on disk makes SQLiteOpenHelper call
    	// onUpgrade when the database is first opened.
    	super(context, "landmarks", null, 5);
    	this.adapter = adapter;
    }
	
    @Override
    public void onCreate(final SQLiteDatabase db) {
    	// The landmarks columns are shared by every place type; which ones are filled depends on
    	// the type column, as insertLandmark shows.
    	final String createPlaces = "CREATE TABLE landmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, lat REAL, " +
    	"lon REAL, name TEXT, poitype INTEGER, address TEXT, reference TEXT, accuracy REAL, placestypes text);"; 
    	db.execSQL(createPlaces);
    	
    	final String createDest = "CREATE TABLE destinations (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        "name TEXT, address text, lat REAL, lon REAL, modtime integer);"; 
        db.execSQL(createDest);
    }
  
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Log.w("LandmarksDbAdapter", "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        // Only version 4 is migrated; older versions are dropped and created anew.
        switch (oldVersion) {
        	case 4:
        		// The old table is renamed so that onCreate can build the new landmarks table
        		// under the original name.
        		db.execSQL("alter table landmarks rename to temp;");
            	// Adding placestypes to temp gives it every column named in the insert-select
            	// below.
            	db.execSQL("alter table temp add column placestypes text;");
            	onCreate(db);
            	db.execSQL("insert into landmarks select _id, type, lat, lon, name, poitype, address, " +
            			"reference, accuracy, placestypes from temp;");
            	// Favorite addresses are copied from the old streetfrom column, matched on _id,
            	// because insertLandmark and getLandmark keep a favorite's note in address.
            	db.execSQL("update landmarks set address = (select temp.streetfrom from temp where temp._id = " +
            			"landmarks._id) where type = 'FAVORITE';");
            	db.execSQL("drop table temp;");
            	
            	break;
        	default:
        		db.execSQL("drop table if exists landmarks;");
        		db.execSQL("drop table if exists destinations;");
        		onCreate(db);
        }
    }
}
