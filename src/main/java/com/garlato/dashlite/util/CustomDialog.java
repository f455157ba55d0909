/*
 * Shows one message with a button that closes the box. onCreate hides the title bar, inflates
 * custom_dialog and puts the message, fixed at construction, in its text view.
 */
package com.garlato.dashlite.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.garlato.dashlite.R;

/**
 * A plain message box with an OK button.
 */
public class CustomDialog extends Dialog {

    private final String message;

    public CustomDialog(Context context, String message) {
        super(context);
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_dialog);
        ((TextView) findViewById(R.id.custom_dialog_message)).setText(message);
        findViewById(R.id.custom_dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
