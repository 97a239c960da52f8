/*
 * Full-screen dialog that takes a country search string and hands it back to the hosting context.
 * The search button and the keyboard's search action both go through submitSearch. A show listener
 * focuses the text box and raises the keyboard.
 */
package org.cyvaro.avigenie.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import org.cyvaro.avigenie.R;

public final class CountrySearchDialog extends Dialog  {
    Context context;
    CountrySearchCallback listener = null;

    public CountrySearchDialog(Context context) {
        super(context);
        this.context = context;
        // The context must implement CountrySearchCallback, or this cast throws ClassCastException
        // at construction.
        listener = (CountrySearchCallback) context;
    }

    @Override
    protected final void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.country_search);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);

        View searchButton = findViewById(R.id.country_search_search_button);
        searchButton.setOnClickListener(new CountrySearchClickListener(this));

        setOnShowListener(new CountrySearchShowListener(this));

        EditText searchBox = (EditText) findViewById(R.id.country_search_edit);
        searchBox.setOnEditorActionListener(new CountrySearchEditorListener(this));
    }

    final void submitSearch() {
        EditText searchBox = (EditText) findViewById(R.id.country_search_edit);
        String search = searchBox.getText().toString().trim();
        // Dismisses before reporting, so the callback runs with the dialog already closing; the
        // text is empty if only spaces were typed.
        dismiss();
        listener.onSearch(search);
    }
}
