package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

/**
 * Cancelling this dialog cancels the refresh running in the activity.
 */
final class NearbyDialogCancelRefreshListener implements DialogInterface.OnCancelListener
{
  final NearbyActivity activity;

  @Override
  public final void onCancel(DialogInterface dialog)
  {
    this.activity.handleExternalLocationChoice(-1);
  }

  NearbyDialogCancelRefreshListener(NearbyActivity activity)
  {
    this.activity = activity;
  }
}
