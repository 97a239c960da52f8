/*
 * Deletes downloaded map files on a background thread, then calls
 * MapDownloadActivity.moveTransitMaps on the UI thread after the work finishes. Only the first
 * network id decides what is removed: one specific id clears the welvinor_sdk folder under
 * storagePath; any other id clears the usa_can and data folders under mapPath and subDir and
 * deletes the map_size and map_version marker files.
 */
package org.cyvaro.avigenie.activity;

import android.os.AsyncTask;

import java.io.File;

import org.cyvaro.avigenie.FileUtils;

final class MapDeleteTask extends AsyncTask<String, Void, Void> {
	
	final MapDownloadActivity activity;
	
	MapDeleteTask(MapDownloadActivity activity) {
		this.activity = activity;
	}
	
	@Override
    protected Void doInBackground(final String... networks) {			
		// Only networks[0] is checked; an empty array throws ArrayIndexOutOfBoundsException.
		if (networks[0].equals("5600100")) {		
			final File welvinorSdk = new File(activity.
					storagePath, "/welvinor_sdk/");
			FileUtils.clearDir(welvinorSdk, true);
		}
		else {
	    	final File baseDir = new File(activity.mapPath, 
	    			activity.subDir);
	    	final File usaDir = new File(baseDir, "/usa_can/");
	    	FileUtils.clearDir(usaDir, true);
	    	
	    	final File dataDir = new File(baseDir, "/data/");
	    	FileUtils.clearDir(dataDir, true);
	    	
	    	// The return value of delete is ignored, so a file that is already missing causes no
	    	// error.
	    	final File mapSize = new File(baseDir, "map_size");
			mapSize.delete();
			
			final File mapVersion = new File(baseDir, "map_version");
			mapVersion.delete();
		}
		return null;
    }
    
    @Override
    protected void onPostExecute(Void result) {    
    	super.onPostExecute(result);
        // Runs on the UI thread, after every deletion in doInBackground has finished.
        activity.moveTransitMaps();
    }
}
