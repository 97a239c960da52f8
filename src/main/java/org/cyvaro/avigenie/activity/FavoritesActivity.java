/*
 * Lists saved favorite places from the landmarks database and lets the user rename, move, publish,
 * unpublish, add by coordinates, and back up or restore the database file. The database adapter is
 * opened in onResume and closed in onPause, and every list refresh goes through showFavorites
 * while it is open. Multi-step actions park their subject in renameTarget or moveTarget until a
 * dialog confirms or rejects, and then clear it. Background work such as the options lookup,
 * publishing and deleting runs through the inherited task field.
 */
package org.cyvaro.avigenie.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.cyvaro.avigenie.FileUtils;
import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.dialog.LatLonPromptDialog;
import org.cyvaro.avigenie.dialog.PromptCallback;
import org.cyvaro.avigenie.dialog.PromptDialog;
import org.cyvaro.avigenie.geo2.GeoUtils;
import org.cyvaro.avigenie.places.Place;
import org.cyvaro.avigenie.places.PlaceType;

public class FavoritesActivity extends AbstractLandmarksActivityHelper implements PromptCallback {

	/**
	 * Only used in onCreateDialog when the superclass creates no dialog for this id.
	 */
	final int moveDialogId = 10;
	final int maxWaitMs = 3000;
	/**
	 * Result codes let onConfirm and onReject tell the rename prompt apart from the coordinate
	 * entry prompt, since both report to this activity.
	 */
	private final int renameResultCode = 0;
	private final int enterResultCode = 1;
	LandmarksDbAdapter db;
	Place renameTarget = null;
	Place moveTarget = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorites);
		setTitle(R.string.title_favorites);
		db = new LandmarksDbAdapter(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		db.open();
		showFavorites(db);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = super.onCreateDialog(id);
		if (dialog == null) {
			switch (id) {
			case moveDialogId:
				AlertDialog.Builder ab = new AlertDialog.Builder(this);
				ab.setTitle(getString(R.string.dlg_title_move_favorite));
				ab.setMessage(getString(R.string.dlg_msg_move_favorite));
				ab.setPositiveButton(getString(R.string.dlg_button_yes), new FavoritesMoveConfirmListener(this));
				ab.setNegativeButton(getString(R.string.dlg_button_no), new FavoritesCancelListener(this));
				dialog = ab.create();
				break;
			}
		}
		return dialog;
	}

	public final void showFavorites(LandmarksDbAdapter db) {
		List<Place> items;
		// Each row comes from the cursor's _id column and is then loaded in full through
		// getLandmark. An empty table gets a single placeholder row instead.
		if (db.countLandmarks() > 0) {
			items = new ArrayList<Place>();
			Cursor landmarks = db.queryLandmarks();
			if (landmarks.moveToFirst()) {
				do {
					Long id = landmarks.getLong(landmarks
							.getColumnIndex("_id"));
					Place l = db.getLandmark(id);
					items.add(l);
				} while (landmarks.moveToNext());
			}
			landmarks.close();
			
	    	Location startLoc = currentLocation();
	    	// Without a current location, favorites stay in cursor order and carry no distances.
	    	if (startLoc != null) {
	    		GeoUtils.updateDistances(startLoc, items);
				GeoUtils.sortItems(items);
	    	}
			
		} else {
			items = emptyPlaceList(getString(R.string.favorite_no_results));
		}
		updateItems(items);
	}

	@Override
	public final void onItemSelected(Place place) {
		// The check prevents a second tap from starting another task while one is still running.
		// It also keeps the placeholder row from opening options.
		if (!isTaskRunning() && place.getType() != PlaceType.EMPTY) {
			task = new FavoritesOptionsTask(this);
			((FavoritesOptionsTask) task).execute(place);
		}
	}

	// Opens the prompt for renaming the given favorite.
	static void showRenameDialog(FavoritesActivity activity, Place place) {
		PromptDialog dialog = new PromptDialog(activity, activity);
		dialog.setTitle(activity.getString(R.string.title_rename_favorite));
		dialog.setPromptText(activity.getString(R.string.prompt_rename_favorite));
		dialog.setInputText(place.getName());
		// renameTarget must be set before the prompt is shown, because onConfirm reads it to know
		// which row to rename.
		dialog.setResultCode(activity.renameResultCode);
		activity.renameTarget = place;
		dialog.show();
	}

	static void publishToPlaces(FavoritesActivity activity, Place place, String type) {
		FavoritesPublishParams request = new FavoritesPublishParams(activity);
		request.landmark = place;
		request.type = type;
		// Publishing and deleting share the one task field, so starting one replaces the reference
		// to any earlier task.
		activity.task = new FavoritesPublishTask(activity);
		((FavoritesPublishTask) activity.task).execute(new FavoritesPublishParams[] { request });
	}

	static void removeFromPlaces(FavoritesActivity activity, String reference) {
		activity.task = new FavoritesDeleteTask(activity);
		((FavoritesDeleteTask) activity.task).execute(new String[] { reference });
	}
	
	@Override
	public final void onConfirm(PromptDialog dialog) {
		Location loc;
		String name;
		switch (dialog.getResultCode()) {
		case renameResultCode: // Rename A Favorite.
			name = dialog.getInputText();
			// An empty name leaves the favorite unchanged, but the target is still cleared.
			if (name.length() > 0) {
				db.updateLandmarkName(renameTarget.getId(), name);
				showFavorites(db);
			}
			renameTarget = null;
			break;
		case enterResultCode: // Enter Favorite By Latitude/Longitude
			LatLonPromptDialog llDialog = (LatLonPromptDialog) dialog;
			loc = llDialog.getLocation();
			name = llDialog.getInputText();
			if (name.length() == 0) {
				// With no name typed, the formatted coordinates become the name.
				name = GeoUtils.formatCoordinates(loc);
			}
			// This saves through GeoUtils rather than the open adapter, then reloads the list from
			// it.
			GeoUtils.saveLocation(loc, name, null);
			showFavorites(db);
			break;
		}
		dialog.dismiss();
	}

	@Override
	public final void onReject(PromptDialog dialog) {
		switch (dialog.getResultCode()) {
		case renameResultCode:
			renameTarget = null;
			break;
		}
		dialog.dismiss();
	}

	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.favorites_menu, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean res = super.onPrepareOptionsMenu(menu);
		
		MenuItem item1 = menu.findItem(R.id.save_favorites);
		// Backup is only offered when at least one favorite exists.
		if (db.countLandmarks() > 0) {
			item1.setEnabled(true);
		} else {
			item1.setEnabled(false);
		}
		
		return res;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		File dbDestFile = null;
		
		switch (item.getItemId()) {
		case R.id.settings:
			res = super.onOptionsItemSelected(item);
			break;
		case R.id.enter_favorite: 
			// create a dialog to prompt user for name, lat, lon
			// when user apply settings in dialog this function will be called again via onConfirm method
			LatLonPromptDialog dialog = new LatLonPromptDialog(this, this);
			dialog.setResultCode(enterResultCode);
			dialog.show();
			break;
		case R.id.save_favorites:
			try {
				// close db in case the data has not yet been written
				db.close();
				// get pointer to external storage file
				dbDestFile = new File(Environment.getExternalStorageDirectory().getPath(), 
				"landmarks");		
				// get pointer to database file
				File dbSrcFile = app.getDatabasePath("landmarks").getAbsoluteFile();
				// in case file exists, delete it
				dbDestFile.delete();
				InputStream in = new FileInputStream(dbSrcFile);
				OutputStream out = new FileOutputStream(dbDestFile);
				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				// Copies in 1 KB chunks until read returns -1 at end of file; a 2500-byte file
				// takes three reads of 1024, 1024 and 452 bytes.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				out.flush();
				out.close();
				in.close();
				// reopen the db
				db.open();
				FileUtils.showMessage(this, "save favorites", "favorites saved in file \n" + dbDestFile, null);
			}
			catch (Exception ex) {
				Log.i("Favorites", "exception=" + ex);
				// the db is open again for the list and menus
				db.open();
				FileUtils.showMessage(this, "Error", ex.toString(), null);
			}
			break;
		case R.id.restore_favorites:
			try {
				// close db first
				db.close();
				File dbSourceFile = new File(Environment.getExternalStorageDirectory().getPath(), 
				"landmarks");		
				// Restore writes the backup straight over the live database file, replacing all
				// current favorites.
				File dbDestinationFile = app.getDatabasePath("landmarks").getAbsoluteFile();
				InputStream in = new FileInputStream(dbSourceFile);
				OutputStream out = new FileOutputStream(dbDestinationFile);
				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				out.flush();
				out.close();
				in.close();
				// reopen db
				db.open();
				// update screen
				showFavorites(db);
				FileUtils.showMessage(this, "restore favorites", "favorites restored from file \n" + dbSourceFile, null);
			}
			catch (Exception ex) {
				Log.i("Favorites", "exception=" + ex);
				// the db is open again for the list and menus
				db.open();
				FileUtils.showMessage(this, "Error", ex.toString(), null);
			}
			break;
		default:
			break;
		}
		
		return res;
	}

	@Override
	protected void onPause() {
		// Closes the adapter that onResume opened, so each open is paired with one close.
		db.close();
		super.onPause();
	}

	// Moves the pending favorite to the current location, if one is known.
	static void moveFavoriteToCurrentLocation(FavoritesActivity activity) {
		Place place = activity.moveTarget;
		if (place != null) {
			Location location = activity.currentLocation();
			if (location != null) {
				place.setLatitude(location.getLatitude());
				place.setLongitude(location.getLongitude());
				activity.db.updateLandmark(place.getId(), place);
				activity.showFavorites(activity.db);
			}
			// Cleared even when no location is known, so the move is dropped rather than retried
			// later.
			activity.moveTarget = null;
		}
	}
}
