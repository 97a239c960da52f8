/*
 * Dialog with one or two labelled text fields whose OK and Cancel buttons hand the dialog itself
 * to a PromptCallback. The prompt and starting text are kept in fields and copied into the views
 * in onCreate, so they must be set before the dialog is first shown. Callers read the entry with
 * getInputText and may tag the dialog with a result code.
 */
package org.cyvaro.avigenie.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import org.cyvaro.avigenie.R;

public class PromptDialog extends Dialog {
    CharSequence promptText = null;
    /**
     * When non-null, the second label and field are made visible; otherwise they keep their layout
     * visibility.
     */
    CharSequence secondPromptText = null;
    CharSequence inputText = null;
    CharSequence secondInputText = null;
    PromptCallback listener;
    /**
     * Set and read only by the caller; stays -1 until setResultCode is called.
     */
    int resultCode = -1;

    public PromptDialog(Context context, PromptCallback listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedState) {
        setContentView(R.layout.generic_prompt);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Only the width is widened; the height stays as the window set it.
        getWindow().setAttributes(params);

        findViewById(R.id.ok_button).setOnClickListener(new PromptOkListener(this));
        findViewById(R.id.cancel_button).setOnClickListener(new PromptCancelListener(this));

        TextView prompt = (TextView) findViewById(R.id.generic_prompt_prompt);
        EditText edit = (EditText) findViewById(R.id.generic_prompt_edit);

        prompt.setText(promptText);
        edit.setContentDescription(promptText);
        edit.setText(inputText);

        if (secondPromptText != null) {
            // Lets focus move down from the first field into the second.
            edit.setNextFocusDownId(R.id.generic_prompt_edit_2);

            TextView secondPrompt = (TextView) findViewById(R.id.generic_prompt_prompt_2);
            secondPrompt.setVisibility(View.VISIBLE);
            secondPrompt.setText(secondPromptText);

            EditText secondEdit = (EditText) findViewById(R.id.generic_prompt_edit_2);
            secondEdit.setVisibility(View.VISIBLE);
            secondEdit.setContentDescription(secondPromptText);
            secondEdit.setText(secondInputText);
        }
    }

    public final void setPromptText(CharSequence prompt) {
        promptText = prompt;
    }

    /**
     * Reads the live field, trimmed, so it reflects the user's edits rather than inputText.
     */
    public final String getInputText() {
        EditText edit = (EditText) findViewById(R.id.generic_prompt_edit);
        return edit.getText().toString().trim();
    }

    public final void setInputText(CharSequence input) {
        inputText = input;
    }

    /**
     * Neither confirm nor reject dismisses the dialog, so the callback decides. Subclasses
     * override confirm to validate input first.
     */
    protected void confirm() {
        listener.onConfirm(this);
    }

    protected final void reject() {
        listener.onReject(this);
    }

    public final void setResultCode(int result) {
        resultCode = result;
    }

    public final int getResultCode() {
        return resultCode;
    }
}
