/*
 * Click handler that calls stepWalkerIndex with false; the increase listener passes true.
 */
package org.cyvaro.avigenie.activity;

import android.view.View;

final class NearbyDecreaseMovementClickListener implements View.OnClickListener
{
  final NearbyActivity activity;

  @Override
  public final void onClick(View view)
  {
    this.activity.stepWalkerIndex(false);
  }

  NearbyDecreaseMovementClickListener(NearbyActivity activity)
  {
    this.activity = activity;
  }
}
