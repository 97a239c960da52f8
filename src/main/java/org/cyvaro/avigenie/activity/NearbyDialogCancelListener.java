/*
 * On cancel, removes dialog 4 from the activity so it is built again rather than reused the next
 * time it is shown.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class NearbyDialogCancelListener implements DialogInterface.OnCancelListener
{
  final NearbyActivity activity;

  @Override
  public final void onCancel(DialogInterface dialog)
  {
    this.activity.removeDialog(4);
  }

  NearbyDialogCancelListener(NearbyActivity activity)
  {
    this.activity = activity;
  }
}
