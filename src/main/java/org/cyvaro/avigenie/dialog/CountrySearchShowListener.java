/*
 * Once the country search dialog is shown, focuses its text box and asks the input method to show
 * the soft keyboard.
 */
package org.cyvaro.avigenie.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.cyvaro.avigenie.R;

final class CountrySearchShowListener implements DialogInterface.OnShowListener {
    final CountrySearchDialog owner;

    CountrySearchShowListener(CountrySearchDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        EditText searchBox = (EditText) owner.findViewById(R.id.country_search_edit);
        searchBox.requestFocus();
        // Runs in onShow because the window must be visible for the keyboard request;
        // SHOW_IMPLICIT makes it a non-forced request.
        InputMethodManager manager = (InputMethodManager) owner.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT);
    }
}
