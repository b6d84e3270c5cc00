/*
 * Shows a dialog fragment built from a title, a text and button labels under a tag the caller
 * gives. When a button is pressed, it reports the tag and the button's position code to the
 * activity hosting it. The labels travel in the fragment's argument Bundle, and the dialog is
 * built from them in onCreateDialog.
 */
package com.soltelin.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Shows a dialog with up to three buttons (negative, neutral, positive; "" = no button). The
 * activity that shows it must implement OnClick: it gets the dialog's tag and the button pressed
 * (0 = first, 1 = middle, 2 = last, so the last is 2 in a two-button array too).
 */
public class MyAlertBoxWithCallback {

    /**
     * The activity showing the dialog must implement this, because the click listener casts
     * getActivity() to it.
     */
    public interface OnClick {
        void onDialogClick(String tag, int button);
    }

    public MyAlertBoxWithCallback(String title, String text, String[] buttons, FragmentManager fragmentManager, String tag) {
        Box box = new Box();
        // Arguments go in a Bundle rather than in fields because Android recreates a
        // DialogFragment through its no-argument constructor and restores only its arguments.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("text", text);
        args.putStringArray("buttons", buttons);
        box.setArguments(args);
        // The tag comes back in onDialogClick through getTag(), and findFragmentByTag can use it
        // to find the open dialog.
        box.show(fragmentManager, tag);
    }

    public static class Box extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String[] buttons = getArguments().getStringArray("buttons");
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle(getArguments().getString("title"))
                    .setMessage(getArguments().getString("text"));
            for (int i = 0; i < buttons.length; i++) {
                // The last label always gets code 2, and the others keep their index. For example,
                // ["Cancel", "Try again", "Select another device"] gives 0, 1 and 2, ["No", "Yes"]
                // gives 0 and 2, and a single ["OK"] gives 2.
                final int button = i == buttons.length - 1 ? 2 : i;
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((OnClick) getActivity()).onDialogClick(getTag(), button);
                    }
                };
                // An empty label adds no button, but the codes of the other buttons stay the same.
                if (buttons[i].isEmpty())
                    continue;
                // The last label is checked first, so a one-label array becomes a positive button
                // rather than a negative one.
                if (i == buttons.length - 1)
                    builder.setPositiveButton(buttons[i], listener);
                else if (i == 0)
                    builder.setNegativeButton(buttons[i], listener);
                else
                    builder.setNeutralButton(buttons[i], listener);
            }
            return builder.create();
        }
    }
}
