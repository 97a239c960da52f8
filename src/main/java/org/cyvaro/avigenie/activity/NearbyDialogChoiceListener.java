/*
 * Dismisses the dialog and passes the chosen row index to handleExternalLocationChoice, the same
 * method that receives -1 when that dialog is cancelled.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class NearbyDialogChoiceListener implements DialogInterface.OnClickListener
{
  final NearbyActivity activity;

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
    this.activity.handleExternalLocationChoice(which);
  }

  NearbyDialogChoiceListener(NearbyActivity activity)
  {
    this.activity = activity;
  }
}
