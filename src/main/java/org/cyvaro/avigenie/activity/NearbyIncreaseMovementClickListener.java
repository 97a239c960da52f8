/*
 * Click handler that calls stepWalkerIndex with true; the decrease listener passes false.
 */
package org.cyvaro.avigenie.activity;

import android.view.View;

final class NearbyIncreaseMovementClickListener implements View.OnClickListener
{
  final NearbyActivity activity;

  @Override
  public final void onClick(View view)
  {
    this.activity.stepWalkerIndex(true);
  }

  NearbyIncreaseMovementClickListener(NearbyActivity activity)
  {
    this.activity = activity;
  }
}
