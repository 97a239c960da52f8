/*
 * Dismisses the dialog on any button click, then calls finish on MapDownloadActivity to leave the
 * download screen.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class CloseDownloadPromptListener implements DialogInterface.OnClickListener {
	
	final MapDownloadActivity activity;
	
	CloseDownloadPromptListener(MapDownloadActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.finish();
	}
}
