package com.soltelin.lib;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows a message dialog with an OK button. The int argument is an icon resource (0 = none).
 */
public class MyAlertBox {

    public MyAlertBox(String title, String text, Context context) {
        this(title, text, 0, context);
    }

    public MyAlertBox(String title, String text, int icon, Context context) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(text)
                .setIcon(icon)
                .setPositiveButton("OK", null)
                .show();
    }
}
