/*
 * Dismisses and removes dialog 4 so that it is built again next time, then sets the walker index
 * to the chosen row index.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class NearbyDialogClickListener implements DialogInterface.OnClickListener
{
  final NearbyActivity activity;

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
    this.activity.removeDialog(4);
    this.activity.setWalkerIndex(which);
  }

  NearbyDialogClickListener(NearbyActivity activity)
  {
    this.activity = activity;
  }
}
