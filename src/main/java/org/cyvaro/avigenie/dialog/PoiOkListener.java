/*
 * On OK, recomputes the selected category codes from the current selection and passes them to the
 * dialog's SelectionListener.
 */
package org.cyvaro.avigenie.dialog;

import android.content.DialogInterface;

final class PoiOkListener implements DialogInterface.OnClickListener {
    final PoiTypeDialog owner;

    PoiOkListener(PoiTypeDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        owner.rebuildSelection();
        owner.callback.onSelection(owner.selectedIds);
    }
}
