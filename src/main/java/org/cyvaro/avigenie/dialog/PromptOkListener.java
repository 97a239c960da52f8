/*
 * Routes a click on the prompt's OK button to confirm, which subclasses may override to validate
 * input.
 */
package org.cyvaro.avigenie.dialog;

import android.view.View;

final class PromptOkListener implements View.OnClickListener {
    final PromptDialog owner;

    PromptOkListener(PromptDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        owner.confirm();
    }
}
