/*
 * Lists the routes serving one transit stop, which is passed in the start intent, and lets the
 * user walk along a route stop by stop. TransitRoutesLoaderThread loads the routes while progress
 * dialog 0 is shown. onResume starts the first load only, and D-pad left or right starts another
 * by moving to the previous or next stop of the selected route's trip. Each move returns the new
 * stop's location as the result. The title then names the stop, with the bearing and distance from
 * the stop just left. Clicking a route opens TransitTripActivity, the menu opens NearbyActivity at
 * the stop, and onDestroy interrupts any loader still running.
 */
package org.cyvaro.avigenie.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.FileUtils;
import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.SuperLoc;
import org.cyvaro.avigenie.geo2.GeoUtils;
import org.cyvaro.avigenie.transit.TransitDatabase;
import org.cyvaro.avigenie.transit.TransitRouteTime;
import org.cyvaro.avigenie.transit.TransitStop;

public class TransitRoutesActivity extends ListActivity
		implements View.OnKeyListener {

	AVIGenieApplication app;
	TransitDatabase database;
	/**
	 * This is the stop whose routes are shown, and each D-pad move replaces it.
	 */
	TransitStop currentStop;
	/**
	 * Null until the first D-pad move, and used only to build the title.
	 */
	private TransitStop previousStop;
	/**
	 * onKey and onListItemClick index this list by list position, so its order must match the rows
	 * shown.
	 */
	ArrayList<TransitRouteTime> routes;
	/**
	 * -1 until a route is clicked or a D-pad move is made on one.
	 */
	long selectedRouteId = -1;
	private Thread loaderThread;
	/**
	 * Stops onResume from reloading when the user comes back from another screen.
	 */
	private boolean needsLoad = true;

	@Override
	protected void onCreate(Bundle inIcicle) {

		super.onCreate(inIcicle);

		this.app = (AVIGenieApplication) this.getApplication();

		// The start intent must carry extras holding a TransitStop under the transit stop key.
		this.currentStop = (TransitStop) this.getIntent().getExtras()
				.getParcelable(getString(R.string.nba_key_transit_stop));

		this.getListView().setOnKeyListener(this);
	}

	@Override
	protected void onResume() {
		if (this.needsLoad) {
			// The database is created once, before the first load.
			this.database = new TransitDatabase(this);
			this.routes = new ArrayList();
			this.loadRoutes();
			this.needsLoad = false;
		}
		super.onResume();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Every dialog id gets the same indeterminate progress dialog.
		return progressDialog(this);
	}

	/** The transit screens' dialog 0, shown while a loader thread runs. */
	static Dialog progressDialog(Activity activity) {
		final ProgressDialog dialog = new ProgressDialog(activity);

		dialog.setIndeterminate(true);
		dialog.setTitle(activity.getString(R.string.waiting_results));
		return dialog;
	}

	private void loadRoutes() {
		this.showDialog(0);
		final String name = FileUtils.formatText(FileUtils.getDefault(), this.currentStop.stopName);

		if (this.previousStop != null) {
			// With a previous stop the title is the formatted name, the compass point of the
			// bearing from the previous stop to this one, and the formatted distance between them.
			// The first stop shows its name alone.
			setTitle(name + " "
					+ GeoUtils.compassPoint(this.previousStop.location.bearingTo(this.currentStop.location))
					+ " " + GeoUtils.formatDistance(this.previousStop.location.distanceTo(this.currentStop.location)));
		} else
			setTitle(name);

		this.loaderThread = new TransitRoutesLoaderThread(this);
		this.loaderThread.start();
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean rc = true;

		// Key-up events, and presses when no row is selected, are not handled.
		if ((event.getAction() != KeyEvent.ACTION_DOWN)
				|| (this.getSelectedItemPosition() == AdapterView.INVALID_POSITION))
			return (false);

		final TransitRouteTime route = this.routes.get(this.getSelectedItemPosition());
		TransitStop newStop;

		switch (event.getKeyCode()) {

		case KeyEvent.KEYCODE_DPAD_LEFT:
			// Left asks for the stop before this one on the route's trip, and right for the stop
			// after it. At either end of the trip a limit sound plays, the stop stays the same and
			// the key passes through, although selectedRouteId is already set.
			this.selectedRouteId = route.routeId;
			newStop = TransitDatabase.getStopBefore(route.tripId, route.stopSequence);
			if (newStop == null) {
				FileUtils.playLowerLimit();
				return (false);
			}
			break;

		case KeyEvent.KEYCODE_DPAD_RIGHT:
			this.selectedRouteId = route.routeId;
			newStop = TransitDatabase.getStopAfter(route.tripId, route.stopSequence);
			if (newStop == null) {
				FileUtils.playUpperLimit();
				return (false);
			}
			break;

		default:
			return (false);
		}

		// After the click sound the old stop becomes previousStop for the title, and the new
		// stop's location is returned to the caller with result code 0.
		this.getListView().playSoundEffect(SoundEffectConstants.CLICK);
		this.previousStop = this.currentStop;
		this.currentStop = newStop;
		final Intent intent = new Intent();
		intent.putExtra(getString(R.string.key_iac_review_location),
				this.currentStop.location);
		this.setResult(0, intent);

		// loadRoutes starts a thread and returns at once. Its routes replace this.routes on the UI
		// thread once loaded, and the chosen route is reselected there, so the loop below scans the
		// routes of the stop just left.
		this.loadRoutes();

		boolean foundIt = false;
		int pos = -1;
		for (TransitRouteTime r : this.routes) {
			pos++;
			if (r.routeId == route.routeId) {
				this.setSelection(pos);
				foundIt = true;
			}
		}
		// A sound signals that the selected route is not in the list scanned.
		if (!foundIt)
			FileUtils.playSound(this, R.raw.compass_off);

		return (rc);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		super.onListItemClick(l, v, position, id);

		// The clicked position indexes routes, and that route is remembered as selected.
		TransitRouteTime r = this.routes.get(position);
		this.selectedRouteId = r.routeId;

		// TransitTripActivity receives both the current stop and the clicked route.
		final Intent intent = new Intent(this, TransitTripActivity.class);
		intent.putExtra(getString(R.string.nba_key_transit_stop),
				this.currentStop);
		intent.putExtra(getString(R.string.nba_key_transit_route), r);

		this.startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.transit_routes, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {

		case R.id.transittrips_goto:
			final Intent intent = new Intent(this.app, NearbyActivity.class);
			// The stop's location is wrapped in a SuperLoc and sent under the goto location key.
			intent.putExtra(getString(R.string.key_iac_goto_location),
					new SuperLoc(this.currentStop.location));
			this.startActivity(intent);
			break;

		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onDestroy() {
		// Interrupting lets a loader that is still running stop once the screen is gone. A null
		// thread means no load ever started.
		if (this.loaderThread != null)
			this.loaderThread.interrupt();
		super.onDestroy();
	}
}
