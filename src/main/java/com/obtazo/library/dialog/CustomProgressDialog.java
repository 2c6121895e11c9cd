/*
 * Dialog with a transparent style that shows the progress layout, with an optional message placed
 * in its text1 view.
 */
package com.obtazo.library.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.obtazo.library.R;

public final class CustomProgressDialog extends Dialog {

    public CustomProgressDialog(final Context context) {
        super(context, R.style.transparent_dialog);
        init(null);
    }

    public CustomProgressDialog(final Context context, final String message) {
        super(context, R.style.transparent_dialog);
        init(message);
    }

    private void init(final String message) {
        setContentView(R.layout.progress);

        TextView tv = (TextView) findViewById(android.R.id.text1);

        // A null message sets the view to GONE so it takes no space; an empty string still keeps
        // an empty visible view.
        if (message != null) {
            tv.setText(message);
        } else {
            tv.setVisibility(View.GONE);
        }
    }

}
