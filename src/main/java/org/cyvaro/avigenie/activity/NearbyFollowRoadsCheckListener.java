/*
 * Saves the follow-roads checkbox state to the app's shared preferences under
 * settings_key_follow_roads on every change. commit writes synchronously, on the thread that
 * delivers the change.
 */
package org.cyvaro.avigenie.activity;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import org.cyvaro.avigenie.R;

final class NearbyFollowRoadsCheckListener implements CompoundButton.OnCheckedChangeListener
{
  final NearbyActivity activity;

  @Override
  public final void onCheckedChanged(CompoundButton button, boolean isChecked)
  {
    SharedPreferences.Editor editor = this.activity.app.getPreferences().edit();
    editor.putBoolean(this.activity.getString(R.string.settings_key_follow_roads), isChecked);
    editor.commit();
  }

  NearbyFollowRoadsCheckListener(NearbyActivity activity)
  {
    this.activity = activity;
  }
}
