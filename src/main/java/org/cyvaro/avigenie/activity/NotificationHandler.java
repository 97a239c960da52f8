/*
 * Handler that acts on message 0 by posting a status-bar notification saying new maps are
 * available. Tapping the notification opens MapDownloadActivity. Any other message code is
 * ignored. Because the same id is used each time, a repost replaces the earlier notification.
 */
package org.cyvaro.avigenie.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import org.cyvaro.avigenie.R;

final class NotificationHandler extends Handler
{
    final NearbyActivity activity;

    NotificationHandler(NearbyActivity a)
    {
        activity = a;
    }


    @Override
    public final void handleMessage(Message msg)
    {
        switch(msg.what)
        {
        case 0:
            final String title = activity.getString(R.string.maps_new_available);
            final Notification notification = new Notification(
                R.drawable.icon, title, System.currentTimeMillis()
            );

            final Intent          mapsIntent = new Intent(activity, MapDownloadActivity.class);
            // With request code 0 and flags 0, an existing matching PendingIntent is returned as
            // it is instead of being updated.
            final PendingIntent   returnIntent = PendingIntent.getActivity(activity,
                    0,
                    mapsIntent,
                    0);

            // The notification text comes from the string resources, so the title and body follow
            // the device locale.
            notification.setLatestEventInfo(
                activity,
                title,
                activity.getString(R.string.maps_update_select_to_update),
                returnIntent
            );

            ((NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE))
            .notify(R.id.maps_available_id, notification);
            break;
        }
    }

}
