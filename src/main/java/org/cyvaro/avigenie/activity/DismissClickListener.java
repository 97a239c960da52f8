/*
 * Dismisses the dialog on any button click and does nothing else; the ManageSpaceActivity field is
 * unused here.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
	
	final ManageSpaceActivity activity;
	
	DismissClickListener(ManageSpaceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();				
	}
}
