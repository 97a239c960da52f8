/*
 * Clears the navigator's points if a navigator is bound, then walks with false and 15; the north
 * button uses true and 15.
 */
package org.cyvaro.avigenie.activity;

import android.view.View;

final class NearbySouthClickListener implements View.OnClickListener
{
  final NearbyActivity activity;

  @Override
  public final void onClick(View view)
  {
    if (this.activity.navigator != null)
      this.activity.navigator.clearPoints();
    this.activity.walkLocation(false, 15);
  }

  NearbySouthClickListener(NearbyActivity activity)
  {
    this.activity = activity;
  }
}
