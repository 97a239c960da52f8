/*
 * Offers three destructive maintenance actions: resetting preferences, deleting every app
 * database, and clearing the transit map folder. Each button goes through performAction, which
 * records the button and asks for confirmation. performConfirmedAction then runs the recorded
 * action and sets exitOnStop, so the whole process exits when this screen stops and restarts later
 * with fresh state.
 */
package org.cyvaro.avigenie.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.Button;

import java.io.File;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.FileUtils;
import org.cyvaro.avigenie.R;

public class ManageSpaceActivity extends Activity {

	AVIGenieApplication app = null;
	boolean exitOnStop = false;
	/**
	 * -1 means no button has been chosen yet. Any unmatched id makes performConfirmedAction do
	 * nothing except arm the exit.
	 */
	int selectedButtonId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AVIGenieApplication) getApplication();
		setContentView(R.layout.manage_space);
		Button rd;
		rd = (Button) findViewById(R.id.default_settings_button);
		rd.setOnClickListener(new DefaultSettingsClickListener(this));
		rd = (Button) findViewById(R.id.delete_favorites_button);
		rd.setOnClickListener(new DeleteFavoritesClickListener(this));
		rd = (Button) findViewById(R.id.delete_transit_maps_button);
		rd.setOnClickListener(new DeleteTransitMapsClickListener(this));
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (exitOnStop) {
			// Kills the process after a confirmed action, so nothing already loaded in memory
			// outlives the deleted data.
			System.exit(0);
		}
	}

	final void performAction(int buttonId) {
		selectedButtonId = buttonId;
		// Stays 0 if the button id is not one of the three cases.
		int messageId = 0;
		switch (buttonId) {
		case R.id.default_settings_button:
			messageId = R.string.dlg_prompt_default_settings;
			break;
		case R.id.delete_favorites_button:
			messageId = R.string.dlg_prompt_delete_favorites;
			break;
		case R.id.delete_transit_maps_button:
			messageId = R.string.dlg_prompt_delete_transit_maps;
			break;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dlg_title_warning);
		builder.setMessage(messageId);
		builder.setPositiveButton(R.string.ok_button_txt,
				new ConfirmDialogClickListener(this));
		builder.setNegativeButton(R.string.cancel_button_txt,
				new DismissClickListener(this));
		builder.setOnCancelListener(new DismissCancelListener(this));
		builder.create().show();
	}

	final void performConfirmedAction() {
		switch (selectedButtonId) {
		case R.id.default_settings_button:
			app.resetAllPreferences();
			break;
		case R.id.delete_favorites_button:
			// Deletes every database the app owns, not only the favorites one.
			String[] files = getApplicationContext().databaseList();
			for (String file : files) {
				getApplicationContext().deleteDatabase(file);
			}
			break;
		case R.id.delete_transit_maps_button:
			final File tempFile =
				new File(getExternalFilesDir(null).getAbsolutePath() + "/transit");
			FileUtils.clearDir(tempFile, false);
			break;
		}
		// Set after any confirmed call, even one whose id matched no case.
		exitOnStop = true;
	}

}
