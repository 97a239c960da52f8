/*
 * Two-field prompt that asks for a favorite's name and its coordinates. confirm parses the
 * coordinates into a Location before handing control to the base prompt's onConfirm. Invalid
 * coordinates keep the dialog open and show an error.
 */
package org.cyvaro.avigenie.dialog;

import android.content.Context;
import android.location.Location;
import android.widget.EditText;

import org.cyvaro.avigenie.FileUtils;
import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.geo2.LatLonParser;

public final class LatLonPromptDialog extends PromptDialog {
    private Location location = null;

    public LatLonPromptDialog(Context context, PromptCallback listener) {
        super(context, listener);
        setTitle(context.getString(R.string.dlg_title_lat_lon));
        // The base onCreate reads these fields; the non-null second prompt makes the coordinate
        // field appear.
        promptText = context.getString(R.string.prompt_name_favorite);
        secondPromptText = context.getString(R.string.prompt_lat_lon);
    }

    public final Location getLocation() {
        return location;
    }

    @Override
    protected final void confirm() {
        EditText coords = (EditText) findViewById(R.id.generic_prompt_edit_2);
        String coordsString = coords.getText().toString().trim();

        Location loc = LatLonParser.parse(coordsString);
        if (loc == null) {
            FileUtils.showMessage(getContext(), R.string.er_error,
                    R.string.er_invalid_lat_lon, null);
            coords.requestFocus();
        } else {
            // Stored before super.confirm so the callback can read it through getLocation; it
            // stays null until a parse succeeds.
            location = loc;
            super.confirm();
        }
    }
}
