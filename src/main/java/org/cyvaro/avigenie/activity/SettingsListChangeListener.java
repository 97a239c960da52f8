/*
 * Updates a list preference's summary to show the label of the chosen entry, then lets the change
 * be saved.
 */
package org.cyvaro.avigenie.activity;

import android.preference.ListPreference;
import android.preference.Preference;

final class SettingsListChangeListener implements Preference.OnPreferenceChangeListener
{

    final SettingsActivity activity;


    SettingsListChangeListener(SettingsActivity a)
    {
        activity = a;
    }


    public final boolean onPreferenceChange(final Preference preference,
                                            Object newValue)
    {
        final ListPreference listPreference = (ListPreference)preference;
        // The value is read as an index into the entries, so "0" shows the first label; an
        // out-of-range index throws.
        final int  idx = Integer.valueOf((String)newValue);
        listPreference.setSummary(listPreference.getEntries()[idx]);

        return true;
    }

}
