package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

/**
 * Toggles navigation mode back off, then removes the movement dialog (9).
 */
final class NearbyMovementCancelListener implements DialogInterface.OnCancelListener
{
  final NearbyActivity activity;

  @Override
  public final void onCancel(DialogInterface dialog)
  {
    this.activity.setNavigationMode(true);
    // Removed so dialog 9 is built fresh the next time it is shown.
    this.activity.removeDialog(9);
  }

  NearbyMovementCancelListener(NearbyActivity activity)
  {
    this.activity = activity;
  }
}
