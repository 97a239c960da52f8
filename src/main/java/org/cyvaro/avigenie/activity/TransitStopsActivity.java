/*
 * Shows nearby transit stops found by a loader thread, with a progress dialog while it runs. The
 * search radius is a distance setting held by the application object. The two rows after the stops
 * step that radius up or down. A refused step plays a limit tone; an accepted one starts a new
 * load. Choosing a stop opens its routes screen.
 */
package org.cyvaro.avigenie.activity;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.FileUtils;
import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.ValueHolder;
import org.cyvaro.avigenie.transit.TransitDatabase;
import org.cyvaro.avigenie.transit.TransitStop;

/**
 * Lists the stops near the location, followed by the rows that increase and decrease the radius.
 */
public class TransitStopsActivity extends ListActivity {

	AVIGenieApplication radiusControl;
	TransitDatabase database;
	Location location;
	ValueHolder radius;
	ArrayList<TransitStop> stops;
	boolean needsLoad;
	private Thread loaderThread;

	@Override
	protected void onCreate(Bundle inIcicle) {

		super.onCreate(inIcicle);

		this.radiusControl = (AVIGenieApplication) this.getApplication();
		this.location = (Location) this.getIntent().getParcelableExtra(
				getString(R.string.key_iac_review_location));
		this.database = new TransitDatabase(this);
		// The setting is created once per screen and stepped in place by stepDistance, so each
		// later load sees the current radius.
		this.radius = this.radiusControl.newDistanceSetting(0);
		this.loadStops();
	}

	/**
	 * Starts the growing search at the smallest radius.
	 */
	static void prepareStops(TransitStopsActivity a) {
		a.radiusControl.resetDistance(false, a.radius);
	}

	private void loadStops() {
		this.showDialog(0);
		this.loaderThread = new TransitStopsLoaderThread(this);
		this.loaderThread.start();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return TransitRoutesActivity.progressDialog(this);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		super.onListItemClick(l, v, position, id);

		// Rows below stops.size() are stops. For example, with 4 stops, rows 0 to 3 open a stop,
		// row 4 steps up and row 5 steps down.
		if (position < this.stops.size()) {
			final Intent intent = new Intent(this, TransitRoutesActivity.class);
			intent.putExtra(getString(R.string.nba_key_transit_stop), this.stops.get(position));
			this.startActivity(intent);
			return;
		}

		// The two rows after the stops step the radius up and down.
		final boolean isUp = (position == this.stops.size());
		// When stepDistance refuses the step, only the tone plays: the list is not reloaded and
		// needsLoad is left as it was.
		if (!this.radiusControl.stepDistance(isUp, this.radius)) {
			if (isUp)
				FileUtils.playUpperLimit();
			else
				FileUtils.playLowerLimit();
			return;
		}
		this.needsLoad = true;
		this.loadStops();
	}

	@Override
	protected void onDestroy() {
		if (this.loaderThread != null)
			this.loaderThread.interrupt();
		super.onDestroy();
	}
}
