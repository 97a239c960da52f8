/*
 * Fetches the map table of contents on a background thread through
 * MapDownloadAndUnzipService.fetchToc, then delivers the result as Properties to
 * MapDownloadActivity.onPropertiesLoaded on the UI thread.
 */
package org.cyvaro.avigenie.activity;

import android.os.AsyncTask;

import java.util.Properties;

import org.cyvaro.avigenie.service.MapDownloadAndUnzipService;

final class MapDownloadPropertiesTask 
	extends AsyncTask<Object, Object, Object> {
	
	final MapDownloadActivity activity;
	
	MapDownloadPropertiesTask(MapDownloadActivity activity) {
		this.activity = activity;
	}
	
	@Override
	protected Object doInBackground(final Object... params) {
		return MapDownloadAndUnzipService.fetchToc();
	}
	
	@Override
    protected void onPostExecute(Object o) {
    	// The result is cast to Properties, so fetchToc must return Properties or null, or a
    	// ClassCastException occurs here.
    	final Properties p = (Properties) o;
    	super.onPostExecute(p);
        MapDownloadActivity.onPropertiesLoaded(activity, p);
    }	
}
