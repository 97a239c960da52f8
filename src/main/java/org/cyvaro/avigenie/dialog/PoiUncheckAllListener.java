/*
 * Clears every POI category selection when the neutral button is clicked, by calling
 * setAllChecked(false) on the dialog.
 */
package org.cyvaro.avigenie.dialog;

import android.view.View;

final class PoiUncheckAllListener implements View.OnClickListener {
    final PoiTypeDialog owner;

    PoiUncheckAllListener(PoiTypeDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        owner.setAllChecked(false);
    }
}
