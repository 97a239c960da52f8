/*
 * Shows the map announcement preferences stored in a shared-preferences file chosen by map width:
 * MapActivity passes the width in meters as an extra, and the file name comes from
 * app.getAnnouncePrefsName, the same call MapActivity.loadPreferences uses, so both read the same
 * settings.
 */
package org.cyvaro.avigenie.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.R;

/**
 * Displays a preference dialog appropriate to the current map width for the announcer
 */
public class MapAnnouncementSettingsActivity extends PreferenceActivity 
{
	AVIGenieApplication app = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (AVIGenieApplication) getApplicationContext();
		
        String key = getString(R.string.key_iac_map_width);
        Intent intent = getIntent();
        
        // Without the width extra there is no file to choose, so the activity finishes without
        // loading any preferences.
        if (!intent.hasExtra(key)) {
        	this.finish();
        }
        else {
        	float meters = intent.getFloatExtra(key, 0.0F);
        	String announcePrefsName = app.getAnnouncePrefsName(meters);
        	getPreferenceManager().setSharedPreferencesName(announcePrefsName);
            addPreferencesFromResource(R.xml.map_announcement_preferences);	
            this.setTitle(R.string.title_announcement_settings);   
        }
	}
}
