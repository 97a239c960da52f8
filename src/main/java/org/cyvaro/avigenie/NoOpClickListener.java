/*
 * Dialog click handler that does nothing for any button.
 */
package org.cyvaro.avigenie;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// No op;
	}

}
