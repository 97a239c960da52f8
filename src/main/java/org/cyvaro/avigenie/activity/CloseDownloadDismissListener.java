/*
 * Dismisses the dialog whose button was clicked and then finishes MapDownloadActivity; the which
 * argument plays no part.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class CloseDownloadDismissListener implements DialogInterface.OnClickListener {
	
	final MapDownloadActivity activity;
	
	CloseDownloadDismissListener(MapDownloadActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.finish();
	}
}
