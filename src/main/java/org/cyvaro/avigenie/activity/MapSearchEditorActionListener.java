/*
 * Keyboard action handler. The search key hides the soft keyboard from the search field, runs the
 * search and returns true to consume the event. Any other action returns false, so default
 * handling goes on.
 */
package org.cyvaro.avigenie.activity;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.cyvaro.avigenie.FileUtils;
import org.cyvaro.avigenie.R;

final class MapSearchEditorActionListener implements TextView.OnEditorActionListener
{
  final MapSearchActivity activity;

  @Override
  public final boolean onEditorAction(TextView view, int actionId, KeyEvent event)
  {
    if (actionId == EditorInfo.IME_ACTION_SEARCH)
    {
      FileUtils.hideKeyboard(this.activity, this.activity.findViewById(R.id.mapsearch_edittext_search));
      this.activity.runSearch();
      return true;
    }
    return false;
  }

  MapSearchEditorActionListener(MapSearchActivity activity)
  {
    this.activity = activity;
  }
}
