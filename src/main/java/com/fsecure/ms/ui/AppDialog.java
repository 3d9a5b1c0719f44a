/*
 * Builds and shows an OK/Cancel alert on the activity. Both buttons go through one click listener,
 * and cancelling goes through a separate callback.
 */
package com.fsecure.ms.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

/**
 * A dialog on an activity that tells its listener which button was pressed: 1 the positive, 2
 * the negative.
 */
public final class AppDialog {

    public interface IDialogListener {
        void onDialogButtonClicked(int button, String value);

        void onDialogCancelled(int button, String value);
    }

    private AppDialog() {
    }

    public static void show(int id, String title, String message, FragmentActivity activity, IDialogListener listener) {
        DialogInterface.OnClickListener clicked = (dialog, which) ->
                listener.onDialogButtonClicked(which == DialogInterface.BUTTON_POSITIVE ? 1 : 2, null);
        // Cancelling the dialog, as with the back key, calls onDialogCancelled with button 0
        // rather than a click.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clicked)
                .setNegativeButton(android.R.string.cancel, clicked)
                .setOnCancelListener(dialog -> listener.onDialogCancelled(0, null))
                .show();
    }
}
