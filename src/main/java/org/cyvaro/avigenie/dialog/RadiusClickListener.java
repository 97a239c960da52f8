/*
 * Closes the radius list on a choice and reports the chosen row position, which equals that
 * radius's distance setting value.
 */
package org.cyvaro.avigenie.dialog;

import android.content.DialogInterface;

final class RadiusClickListener implements DialogInterface.OnClickListener {
    final RadiusPickerBuilder owner;

    RadiusClickListener(RadiusPickerBuilder owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        owner.listener.onRadiusSelected(which);
    }
}
