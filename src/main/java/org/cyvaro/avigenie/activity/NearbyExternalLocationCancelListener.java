package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

/**
 * Cancelling the dialog drops the external location, as an unknown choice does.
 */
final class NearbyExternalLocationCancelListener implements DialogInterface.OnCancelListener
{
  final NearbyActivity activity;

  @Override
  public final void onCancel(DialogInterface dialog)
  {
    // -1 matches no choice, so the same path as an unknown selection runs.
    this.activity.handleExternalLocationChoice(-1);
  }

  NearbyExternalLocationCancelListener(NearbyActivity activity)
  {
    this.activity = activity;
  }
}
