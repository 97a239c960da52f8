/*
 * Dialog button handler that dismisses the dialog and finishes the notification activity, without
 * stopping the download as the stop listener does.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class MapDownloadNotificationFinishListener implements DialogInterface.OnClickListener {
	final MapDownloadNotificationActivity activity;

	@Override
	public final void onClick(DialogInterface dialogInterface, int index) {
		dialogInterface.dismiss();
		this.activity.finish();
	}

	MapDownloadNotificationFinishListener(MapDownloadNotificationActivity activity) {
		this.activity = activity;
	}
}
