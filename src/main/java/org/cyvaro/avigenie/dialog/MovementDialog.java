/*
 * A dialog that shows the movement layout and stretches its window to the full width and height of
 * the screen.
 */
package org.cyvaro.avigenie.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import org.cyvaro.avigenie.R;

/**
 * Full-screen movement control: north/south/east/west, step size and follow roads. The creating
 * activity wires every button.
 */
public final class MovementDialog extends Dialog {

    public MovementDialog(Context context) {
        super(context);
    }

    @Override
    protected final void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.movement_dlg);

        // The size is changed on the window's attributes and then written back with setAttributes
        // so the window applies it; the layout alone does not size the dialog.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
    }
}
