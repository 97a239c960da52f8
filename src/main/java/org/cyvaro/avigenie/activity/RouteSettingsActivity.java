/*
 * Shows the route preferences, stored in the application's named preferences file. Turning
 * pedestrian mode on disables route optimization and the road-type options. onCreate and every
 * click on the pedestrian checkbox re-apply that state. The optimization list shows its chosen
 * entry as its summary when the screen opens, and later changes go to RouteSettingsChangeListener.
 */
package org.cyvaro.avigenie.activity;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.R;

public class RouteSettingsActivity extends PreferenceActivity {

	private AVIGenieApplication app = null;

	@Override
	protected void onCreate(Bundle icicle) {

		super.onCreate(icicle);
		app = (AVIGenieApplication) this.getApplicationContext();
		this.setTitle(R.string.title_route_settings);

		PreferenceManager prefMgr = this.getPreferenceManager();
		// This must come before addPreferencesFromResource so that the loaded preferences read and
		// write the app's file rather than the default one.
		prefMgr.setSharedPreferencesName(this.app.getPrefsName());

		this.addPreferencesFromResource(R.xml.route_settings);

		ListPreference lp;

		lp = (ListPreference) this
				.findPreference(this
						.getString(R.string.settings_key_route_optimization_index));

		lp.setSummary(lp.getEntry());
		this.updateEnabledStates();

		lp = (ListPreference) this
				.findPreference(this
						.getString(R.string.settings_key_route_optimization_index));
		lp.setOnPreferenceChangeListener(new RouteSettingsChangeListener(this));
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen screen,
			Preference preference) {
		boolean rc = super.onPreferenceTreeClick(screen, preference);

		// The checkbox has already toggled when this runs, so updateEnabledStates reads its new
		// state.
		if (preference.getKey().equals(
				getString(R.string.settings_key_pedestrian_mode)))
			this.updateEnabledStates();
		return rc;
	}

	private void updateEnabledStates() {

		// The options are enabled exactly when pedestrian mode is unchecked.
		boolean enabled = !((CheckBoxPreference) this
				.findPreference(getString(R.string.settings_key_pedestrian_mode)))
				.isChecked();

		// findPreference's result is used without a null check, so each key listed here must name
		// a preference in route_settings.
		int[] ids = { R.string.settings_key_route_optimization_index,
				R.string.settings_key_route_highways,
				R.string.settings_key_route_highways,
				R.string.settings_key_route_unpaved,
				R.string.settings_key_route_toll_roads,
				R.string.settings_key_route_ferries
		};

		for (int id : ids) {
			this.findPreference(getString(id)).setEnabled(enabled);
		}

		return;
	}
}
