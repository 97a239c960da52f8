/*
 * Reads a location from the starting intent and asks the transit database for the nearby systems.
 * It then shows one of three alert dialogs, or a progress dialog while a loader thread fills the
 * list. Choosing a row opens that system in the database and starts the stops screen with the same
 * location; a system that reports UNAVAILABLE gets an alert instead. The dialog id decides what
 * onCreateDialog builds, and the loader thread is interrupted when the screen is destroyed.
 */
package org.cyvaro.avigenie.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.transit.Metroplex;
import org.cyvaro.avigenie.transit.ServiceStatus;
import org.cyvaro.avigenie.transit.TransitDatabase;

/**
 * Lists the transit systems near the location and opens the stops of the chosen one.
 */
public class TransitSelectActivity extends ListActivity {

	// Dialog ids: 0 is the progress dialog.
	private final int noDataDialogId = 1;
	private final int noneNearbyDialogId = 2;
	private final int unavailableDialogId = 3;

	TransitDatabase database;
	Location location;
	ArrayList<Metroplex> metroplexes;
	private Thread loaderThread;

	@Override
	protected void onCreate(Bundle inIcicle) {

		super.onCreate(inIcicle);

		this.location = (Location) this.getIntent().getParcelableExtra(
				getString(R.string.key_iac_review_location));
		this.database = new TransitDatabase(this);

		// Without a location there is nothing to search, so the same no-data alert is shown and
		// metroplexes stays null.
		if (this.location == null) {
			this.showDialog(noDataDialogId);
			return;
		}
		// null means the list of systems is not on storage yet (its download has just started).
		this.metroplexes = this.database.findNearbyMetroplexes(this.location);
		if (this.metroplexes == null)
			this.showDialog(noDataDialogId);
		else if (this.metroplexes.isEmpty())
			this.showDialog(noneNearbyDialogId);
		else {
			// Id 0 matches none of the alert ids, so onCreateDialog reaches its default case, the
			// shared progress dialog.
			this.showDialog(0);
			this.loaderThread = new TransitSelectLoaderThread(this);
			this.loaderThread.start();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// The case labels can be these fields because they are final ints set from constants.
		switch (id) {

		case noDataDialogId:
			builder.setMessage(R.string.transit_dlg_no_data);
			builder.setPositiveButton(R.string.ok_button_txt, new TransitSelectBackClickListener(this));
			builder.setOnCancelListener(new TransitSelectCancelListener(this));
			return builder.create();

		case noneNearbyDialogId:
			builder.setMessage(R.string.transit_dlg_none_nearby);
			builder.setPositiveButton(R.string.ok_button_txt, new TransitSelectNoneNearbyClickListener(this));
			builder.setOnCancelListener(new TransitSelectNoneNearbyCancelListener(this));
			return builder.create();

		case unavailableDialogId:
			builder.setMessage(R.string.transit_dlg_unavailable);
			builder.setPositiveButton(R.string.ok_button_txt, new TransitSelectDialogClickListener(this));
			builder.setOnCancelListener(new TransitSelectDialogCancelListener(this));
			return builder.create();

		default:
			return TransitRoutesActivity.progressDialog(this);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		super.onListItemClick(l, v, position, id);

		// Opens the system's file; EXPIRED and PREMATURE still show its stops.
		if (this.database.loadMetroplex(this.metroplexes.get(position)) == ServiceStatus.UNAVAILABLE) {
			this.showDialog(unavailableDialogId);
			return;
		}

		final Intent intent = new Intent(this, TransitStopsActivity.class);
		// The stops screen reads the location under the same key this screen read it from.
		intent.putExtra(getString(R.string.key_iac_review_location), this.location);
		this.startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		// The thread is null when no load was started, as for the two alert cases in onCreate.
		if (this.loaderThread != null)
			this.loaderThread.interrupt();
		super.onDestroy();
	}
}
