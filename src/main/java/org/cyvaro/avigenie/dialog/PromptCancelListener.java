/*
 * Routes a click on the prompt's Cancel button to reject, which passes the dialog to onReject.
 */
package org.cyvaro.avigenie.dialog;

import android.view.View;

final class PromptCancelListener implements View.OnClickListener {
    final PromptDialog owner;

    PromptCancelListener(PromptDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        owner.reject();
    }
}
