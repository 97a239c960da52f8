/*
 * When the multi-choice dialog is cancelled, makes the preference screen match the ticked boxes.
 * checkedItems is indexed in parallel with activity.prefs, so prefs must not be longer than it.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.PreferenceScreen;

final class PreferenceSyncCancelListener implements
        DialogInterface.OnCancelListener
{
    final NearbyActivity activity;
    private final boolean[] checkedItems;
    private final PreferenceScreen screen;


    PreferenceSyncCancelListener(NearbyActivity a, boolean[] ci,
                                 PreferenceScreen s)
    {
        activity = a;
        checkedItems = ci;
        screen = s;
    }


    public final void onCancel(DialogInterface dialog)
    {
        // Removing dialog 12 makes the next showDialog rebuild it instead of reusing the old one.
        activity.removeDialog(12);

        // Item 12 depends on item 11, so unticking 11 forces 12 off as well.
        if(!checkedItems[11])
        {
            checkedItems[12] = false;
        }

        for(int i = 0; i < activity.prefs.length; i++)
        {
            final Preference pref = activity.prefs[i];
            final boolean exists = null != screen.findPreference(pref.getKey());

            // A preference is added only if ticked and absent and removed only if unticked and
            // present; otherwise it is left alone.
            if(!exists && checkedItems[i])
            {
                screen.addPreference(pref);
            }
            else if(exists && !checkedItems[i])
            {
                screen.removePreference(pref);
            }
        }

        activity.updateShowHideSummary();
    }

}
