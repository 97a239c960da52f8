/*
 * Handles a tap on a row of the explore list. The tapped place becomes the new centre, and the
 * navigator is moved there when one exists. The list is then rebuilt around that place, as
 * geocoded places in mode 0 and as compass entries in any other mode. On success the dialog gets
 * the new title and items and keeps the tapped row selected. On failure an error is signalled and
 * the dialog is left unchanged.
 */
package org.cyvaro.avigenie.activity;

import android.location.Location;
import android.view.View;
import android.widget.AdapterView;

import org.cyvaro.avigenie.FileUtils;
import org.cyvaro.avigenie.dialog.ExploreDialog;
import org.cyvaro.avigenie.places.GeoPoint;

final class NearbyItemClickListener implements AdapterView.OnItemClickListener
{
    final NearbyActivity             activity;
    private final ExploreDialog dialog;


    NearbyItemClickListener(NearbyActivity a, ExploreDialog d)
    {
        activity = a;
        dialog   = d;
    }


    public final void onItemClick(AdapterView<?> parent, View view,
                                  int position, long id)
    {
        // Stored so the rebuilt list can reselect the same row.
        activity.exploreSkipCount         = position;
        final GeoPoint point = (GeoPoint)activity.placeList.get(position);
        final Location location = point.toLocation();

        if(activity.navigator != null) activity.navigator.updateLocation(location,false);

        boolean success =
              activity.exploreMode == 0
            ? activity.buildGeocodeList(location, point.getName())
            : activity.buildCompassList(location);

        if(success)
        {
           dialog.setTitle(
                FileUtils.formatText(
                    FileUtils.getDefault(),
                    FileUtils.cleanText(activity.exploreTitle)
                )
            );

            dialog.setItems(activity.exploreItems);

            // Clamped to the last item. For example, position 7 in a rebuilt list of 5 items
            // selects index 4, and an empty list gives -1.
            final int idx = Math.min(
                activity.exploreItems.size()-1, activity.exploreSkipCount
            );

            dialog.setSelectedPosition(idx);
            dialog.requestListFocus();
        }
        else
        {
            FileUtils.signalError();
        }
    }

}
