/*
 * Forwards a click on the increase-radius button to the host's RadiusControlCallback.onIncrease,
 * which handles the change.
 */
package org.cyvaro.avigenie.dialog;

import android.view.View;

final class RadiusIncreaseListener implements View.OnClickListener {
    final RadiusDialog owner;

    RadiusIncreaseListener(RadiusDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        owner.listener.onIncrease();
    }
}
