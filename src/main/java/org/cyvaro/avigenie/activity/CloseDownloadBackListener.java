/*
 * Closes the map download screen when its dialog is cancelled: it dismisses the dialog, then
 * finishes MapDownloadActivity.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class CloseDownloadBackListener implements DialogInterface.OnCancelListener {
	
	final MapDownloadActivity activity;
	
	CloseDownloadBackListener(MapDownloadActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();
		activity.finish();
	}
}
