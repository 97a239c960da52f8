/*
 * Dismisses the dialog and applies the chosen row index as the activity's heading type.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class NearbyDialogOptionListener implements DialogInterface.OnClickListener
{
  final NearbyActivity activity;

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
    this.activity.applyHeadingType(which);
  }

  NearbyDialogOptionListener(NearbyActivity activity)
  {
    this.activity = activity;
  }
}
