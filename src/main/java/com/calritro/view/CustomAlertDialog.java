/*
 * Wraps an AlertDialog whose window content is replaced by a custom layout. The constructor shows
 * the dialog at once and looks up the title, message and two button views, which the setters then
 * fill in while the dialog is already visible.
 */
package com.calritro.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.calritro.tinyshop.R;

/**
 * Modal dialog with a title, a message and two buttons (layout custom_alert_dialog). It shows
 * itself when constructed.
 */
public class CustomAlertDialog {

    private final AlertDialog ad;
    private final TextView title;
    private final TextView message;
    private final Button positiveButton;
    private final Button negativeButton;

    public CustomAlertDialog(Context context) {
        ad = new AlertDialog.Builder(context).create();
        // The layout is set after show(), so the dialog's own content setup, which runs when it is
        // first shown, does not replace it; the view lookups below depend on this order.
        ad.show();
        Window window = ad.getWindow();
        window.setContentView(R.layout.custom_alert_dialog);
        title = (TextView) window.findViewById(R.id.dialog_title);
        message = (TextView) window.findViewById(R.id.dialog_message);
        positiveButton = (Button) window.findViewById(R.id.dialog_positive);
        negativeButton = (Button) window.findViewById(R.id.dialog_negative);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setMessage(String text) {
        message.setText(text);
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        positiveButton.setText(text);
        positiveButton.setOnClickListener(listener);
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        negativeButton.setText(text);
        negativeButton.setOnClickListener(listener);
    }

    /**
     * The button listeners given to the setters do not dismiss the dialog themselves, so callers
     * close it with dismiss().
     */
    public void setCancelable(boolean flag) {
        ad.setCancelable(flag);
    }

    public void dismiss() {
        ad.dismiss();
    }
}
