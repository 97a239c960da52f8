/*
 * Runs once off the UI thread before a map download, moving files only on the run that creates the
 * transit folder; onPostExecute then starts the download service on the UI thread in every case,
 * whether or not anything was moved.
 */
package org.cyvaro.avigenie.activity;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;

/**
 * Moves the loose .db map files from the NearbyExplorer folder into a "transit" folder under the
 * map path, then starts the download service.
 */
final class MapDownloadMigrateTask extends AsyncTask {
	final MapDownloadActivity activity;

	@Override
	protected final void onPostExecute(Object aVoid) {
		super.onPostExecute(aVoid);
		MapDownloadActivity.startDownloadService(this.activity);
	}

	@Override
	protected final Object doInBackground(Object... params) {
		File targetFile = null;
		// In the second case mapPath and subDir are joined by plain string concatenation, with no
		// separator added between them.
		if (this.activity.mapPath.contains("org.cyvaro")) {
			targetFile = new File(this.activity.mapPath, "transit");
		} else {
			targetFile = new File(this.activity.mapPath + this.activity.subDir, "transit");
		}
		// If the transit folder already exists, the task skips the move entirely and goes straight
		// to onPostExecute.
		if (!targetFile.exists()) {
			targetFile.mkdir();
		} else {
			return null;
		}
		File rootDir = null;
		if (this.activity.storagePath != null) {
			rootDir = new File(this.activity.storagePath, "/NearbyExplorer");
		} else {
			rootDir = new File(Environment.getExternalStorageDirectory(), "/NearbyExplorer");
		}
		// listFiles returns null when the folder is missing or can't be read, and then there is
		// nothing to move.
		File[] mapFiles = rootDir.listFiles();
		if (mapFiles != null) {
			for (File file : mapFiles) {
				if (file.getName().endsWith(".db")) {
					// A file that renameTo can't move stays in the NearbyExplorer folder and no
					// error is raised.
					file.renameTo(new File(targetFile, file.getName()));
				}
			}
		}
		return null;
	}

	MapDownloadMigrateTask(MapDownloadActivity activity) {
		super();
		this.activity = activity;
	}
}
