/*
 * Empty handler given when the neutral button is added; the dialog later sets that button's View
 * click handler directly.
 */
package org.cyvaro.avigenie.dialog;

import android.content.DialogInterface;

final class PoiNoOpClickListener implements DialogInterface.OnClickListener {
    final PoiTypeDialog owner;

    PoiNoOpClickListener(PoiTypeDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
