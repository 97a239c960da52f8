/*
 * Dismisses the dialog on click and sends MapDownloadActivity back to storage selection by calling
 * its static selectStorage.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class RetryDownloadPromptListener implements DialogInterface.OnClickListener {
	
	final MapDownloadActivity activity;
	
	RetryDownloadPromptListener(MapDownloadActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		MapDownloadActivity.selectStorage(activity);
	}
}
