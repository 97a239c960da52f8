/*
 * Opens the system Wi-Fi settings screen for a result with request code 1, so MapDownloadActivity
 * receives that code in onActivityResult when the user returns.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class WifiSettingsClickListener implements DialogInterface.OnClickListener {
	
	final MapDownloadActivity activity;
	
	WifiSettingsClickListener(MapDownloadActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.startActivityForResult(new Intent(
				Settings.ACTION_WIFI_SETTINGS), 1);
	}
}
