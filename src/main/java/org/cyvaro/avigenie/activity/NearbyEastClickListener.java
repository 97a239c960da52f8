/*
 * Clears the navigator's points if a navigator is bound, then walks with true and 16; the west
 * button uses false and 16.
 */
package org.cyvaro.avigenie.activity;

import android.view.View;

final class NearbyEastClickListener implements View.OnClickListener
{
  final NearbyActivity activity;

  @Override
  public final void onClick(View view)
  {
    if (this.activity.navigator != null)
      this.activity.navigator.clearPoints();
    this.activity.walkLocation(true, 16);
  }

  NearbyEastClickListener(NearbyActivity activity)
  {
    this.activity = activity;
  }
}
