package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

/**
 * Dismisses the notification dialog and asks the activity to start the download again.
 */
final class MapDownloadNotificationRetryListener implements DialogInterface.OnClickListener {
	final MapDownloadNotificationActivity activity;

	@Override
	public final void onClick(DialogInterface dialogInterface, int index) {
		dialogInterface.dismiss();
		MapDownloadNotificationActivity.retryDownload(this.activity);
	}

	MapDownloadNotificationRetryListener(MapDownloadNotificationActivity activity) {
		this.activity = activity;
	}
}
