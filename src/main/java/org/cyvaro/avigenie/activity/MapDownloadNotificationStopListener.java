/*
 * Dialog button handler. The click index is ignored, so every button wired to it stops the
 * download, through a static activity helper that runs after the dialog is dismissed.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

/**
 * Dismisses the notification dialog, stops the download and closes the activity.
 */
final class MapDownloadNotificationStopListener implements DialogInterface.OnClickListener {
	final MapDownloadNotificationActivity activity;

	@Override
	public final void onClick(DialogInterface dialogInterface, int index) {
		dialogInterface.dismiss();
		MapDownloadNotificationActivity.stopDownloadAndFinish(this.activity);
	}

	MapDownloadNotificationStopListener(MapDownloadNotificationActivity activity) {
		this.activity = activity;
	}
}
