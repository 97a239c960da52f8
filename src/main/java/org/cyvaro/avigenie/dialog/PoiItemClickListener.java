/*
 * Mirrors a list row's checked state into the dialog's selectedIndices and checked array, then
 * refreshes the adapter so its checkboxes redraw.
 */
package org.cyvaro.avigenie.dialog;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

final class PoiItemClickListener implements AdapterView.OnItemClickListener {
    final PoiTypeDialog owner;

    PoiItemClickListener(PoiTypeDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        ListView clickListview = (ListView) parent;
        boolean in = clickListview.isItemChecked(pos);
        if (in) {
            owner.selectedIndices.add(pos);
            owner.checked[pos] = true;
        } else {
            // Boxing pos calls remove(Object), which drops the value pos; remove(int) would drop
            // whatever sits at position pos.
            owner.selectedIndices.remove(new Integer(pos));
            owner.checked[pos] = false;
        }
        ((ArrayAdapter) clickListview.getAdapter()).notifyDataSetChanged();
    }
}
