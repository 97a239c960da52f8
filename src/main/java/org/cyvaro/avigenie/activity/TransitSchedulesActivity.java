package org.cyvaro.avigenie.activity;

import android.app.Dialog;
import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.transit.TransitDatabase;
import org.cyvaro.avigenie.transit.TransitRouteTime;
import org.cyvaro.avigenie.transit.TransitStop;

/**
 * Lists the departures of the route and headsign at the stop, followed by the rows that move to
 * the next and the previous day.
 */
public class TransitSchedulesActivity extends ListActivity {

	/**
	 * 0 at start; each "tomorrow" row adds 1 and each "yesterday" row subtracts 1, with no bound.
	 */
	int dayOffset;
	TransitDatabase database;
	TransitStop stop;
	TransitRouteTime route;
	ArrayList<HashMap<String, String>> schedule;
	private Thread loaderThread;

	@Override
	protected void onCreate(Bundle inIcicle) {

		super.onCreate(inIcicle);

		this.stop = (TransitStop) this.getIntent().getExtras()
				.getParcelable(getString(R.string.nba_key_transit_stop));
		this.route = (TransitRouteTime) this.getIntent().getExtras()
				.getParcelable(getString(R.string.nba_key_transit_route));
		this.database = new TransitDatabase(this);
		this.schedule = new ArrayList<HashMap<String, String>>();
		this.loadSchedule();
	}

	private void loadSchedule() {
		// Dialog 0 is the progress dialog; onCreateDialog returns it for every id.
		this.showDialog(0);
		// A new thread on each load; the earlier one is not waited for, and only the latest is
		// interrupted in onDestroy.
		this.loaderThread = new TransitSchedulesLoaderThread(this);
		this.loaderThread.start();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return TransitRoutesActivity.progressDialog(this);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		super.onListItemClick(l, v, position, id);

		// The last two rows are "tomorrow" and "yesterday"; a time row does nothing.
		if (position == this.schedule.size() - 2)
			this.dayOffset++;
		else if (position == this.schedule.size() - 1)
			this.dayOffset--;
		else
			return;
		// Reloads with the new offset; e.g. two "tomorrow" taps load offset 2.
		this.loadSchedule();
	}

	@Override
	protected void onDestroy() {
		// Interrupts a load still running once the activity is going away.
		if (this.loaderThread != null)
			this.loaderThread.interrupt();
		super.onDestroy();
	}
}
