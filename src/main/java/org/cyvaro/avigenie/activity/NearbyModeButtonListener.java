/*
 * Moves the explore view on to its next mode on each button press, then rebuilds the list for that
 * mode and refreshes the dialog. Mode 0 shows geocoded places. When that list cannot be built, the
 * mode moves on to 1 and the compass list is used, as it is for every other mode.
 */
package org.cyvaro.avigenie.activity;

import android.view.View;
import android.widget.Button;

import org.cyvaro.avigenie.FileUtils;
import org.cyvaro.avigenie.dialog.ExploreDialog;

final class NearbyModeButtonListener implements View.OnClickListener
{
    final NearbyActivity             activity;
    private final Button        button;
    private final ExploreDialog dialog;


    NearbyModeButtonListener(
        NearbyActivity a, Button b, ExploreDialog d)
    {
        activity = a;
        button   = b;
        dialog   = d;
    }


    public final void onClick(View v)
    {
        activity.exploreMode++;

        // Wraps around, so with 3 labels the mode runs 0, 1, 2, 0.
        activity.exploreMode = activity.exploreMode %
                               activity.exploreZoomLabels.length;

        boolean usingCompass = true;

        if(activity.exploreMode == 0)
        {
            boolean success = activity.buildGeocodeList(
                activity.explorePlace.toLocation(), activity.exploreTitle
            );

            if(success)
            {
                usingCompass = false;
            }
            else
            {
                activity.exploreMode++;
            }
        }

        if(usingCompass)
        {
            activity.buildCompassList(activity.explorePlace.toLocation());
        }

        // The button shows the label for the mode the next press would give. For example, in mode
        // 2 of 3 it shows label 0.
        final int mode =
            (activity.exploreMode + 1) % activity.exploreZoomLabels.length;

        button.setText(activity.exploreZoomLabels[mode]);

        dialog.setTitle(
            FileUtils.formatText(
                FileUtils.getDefault(),
                FileUtils.cleanText(activity.exploreTitle)
            )
        );

        dialog.setItems(activity.exploreItems);

        // Keeps the previous row when the new list is long enough and otherwise falls back to its
        // last item.
        final int idx = Math.min(
            activity.exploreItems.size()-1, activity.exploreSkipCount
        );

        dialog.setSelectedPosition(idx);
        dialog.requestListFocus();
    }

}
