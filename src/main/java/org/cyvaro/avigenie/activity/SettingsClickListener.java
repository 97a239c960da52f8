/*
 * Opens the route settings screen when the preference is clicked and returns true to mark the
 * click as handled.
 */
package org.cyvaro.avigenie.activity;

import android.preference.Preference;

final class SettingsClickListener implements
        Preference.OnPreferenceClickListener
{
    final SettingsActivity activity;

    SettingsClickListener(SettingsActivity a)
    {
        activity = a;
    }


    public final boolean onPreferenceClick(final Preference preference)
    {
        activity.openRouteSettings();
        return true;
    }

}
