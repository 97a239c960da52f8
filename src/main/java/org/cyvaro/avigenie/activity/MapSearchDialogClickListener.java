/*
 * Dismisses the dialog, then passes the chosen row index and the activity to the static
 * onCityActionChosen handler.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class MapSearchDialogClickListener implements DialogInterface.OnClickListener
{
  final MapSearchActivity activity;

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
    MapSearchActivity.onCityActionChosen(this.activity, which);
  }

  MapSearchDialogClickListener(MapSearchActivity activity)
  {
    this.activity = activity;
  }
}
