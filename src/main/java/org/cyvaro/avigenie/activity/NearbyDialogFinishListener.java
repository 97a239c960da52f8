/*
 * Dialog button handler that dismisses the dialog and finishes the activity, whichever button was
 * pressed.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class NearbyDialogFinishListener implements DialogInterface.OnClickListener
{
  final NearbyActivity activity;

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
    this.activity.finish();
  }

  NearbyDialogFinishListener(NearbyActivity activity)
  {
    this.activity = activity;
  }
}
