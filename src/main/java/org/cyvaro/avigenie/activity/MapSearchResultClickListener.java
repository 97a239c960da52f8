/*
 * Handles a pick in the city choice dialog: it removes that dialog, stores the chosen cityResults
 * entry as selectedPlace and then shows the city action dialog. The row index must be valid in
 * cityResults.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

import org.cyvaro.avigenie.places.Place;

final class MapSearchResultClickListener implements DialogInterface.OnClickListener
{
  final MapSearchActivity activity;

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    this.activity.removeDialog(this.activity.cityChoiceDialogId);
    this.activity.selectedPlace = ((Place)this.activity.cityResults.get(which));
    this.activity.showDialog(this.activity.cityActionDialogId);
  }

  MapSearchResultClickListener(MapSearchActivity activity)
  {
    this.activity = activity;
  }
}
