/*
 * Sets a list preference's summary to the label of the newly chosen entry, then accepts the
 * change.
 */
package org.cyvaro.avigenie.activity;

import android.preference.ListPreference;
import android.preference.Preference;

final class RouteSettingsChangeListener implements
        Preference.OnPreferenceChangeListener
{
    final RouteSettingsActivity activity;

    RouteSettingsChangeListener(RouteSettingsActivity a)
    {
        activity = a;
    }


    public final boolean onPreferenceChange(final Preference preference,
                                            Object newValue)
    {
        final ListPreference listPreference = (ListPreference)preference;
        // The stored value must be the entry's index as a string. For example, "2" shows
        // entries[2]; non-numeric text throws NumberFormatException.
        final int  idx = Integer.valueOf((String)newValue);
        listPreference.setSummary(listPreference.getEntries()[idx]);

        // Returning true lets the preference save the new value.
        return true;
    }

}
