/*
 * On dialog cancellation, dismisses the dialog and then finishes the owning MapDownloadActivity,
 * leaving the download screen.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class CloseDownloadCancelListener implements DialogInterface.OnCancelListener {
	
	final MapDownloadActivity activity;
	
	CloseDownloadCancelListener(MapDownloadActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// close activity
		dialog.dismiss();
		activity.finish();
	}
}
