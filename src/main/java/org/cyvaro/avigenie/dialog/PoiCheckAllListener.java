/*
 * Toggles every POI category. It is built with the state just applied and asks for the opposite,
 * so each click flips between all checked and none.
 */
package org.cyvaro.avigenie.dialog;

import android.view.View;

final class PoiCheckAllListener implements View.OnClickListener {
    final PoiTypeDialog owner;
    private final boolean checkAll;

    PoiCheckAllListener(PoiTypeDialog owner, boolean doCheckAll) {
        this.owner = owner;
        checkAll = doCheckAll;
    }

    @Override
    public final void onClick(View view) {
        owner.setAllChecked(!checkAll);
    }
}
