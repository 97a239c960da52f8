/*
 * Full-screen dialog showing a list of strings that repeated setItems calls refill in place. The
 * adapter is made on the first call and reused after that, so the list view keeps a single
 * adapter. Key handling swallows the search key and, while the list has focus, turns left and
 * right presses into up and down so horizontal keys move the selection.
 */
package org.cyvaro.avigenie.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import org.cyvaro.avigenie.R;

public final class ExploreDialog extends Dialog {
    Context context;
    /**
     * Null until the first setItems call, which should follow onCreate because getListView finds
     * the list in the layout set there.
     */
    ArrayAdapter adapter = null;

    public ExploreDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected final void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.explore_dlg);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
    }

    public final void setItems(ArrayList items) {
        if (adapter == null) {
        	adapter = new ArrayAdapter(
                    context,
                    R.layout.explore_list_item,
                    R.id.explore_list_item_text,
                    items);
        	getListView().setAdapter(adapter);
        } else {
        	// Later calls replace the contents of the existing adapter entry by entry, so the
        	// items must be Strings for this loop.
        	adapter.clear();
        	ArrayList<String> strings = (ArrayList<String>) items;
        	for (String string : strings) {
				adapter.add(string);
			}
        }
    }

	public final void setSelectedPosition(int position) {
		getListView().setSelection(position);
	}

    public final ListView getListView() {
        return (ListView) findViewById(R.id.explore_list);
    }

    public final void requestListFocus() {
        findViewById(R.id.explore_list).requestFocus();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
        	return true;
        }
        
        // Remapping applies only while the list itself holds focus. For example, a DPAD_LEFT press
        // is re-dispatched as a DPAD_UP event with the same action, which moves the selection up
        // one row.
        if (getCurrentFocus() == findViewById(R.id.explore_list)) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                	dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_DPAD_UP));
                	return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                	dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_DPAD_DOWN));
                    return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }
}
