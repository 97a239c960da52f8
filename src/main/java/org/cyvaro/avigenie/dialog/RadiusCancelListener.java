/*
 * Tells the radius picker's callback that no choice was made when the dialog is cancelled, for
 * example with the back key.
 */
package org.cyvaro.avigenie.dialog;

import android.content.DialogInterface;

final class RadiusCancelListener implements DialogInterface.OnCancelListener {
    final RadiusPickerBuilder owner;

    RadiusCancelListener(RadiusPickerBuilder owner) {
        this.owner = owner;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        owner.listener.onCancelled();
    }
}
