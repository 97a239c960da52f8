/*
 * Builds a single-choice list of formatted distances, one per distance setting from 0 up to the
 * maximum. The pick or a cancel is routed to a RadiusPickerCallback.
 */
package org.cyvaro.avigenie.dialog;

import android.app.AlertDialog;
import android.content.Context;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.ValueHolder;

public final class RadiusPickerBuilder {
    AVIGenieApplication app = null;
    Context context = null;
    RadiusPickerCallback listener = null;

    public RadiusPickerBuilder(AVIGenieApplication app, Context context, RadiusPickerCallback callback) {
        this.app = app;
        this.context = context;
        listener = callback;
    }

    public final AlertDialog buildDialog() {
        AlertDialog.Builder bld = new AlertDialog.Builder(context);

        ValueHolder holder = app.newDistanceSetting(0);
        // Each label is stored at the index of its setting value, so a row position matches its
        // value; the array has room for values 0 through the maximum.
        String[] selectList = new String[app.newMaxDistanceSetting().getValue() + 1];
        do {
            selectList[holder.getValue()] = app.formatDistance(holder);
        } while (app.stepDistance(true, holder));

        bld.setTitle(R.string.dlg_title_radius);
        // Row 0 is preselected.
        bld.setSingleChoiceItems(selectList, 0, new RadiusClickListener(this));
        bld.setOnCancelListener(new RadiusCancelListener(this));

        return bld.create();
    }
}
