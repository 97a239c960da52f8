/*
 * Dialog button handler that dismisses the dialog, kills this app's own process unless told to
 * keep it alive, and then finishes the activity.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;
import android.os.Process;

final class MapDownloadCompleteClickListener implements DialogInterface.OnClickListener {
	final MapDownloadCompleteActivity activity;
	/**
	 * False makes every button press call killProcess on this process before finish.
	 */
	private final boolean keepProcessAlive;

	@Override
	public final void onClick(DialogInterface dialogInterface, int index) {
		dialogInterface.dismiss();
		if (!this.keepProcessAlive) {
			Process.killProcess(Process.myPid());
		}
		this.activity.finish();
	}

	MapDownloadCompleteClickListener(MapDownloadCompleteActivity activity, boolean keepProcessAlive) {
		this.activity = activity;
		this.keepProcessAlive = keepProcessAlive;
	}
}
