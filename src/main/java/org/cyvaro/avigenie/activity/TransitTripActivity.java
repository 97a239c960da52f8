/*
 * Shows the stops of one trip. The stop and route come from the intent extras, and a finder thread
 * loads the list under a progress dialog. Tapping a row offers schedules or going to that stop,
 * through a listener that keeps the tapped position. Destroying the screen interrupts the finder.
 */
package org.cyvaro.avigenie.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.transit.StopTime;
import org.cyvaro.avigenie.transit.TransitRouteTime;
import org.cyvaro.avigenie.transit.TransitStop;

/**
 * Lists every stop of the route's trip, with the current stop selected.
 */
public class TransitTripActivity extends ListActivity {

	Context context;
	TransitStop stop;
	TransitRouteTime route;
	ArrayList<StopTime> stopTimes;
	private Thread loaderThread;

	@Override
	protected void onCreate(Bundle inIcicle) {

		super.onCreate(inIcicle);

		this.context = this;
		this.stop = (TransitStop) this.getIntent().getExtras()
				.getParcelable(getString(R.string.nba_key_transit_stop));
		this.route = (TransitRouteTime) this.getIntent().getExtras()
				.getParcelable(getString(R.string.nba_key_transit_route));

		// Dialog 0 is the only dialog this screen shows; onCreateDialog ignores the id and always
		// builds the progress dialog.
		this.showDialog(0);
		this.loaderThread = new TransitStopFinder(this);
		this.loaderThread.start();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return TransitRoutesActivity.progressDialog(this);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// The choice list is built on every tap, so each tap gets a listener holding its own row
		// position.
		super.onListItemClick(l, v, position, id);

		// Choice 0 opens the stop's schedules, choice 1 goes to the stop.
		new AlertDialog.Builder(this).setItems(
				new CharSequence[] { getString(R.string.transit_choice_schedules),
						getString(R.string.transit_choice_goto) },
				new TransitStopClickListener(this, position)).show();
	}

	@Override
	protected void onDestroy() {
		if (this.loaderThread != null)
			this.loaderThread.interrupt();
		super.onDestroy();
	}
}
