/*
 * Dialog click handler that dismisses the dialog and then finishes MapDownloadActivity, so any
 * button press ends the download screen.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class CloseDownloadNoticeListener implements DialogInterface.OnClickListener {
	
	final MapDownloadActivity activity;
	
	CloseDownloadNoticeListener(MapDownloadActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Close activity
		dialog.dismiss();
		activity.finish();
	}
}
