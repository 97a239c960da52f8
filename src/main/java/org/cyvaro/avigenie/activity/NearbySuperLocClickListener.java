/*
 * Handles a pick from dialog 6: it removes the dialog and then, only if recentList is not null,
 * navigates to the chosen SuperLoc and refreshes the preference summaries. A null list leaves only
 * the dialog removed.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

import org.cyvaro.avigenie.SuperLoc;

final class NearbySuperLocClickListener implements DialogInterface.OnClickListener
{
  final NearbyActivity activity;

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    this.activity.removeDialog(6);
    if (this.activity.recentList != null)
    {
      this.activity.navigateToTarget((SuperLoc)this.activity.recentList.get(which));
      this.activity.updatePrefSummaries();
    }
  }

  NearbySuperLocClickListener(NearbyActivity activity)
  {
    this.activity = activity;
  }
}
