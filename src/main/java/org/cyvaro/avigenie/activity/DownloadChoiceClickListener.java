/*
 * Dismisses the storage choice dialog, then hands the clicked index which to
 * MapDownloadActivity.useSelectedStorage together with the activity.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class DownloadChoiceClickListener implements DialogInterface.OnClickListener {
	
	final MapDownloadActivity activity;
	
	DownloadChoiceClickListener(MapDownloadActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		MapDownloadActivity.useSelectedStorage(activity, which);
	}
}
