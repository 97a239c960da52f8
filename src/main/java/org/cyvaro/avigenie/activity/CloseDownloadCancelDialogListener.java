/*
 * Finishes MapDownloadActivity when the dialog it is attached to is cancelled, dismissing that
 * dialog first.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class CloseDownloadCancelDialogListener implements DialogInterface.OnCancelListener {
	
	final MapDownloadActivity activity;
	
	CloseDownloadCancelDialogListener(MapDownloadActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();
		activity.finish();
	}
}
