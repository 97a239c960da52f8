/*
 * Submits the search when the soft keyboard's search action fires in the country search box.
 */
package org.cyvaro.avigenie.dialog;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class CountrySearchEditorListener implements TextView.OnEditorActionListener {
    final CountrySearchDialog owner;

    CountrySearchEditorListener(CountrySearchDialog owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            owner.submitSearch();
            // Returning true marks the action as consumed; any other action returns false and
            // keeps the default handling.
            return true;
        }
        return false;
    }
}
