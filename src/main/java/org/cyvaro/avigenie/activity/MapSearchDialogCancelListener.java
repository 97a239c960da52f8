/*
 * When the city choice dialog is cancelled, it is removed by cityChoiceDialogId so that Android
 * builds it again next time, and then the activity is notified.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class MapSearchDialogCancelListener implements DialogInterface.OnCancelListener
{
  final MapSearchActivity activity;

  @Override
  public final void onCancel(DialogInterface dialog)
  {
    this.activity.removeDialog(this.activity.cityChoiceDialogId);
    MapSearchActivity.onCityChoiceCancelled(this.activity);
  }

  MapSearchDialogCancelListener(MapSearchActivity activity)
  {
    this.activity = activity;
  }
}
