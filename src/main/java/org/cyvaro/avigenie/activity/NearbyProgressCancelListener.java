package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

/**
 * Cancels the running progress work, then removes dialog 9.
 */
final class NearbyProgressCancelListener implements DialogInterface.OnCancelListener
{
  final NearbyActivity activity;

  @Override
  public final void onCancel(DialogInterface dialog)
  {
    this.activity.setNavigationMode(true);
    this.activity.removeDialog(9);
  }

  NearbyProgressCancelListener(NearbyActivity activity)
  {
    this.activity = activity;
  }
}
