/*
 * Caches a category row's checkbox and label so recycled rows skip repeated view lookups.
 */
package org.cyvaro.avigenie.dialog;

import android.widget.CheckBox;
import android.widget.TextView;

final class PoiViewHolder {
    final PoiTypeAdapter adapter;
    CheckBox checkBox;
    TextView label;

    PoiViewHolder(PoiTypeAdapter adapter) {
        this.adapter = adapter;
    }
}
