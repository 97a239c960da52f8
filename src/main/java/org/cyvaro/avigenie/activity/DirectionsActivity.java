/*
 * Shows driving or walking directions to the current destination and lets the user reverse the
 * route, refresh it, open route settings, or jump from a step to the nearby screen. Each route is
 * built in requestRoute from saved preferences, the destination and a start point, then handed to
 * DirectionsRouteTask to run in the background. The refreshNeeded flag starts true, so the first
 * onResume computes a route. The preference listener sets the flag again when a routing key
 * changes, so the route is rebuilt on the next resume rather than while the settings screen is
 * open.
 */
package org.cyvaro.avigenie.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.List;

import org.cyvaro.avigenie.FileUtils;
import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.SuperLoc;
import org.cyvaro.avigenie.places.Place;
import org.cyvaro.avigenie.places.PlaceType;
import org.cyvaro.avigenie.places.Waypoint;

public class DirectionsActivity extends AbstractLandmarksActivityHelper implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Never read in this class; position 0 is not used anywhere here.
	 */
	private final int defaultIndex = 0;
	/**
	 * Id for the step options dialog. It is a final int set from a constant, so it can be used as
	 * a case label in onCreateDialog.
	 */
	private final int dialogId = 10;
	/**
	 * Toggled by the reverse menu item. When true, start and destination are swapped and heading
	 * guidance is turned off.
	 */
	private boolean reverse = false;
	/**
	 * Step chosen in onItemSelected. It is kept while the options dialog is shown and cleared in
	 * onDialogItemChosen.
	 */
	Place selectedPlace = null;
	/**
	 * Set when the user reverses the route, so the next list update moves the selection back near
	 * the top.
	 */
	private boolean scrollToTop = false;
	private boolean refreshNeeded = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The directions layout is set before the superclass setup runs.
		setContentView(R.layout.directions);
		super.onCreate(savedInstanceState);
		app.getPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (refreshNeeded) {
			requestRoute();
			refreshNeeded = false;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		app.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public final void updateItems(List items) {
		super.updateItems(items);
		if (scrollToTop) {
			if (getListView().getCount() > 0) {
				// Row 1 is selected rather than row 0; the list only needs to be non-empty for
				// this call.
				setSelection(1);
			}
			scrollToTop = false;
		}
	}

	@Override
	public final void onItemSelected(Place place) {
		// Placeholder rows and places at exactly 0,0 are ignored, so a step with no coordinates
		// never opens the dialog.
		if (place.getType() != PlaceType.EMPTY 
				&& (place.getLatitude() != 0.0 || place.getLongitude() != 0.0)) {
			selectedPlace = place;
			showDialog(dialogId);
		}
	}
	
	private void requestRoute() {
		RouteRequest req = new RouteRequest(this);
	
		// Check required inputs.
		if (destination == null) {
			// With no destination, nothing is sent and the list keeps whatever it already shows.
			return;
		}
		// Heading guidance starts off and is only taken from preferences for a forward route. It
		// is turned off again below if the start fix has no bearing.
		req.headingGuidance = false;
		if (!reverse) {
			req.headingGuidance = app.getBooleanPref(app.getString(R.string.settings_key_heading_guidance));
		}
		// The stored preference is a string, so it is parsed here; text that is not a number
		// throws NumberFormatException.
		req.optimizationIndex = Integer.valueOf(app.getStringPref(getString(R.string.settings_key_route_optimization_index)));
		req.pedestrianMode = app.getBooleanPref(getString(R.string.settings_key_pedestrian_mode));
		req.tollRoads = app.getBooleanPref(getString(R.string.settings_key_route_toll_roads));
		req.ferries = app.getBooleanPref(getString(R.string.settings_key_route_ferries));
		req.highways = app.getBooleanPref(getString(R.string.settings_key_route_highways));
		req.unpaved = app.getBooleanPref(getString(R.string.settings_key_route_unpaved));
		
		req.destLat = destination.getLatitude();
		req.destLon = destination.getLongitude();
		req.destination = destination;
		
		// Check optional inputs.
		boolean valid = false;
		// In review mode the start is the review location even when a GPS fix exists. Without
		// either one, valid stays false and no task starts.
		if (reviewMode) {
			req.startLat = reviewLocation.getLatitude();
			req.startLon = reviewLocation.getLongitude();
			if (reviewLocation.hasBearing()) {
				req.bearing = reviewLocation.getBearing();
			} else {
				req.headingGuidance = false;
			}
			valid = true;
		} else if (gpsLocation != null) {
			req.startLat = gpsLocation.getLatitude();
			req.startLon = gpsLocation.getLongitude();
			if (gpsLocation.hasBearing()) {
				req.bearing = gpsLocation.getBearing();
			} else {
				req.headingGuidance = false;
			}
			valid = true;
		}
		
		// If all optional inputs are valid, handle as normal route request.
		if (valid) {
			// Reverse start and end points, if requested.
			if (reverse) {
				double lat = req.startLat;
				req.startLat = req.destLat;
				req.destLat = lat;
				double lon = req.startLon;
				req.startLon = req.destLon;
				req.destLon = lon;
				// Flips the flag rather than setting it to true, so the request records one more
				// reversal than it started with.
				req.reversed =! req.reversed;
			}
			
			// check to see that pedestrian route is less than 25 miles
			if (req.pedestrianMode) {
				Location startLoc = new Location("");
				Location destLoc = new Location("");
				startLoc.setLatitude(req.startLat);
				startLoc.setLongitude(req.startLon);
				destLoc.setLatitude(req.destLat);
				destLoc.setLongitude(req.destLon);
				float distance = startLoc.distanceTo(destLoc);
				// 25 miles times 1609.344 metres per mile is 40233.6 m. distanceTo is measured in
				// metres, so a walking route longer than about 40 km is refused with a message.
				if (distance > (25*1609.344)) {
					FileUtils.showMessage(this, 
							getString(R.string.er_error), 
							getString(R.string.err_route_too_long_pedestrian), 
							new DirectionsDismissListener(this));
					return;
				}
			}
			
			// The task is stored in the inherited field, so the superclass can track or cancel it.
			task = new DirectionsRouteTask(this);
			((DirectionsRouteTask) task).execute(new RouteRequest[] { req });
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.directions_menu, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem refreshit = menu.findItem(R.id.refresh);
		// Refresh is disabled in review mode, because the start point there is fixed rather than
		// taken from live GPS.
		refreshit.setEnabled(reviewLocation == null);
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		
		switch (item.getItemId()) {
		case R.id.refresh:
			requestRoute();
			break;
		case R.id.reverse:
			// A second reverse restores the original direction; every tap requests a fresh route.
			reverse =! reverse;
			scrollToTop = true;
			requestRoute();
			break;
		case R.id.route_settings:
			Intent intent = new Intent();
			intent.setClass(this, RouteSettingsActivity.class);
			startActivity(intent);
			break;
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		
		return res;
	}
	
	@Override
	protected Dialog onCreateDialog(int id)  {
		Dialog dialog = null;

		switch (id) {

		// id == 10
		case dialogId:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String[] labels = getResources().getStringArray(R.array.directions_onclick_list);
			builder.setItems(labels, new DirectionsClickListener(this));
			dialog = builder.create();
			break;
		}

		if (dialog == null) {
			// Ids this class does not build are passed to the superclass dialog handling.
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	// Handles a choice from the directions item dialog; the first entry opens the nearby screen at that place.
	static void onDialogItemChosen(DirectionsActivity activity, Place place, int which) {
		switch (which) {
		case 0:
			SuperLoc loc = new SuperLoc(((Waypoint) place).toLocation());
			Intent intent = new Intent(activity.app, NearbyActivity.class);
			intent.putExtra(activity.getString(R.string.key_iac_goto_location), loc);
			activity.startActivity(intent);
			break;
		}
		// Cleared for every choice, including ones that do nothing, so a stale step is never
		// reused.
		activity.selectedPlace = null;
	}
	
	@Override
	protected final void cancelLoad() {
		super.cancelLoad();
		// Cancelling the route load also closes the screen, since there is no route left to show.
		finish();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (key.equals(app.getString(R.string.settings_key_pedestrian_mode))
				||	key.equals(app.getString(R.string.settings_key_route_optimization_index))
				||	key.equals(app.getString(R.string.settings_key_route_toll_roads))
				||	key.equals(app.getString(R.string.settings_key_route_ferries))
				||	key.equals(app.getString(R.string.settings_key_route_highways))
				||	key.equals(app.getString(R.string.settings_key_route_unpaved))
				||	key.equals(app.getString(R.string.settings_key_heading_guidance))) {
			// Only marks the route as stale; onResume does the rebuild, so several changes in a
			// row lead to one request.
			refreshNeeded = true;
		}
	}

}
