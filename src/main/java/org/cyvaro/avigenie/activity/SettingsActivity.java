/*
 * Shows the main preferences, bound to the application's named preferences file before the XML is
 * loaded. The route settings entry gets a click listener, and openRouteSettings starts
 * RouteSettingsActivity. The synthesizer list is filled from the application's TTS engine list.
 * The route guidance provider list gets a change listener and shows its chosen entry as its
 * summary.
 */
package org.cyvaro.avigenie.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.ListHolder;
import org.cyvaro.avigenie.R;

public class SettingsActivity extends PreferenceActivity {

	AVIGenieApplication app = null;

	@Override
	protected void onCreate(Bundle icicle) {

		super.onCreate(icicle);
		this.app = (AVIGenieApplication) this.getApplicationContext();
		this.setTitle(R.string.title_settings);

		PreferenceManager prefMgr = this.getPreferenceManager();
		// Setting the file name before addPreferencesFromResource makes these preferences use the
		// app's file.
		prefMgr.setSharedPreferencesName(app.getPrefsName());

		addPreferencesFromResource(R.xml.main_settings);

		Preference routeSettings = this
				.findPreference(this
						.getString(R.string.settings_key_route_settings));

		// The route settings and synthesizer entries are null-checked, so the XML may leave them
		// out. The provider entry is not checked and must be present.
		if (routeSettings != null)
			routeSettings.setOnPreferenceClickListener(new SettingsClickListener(this));

		ListPreference voiceSelectionPref = (ListPreference) findPreference(this
				.getString(R.string.settings_key_choose_synth));

		// The synthesizer choice is filled at run time: the values come from the packages and the
		// labels from items, and the two must line up by index.
		if (voiceSelectionPref != null) {

			final ListHolder list = this.app.getTtsEngines();

			// Each toArray call fills a presized CharSequence array, so two engines give two
			// values and two labels, with index 0 of each describing the same engine.
			final CharSequence[] values = (CharSequence[]) list.values
					.toArray(new CharSequence[list.values.size()]);

			final CharSequence[] entries = (CharSequence[]) list.items
					.toArray(new CharSequence[list.items.size()]);

			voiceSelectionPref.setEntryValues(values);
			voiceSelectionPref.setEntries(entries);
			voiceSelectionPref
					.setOnPreferenceChangeListener(new SettingsChangeListener(
							this));
		}

		ListPreference providerPref = (ListPreference) findPreference(this
				.getString(R.string.settings_key_rg_provider));
		providerPref
				.setOnPreferenceChangeListener(new SettingsListChangeListener(
						this));

		ListPreference lp;
		lp = (ListPreference) this.findPreference(this
				.getString(R.string.settings_key_rg_provider));
		// The summary shows the entry chosen when the screen opens.
		lp.setSummary(lp.getEntry());
	}

	final void openRouteSettings() {
		// An explicit class intent opens the route preferences as a separate screen.
		final Intent intent = new Intent();

		intent.setClass(this, RouteSettingsActivity.class);
		this.startActivity(intent);
	}
}
