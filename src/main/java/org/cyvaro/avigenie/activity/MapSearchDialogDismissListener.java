/*
 * Handles cancel, not dismiss: it dismisses the cancelled dialog and then tells the activity that
 * the city action was cancelled.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class MapSearchDialogDismissListener implements DialogInterface.OnCancelListener
{
  final MapSearchActivity activity;

  @Override
  public final void onCancel(DialogInterface dialog)
  {
    dialog.dismiss();
    MapSearchActivity.onCityActionCancelled(this.activity);
  }

  MapSearchDialogDismissListener(MapSearchActivity activity)
  {
    this.activity = activity;
  }
}
