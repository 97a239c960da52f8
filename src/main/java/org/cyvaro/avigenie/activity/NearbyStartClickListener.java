package org.cyvaro.avigenie.activity;

import android.view.View;

/**
 * Steps the walker index with true on click.
 */
final class NearbyStartClickListener implements View.OnClickListener
{
  final NearbyActivity activity;

  @Override
  public final void onClick(View view)
  {
    this.activity.stepWalkerIndex(true);
  }

  NearbyStartClickListener(NearbyActivity activity)
  {
    this.activity = activity;
  }
}
