/*
 * Forwards the screen-on and screen-off broadcasts to the nearby screen it was built with; any
 * other action is ignored.
 */
package org.cyvaro.avigenie.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells the nearby screen when the screen turns on or off.
 */
final class ScreenStateReceiver extends BroadcastReceiver
{
    final NearbyActivity activity;

    ScreenStateReceiver(NearbyActivity a)
    {
        activity = a;
    }


    public final void onReceive(Context context, Intent intent)
    {
        // Calling equals on the constant, not on the action, avoids a null pointer when the intent
        // has no action.
        if(Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
        {
            activity.onScreenOn();
        }
        else if(Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
        {
            activity.onScreenOff();
        }
    }

}
