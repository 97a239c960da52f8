/*
 * Draws each POI category row as a label plus a checkbox. The checked state is read from the
 * dialog's checked array rather than from the list's own choice state. Rows are recycled through a
 * view holder stored as the view's tag.
 */
package org.cyvaro.avigenie.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import org.cyvaro.avigenie.R;

final class PoiTypeAdapter extends ArrayAdapter {
    PoiViewHolder holder;
    final PoiTypeDialog owner;
    String[] labels;

    PoiTypeAdapter(PoiTypeDialog owner, Context context, String[] data) {
        super(context, R.layout.category_list_item, data);
        this.owner = owner;
        this.labels = data;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) owner.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v = view;

        // new views need to be created
        if (v == null) {
            // Inflated without a parent, so layout parameters on the row's root element are not
            // applied.
            v = mInflater.inflate(R.layout.category_list_item, null);

            // set up view holder for faster lookups
            holder = new PoiViewHolder(this);
            holder.checkBox = (CheckBox) v
                    .findViewById(R.id.list_checkbox);
            holder.label = (TextView) v.findViewById(R.id.list_text);
            v.setTag(holder);
        } else {
            holder = (PoiViewHolder) v.getTag();
        }

        // update view
        holder.label.setText(labels[position]);
        // Set again on every bind because a recycled row still carries the previous row's checkbox
        // state.
        holder.checkBox.setChecked(owner.checked[position]);
        return v;
    }
}
