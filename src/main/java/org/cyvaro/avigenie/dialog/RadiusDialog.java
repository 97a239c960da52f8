/*
 * Full-screen dialog whose increase and decrease buttons, along with its window focus changes, are
 * forwarded to the hosting context as a RadiusControlCallback. The dialog keeps no radius state of
 * its own.
 */
package org.cyvaro.avigenie.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;

import org.cyvaro.avigenie.R;

public final class RadiusDialog extends Dialog  {
    RadiusControlCallback listener = null;

    public RadiusDialog(Context context) {
        super(context);
        // The context must implement RadiusControlCallback, or construction fails with
        // ClassCastException.
        listener = (RadiusControlCallback) context;
    }

    @Override
    protected final void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.geobeam_radius);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        Button incButton = (Button) findViewById(R.id.geobeam_increase_radius_btn);
        incButton.setOnClickListener(new RadiusIncreaseListener(this));
        Button decButton = (Button) findViewById(R.id.geobeam_decrease_radius_btn);
        decButton.setOnClickListener(new RadiusDecreaseListener(this));
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
       super.onWindowFocusChanged(hasFocus);
       // Reports both gaining and losing focus, after the base handling has run.
       listener.onWindowFocus(hasFocus);
    }
}
