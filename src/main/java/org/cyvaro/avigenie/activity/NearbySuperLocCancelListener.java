/*
 * On cancel, removes dialog 6 so that it is built again next time, then refreshes the activity's
 * preference summaries.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class NearbySuperLocCancelListener implements DialogInterface.OnCancelListener
{
  final NearbyActivity activity;

  @Override
  public final void onCancel(DialogInterface dialog)
  {
    this.activity.removeDialog(6);
    this.activity.updatePrefSummaries();
  }

  NearbySuperLocCancelListener(NearbyActivity activity)
  {
    this.activity = activity;
  }
}
