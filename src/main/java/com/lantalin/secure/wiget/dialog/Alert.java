/*
 * Each call builds a new SimpleDialog. The short show fills in the app's OK and Cancel strings and
 * makes the dialog cancelable.
 */
package com.lantalin.secure.wiget.dialog;

import android.app.Activity;
import android.view.View;

import com.lantalin.secure.R;
import com.rey.material.app.SimpleDialog;

/**
 * A message with a positive and a negative action, on rey material's dialog. Either action closes
 * it; only the positive one calls back.
 */
public class Alert {

    public interface OnClickListener {
        void onPositiveActionClicked(View view);
    }

    public static void show(Activity activity, String msg, OnClickListener listener) {
        show(activity, msg, activity.getString(R.string.ok), activity.getString(R.string.cancel), true, listener);
    }

    public static void show(Activity activity, String msg, String positive, String negative,
                            boolean cancelable, final OnClickListener listener) {
        final SimpleDialog dialog = new SimpleDialog(activity);
        dialog.message(msg);
        dialog.positiveAction(positive);
        dialog.negativeAction(negative);
        // When cancelable, the dialog can also close without either action, and then no callback
        // runs.
        dialog.cancelable(cancelable);
        dialog.positiveActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs; with a null listener the
                // positive action only closes it.
                dialog.dismiss();
                if (listener != null) {
                    listener.onPositiveActionClicked(v);
                }
            }
        });
        dialog.negativeActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
