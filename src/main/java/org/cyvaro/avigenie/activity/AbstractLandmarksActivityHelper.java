/*
 * Shared behaviour for place-list screens. onCreate reads an optional destination and the class to
 * open for "set target". onResume picks review mode, which uses a fixed location from the intent,
 * or live mode, which registers for location fixes, and onPause undoes that registration.
 * performAction turns a place and an action code into a save, a dial, a web page or an intent to
 * another screen, blocking briefly to fetch details where needed. Errors from background work are
 * logged and reported on the UI thread.
 */
package org.cyvaro.avigenie.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import java.util.ArrayList;

import org.cyvaro.avigenie.FileUtils;
import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.SuperLoc;
import org.cyvaro.avigenie.geo.PlaceDetails;
import org.cyvaro.avigenie.geo2.FixListener;
import org.cyvaro.avigenie.geo2.GeoUtils;
import org.cyvaro.avigenie.geo2.LocationHistory;
import org.cyvaro.avigenie.listeners.ErrorListener;
import org.cyvaro.avigenie.places.EmptyPlace;
import org.cyvaro.avigenie.places.FavoritePlace;
import org.cyvaro.avigenie.places.Place;
import org.cyvaro.avigenie.places.Poi;

public abstract class AbstractLandmarksActivityHelper extends
		AbstractLandmarksActivity implements ErrorListener, FixListener {

	protected String						lastKey;
	protected boolean						reviewMode;
	protected Location						reviewLocation;
	protected volatile Location				gpsLocation;
	protected Class<?>						gotoClass;
	protected final int						requestCode	= 0;
	private final int						timeout		= 3000;
	protected String						logTag		= "AbstractLandmarksActivityHelper";
	protected SuperLoc						destination	= null;

	// Loads the place details on a worker thread and waits for the result
	private PlaceDetails fetchDetails(String reference) {

		LandmarkSearchHelper helper = new LandmarkSearchHelper(this);
		helper.text = reference;

		LandmarkLoaderThread thread = new LandmarkLoaderThread(this,
				helper);

		thread.start();
		
		try {

			// join blocks the calling thread for at most timeout, which is 3000 ms. On timeout or
			// interruption the loader keeps running and helper.details may still be null, so
			// callers must handle a null result.
			thread.join(timeout);

		} catch (InterruptedException e) {

		}
		
		return helper.details;

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Intent intent = this.getIntent();

		if (intent.hasExtra(this.getString(R.string.key_iac_destination_location))) {

			destination = (SuperLoc) intent.getParcelableExtra(this
					.getString(R.string.key_iac_destination_location));

		}

		// Any failure to load the named class falls back to NearbyActivity. A missing extra falls
		// back the same way.
		if (intent.hasExtra(this.getString(R.string.key_iac_goto_class))) {

			try {

				this.gotoClass = Class.forName(intent
						.getStringExtra(this.getString(R.string.key_iac_goto_class)));

			} catch (Exception err) {

				this.gotoClass = NearbyActivity.class;

			}

		} else {

			this.gotoClass = NearbyActivity.class;

		}

	}

	@Override
	protected void onResume() {

		super.onResume();

		// lastKey records the data source path seen at each resume.
		this.lastKey = this.app.getDataSourcePath();
		
		Intent intent = this.getIntent();

		// Review mode is decided again on each resume from whether the review-location extra is
		// present. In that mode no location listener is registered.
		this.reviewMode = intent.hasExtra(this.getString(R.string.key_iac_review_location));

		if (this.reviewMode) {

			this.reviewLocation = (Location) intent.getParcelableExtra(this
					.getString(R.string.key_iac_review_location));

		} else {

			this.app.getLocationProvider().addListener(this);

		}

	}

	@Override
	protected void onPause() {

		// Mirrors onResume: the listener is only added outside review mode, so it is only removed
		// then.
		if (!this.reviewMode) {

			this.app.getLocationProvider().removeListener(this);

		}

		super.onPause();

	}

	@Override
	protected void onStop() {

		// Any background task is cancelled with interruption when the screen stops. cancelTask
		// skips a null or already cancelled task.
		this.cancelTask();
		super.onStop();

	}

	protected void cancelLoad() {

		this.cancelTask();

	}

	private void cancelTask() {

		if ((this.task != null) && !this.task.isCancelled()) {

			this.task.cancel(true);

		}

	}

	@Override
	public final void onFix(LocationHistory history) {

		// gpsLocation is volatile, so a fix stored here is visible to any thread that later calls
		// currentLocation.
		this.gpsLocation = history.getCurrent();

	}

	@Override
	public final void onError(String where, String what) {

		Log.e(logTag, "Error in " + where + ": " + what);
		// The error is logged at once. The user-facing report is posted to the UI thread, so this
		// method can be called from any thread.
		this.runOnUiThread(new LandmarkErrorReporter(this, what));

	}

	protected static ArrayList emptyPlaceList(String message) {

		// Builds a one-item list holding an EmptyPlace with the message, so text can be shown in
		// place of results.
		ArrayList list = new ArrayList();
		list.add(new EmptyPlace(message));
		
		return list;
		
	}

	protected final Location currentLocation() {
		
		// Returns the fixed intent location in review mode. Otherwise it returns the last fix,
		// which is null until onFix has run.
		return !this.reviewMode ? this.gpsLocation : this.reviewLocation;
	
	}
	
	protected final void performAction(int type, Place place)
	{
		Intent intent;
		// The place's name and coordinates are packed into a SuperLoc that the intent-based
		// actions pass on. For favorites the note becomes the label, and for POIs the subtitle
		// does.
		SuperLoc location = new SuperLoc("", place.getName());
		location.setLatitude(place.getLatitude());
		location.setLongitude(place.getLongitude());
		
		switch(place.getType())
		{
		case FAVORITE:
			location.setLabel(((FavoritePlace)place).getNote());
			break;
			
		case POI:
			location.setLabel(((Poi)place).getSubtitle());
			break;
			
		default:
			break;
		}
		
		
		
		// Action codes: 0 save, 3 directions, 4 details, 5 open gotoClass, 6 website, 7 nearby, 8
		// dial. Any other code only builds the SuperLoc.
		switch(type)
		{
		case 0: // save
			
			GeoUtils.saveItem(place);
			break;

		case 3: // directions

			intent = new Intent(this.app, DirectionsActivity.class);

			// When a review location is set, it is forwarded together with the destination.
			if (this.reviewLocation != null) {

				intent.putExtra(this.getString(R.string.key_iac_review_location),
						this.reviewLocation);

			}

			intent.putExtra(
					this.getString(R.string.key_iac_destination_location), location);
			this.startActivity(intent);
			break;
			
		case 4: // details
			
			intent = new Intent(this.app, NearbyActivity.class);
			intent.putExtra(this.getString(R.string.key_iac_destination_location), location);
			this.startActivity(intent);
			break;
			
		case 5: // set target
			
			intent = new Intent(this.app, this.gotoClass);
			intent.putExtra(this.getString(R.string.key_iac_goto_location), location);
			this.startActivity(intent);
			break;
			
		case 6: // website
			
			String website = null;
			
			// The cast assumes the place is a Poi; fetchDetails waits up to 3 s for the details.
			PlaceDetails details = this.fetchDetails(((Poi)place).getUrl());
			if(details != null)
			{
				website = details.website;
			}
			
			if(website != null)
			{
			
				// Open web browser
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(website));
				startActivity(myIntent);
				
			}
			else
			{
				FileUtils.showMessage(this, "Error", "Web address unavailable", null);
			}
		
			break;
			
		case 7: // nearby
			
			intent = new Intent(this.app, NearbyActivity.class);
			intent.putExtra(this.getString(R.string.key_iac_target_location), location);
			this.startActivity(intent);
			break;
			
		case 8: // phone

			String phone = null;
			
			details = this.fetchDetails(((Poi)place).getUrl());
			if(details != null)
			{
				phone = details.phoneNumber;
			}
			
			if(phone != null)
			{
				// ACTION_DIAL opens the dialer with the number filled in. Nothing happens when no
				// number was found.
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel: " + phone )));
			}
			
			
		}
		
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		Intent intent = new Intent();
		
		switch(item.getItemId())
		{
		case R.id.settings:
			
			intent.setClass(this, SettingsActivity.class);
			this.startActivity(intent);
				
			break;
		
		case R.id.favorites:
			
			intent.setClass(this, FavoritesActivity.class);
			
			if (this.reviewMode) {
	
				intent.putExtra(this.getString(R.string.key_iac_review_location),
						this.reviewLocation);
	
			}
			
			this.startActivity(intent);
			
			break;
			
		}

		// Returns true for every item id, including ids not handled here.
		return true;
		
	}
	
	

	protected final void showMessage(String title, String message) {
		
		FileUtils.showMessage(this, title, message, null);
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog = null;
		ProgressDialog progressDialog;
		
		// Only id 0 yields a dialog: an indeterminate progress dialog whose cancel goes to
		// LandmarksHelperCancelListener. Other ids return null.
		switch (id) {

			case 0:
				
				progressDialog = new ProgressDialog(this);				
				progressDialog.setIndeterminate(true);
				progressDialog.setTitle(this.getString(R.string.waiting_results));
				progressDialog.setOnCancelListener(new LandmarksHelperCancelListener(this));
				dialog = progressDialog;
				break;
		
		}

		return dialog;
		
	}
	
}
