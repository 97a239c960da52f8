/*
 * Forwards a click on the search button to the dialog's submitSearch, which closes the dialog and
 * reports the typed text.
 */
package org.cyvaro.avigenie.dialog;

import android.view.View;

final class CountrySearchClickListener implements View.OnClickListener {
    final CountrySearchDialog owner;

    CountrySearchClickListener(CountrySearchDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        owner.submitSearch();
    }
}
