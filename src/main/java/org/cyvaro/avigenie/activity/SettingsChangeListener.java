/*
 * Hands the newly chosen text-to-speech engine name to the application, then accepts the change so
 * the preference stores it.
 */
package org.cyvaro.avigenie.activity;

import android.preference.Preference;

final class SettingsChangeListener implements Preference.OnPreferenceChangeListener
{
    final SettingsActivity activity;

    SettingsChangeListener(SettingsActivity a)
    {
        activity = a;
    }


    public final boolean onPreferenceChange(final Preference preference,
                                            Object newValue)
    {
        // newValue must be a String, or this cast throws ClassCastException.
        activity.app.setTtsEngine((String)newValue);
        return true;
    }

}
