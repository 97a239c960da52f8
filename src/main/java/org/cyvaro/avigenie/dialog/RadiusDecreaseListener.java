/*
 * Forwards a click on the decrease-radius button to the host's RadiusControlCallback.onDecrease,
 * which handles the change.
 */
package org.cyvaro.avigenie.dialog;

import android.view.View;

final class RadiusDecreaseListener implements View.OnClickListener {
    final RadiusDialog owner;

    RadiusDecreaseListener(RadiusDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        owner.listener.onDecrease();
    }
}
