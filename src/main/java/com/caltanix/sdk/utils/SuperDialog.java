package com.caltanix.sdk.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * A plain alert with a title, a message and one confirm button.
 */
public class SuperDialog {

    /**
     * Told which button closed the dialog.
     */
    public interface onDialogClickListener {
        /**
         * @param isLeft   true for the left (negative) button; the confirm button is the right one.
         * @param position index of the button from the right, 0 for the confirm button.
         */
        void click(boolean isLeft, int position);
    }

    /**
     * The dialog is built on this activity, which is held for the lifetime of this object.
     */
    private final Activity activity;
    private String title;
    private String content;
    private onDialogClickListener listener;

    /**
     * @param activity the activity that shows the dialog.
     */
    public SuperDialog(Activity activity) {
        this.activity = activity;
    }

    /** @param title the title; null shows none. */
    public SuperDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    /** @param content the message. */
    public SuperDialog setContent(String content) {
        this.content = content;
        return this;
    }

    /** @param listener told when the confirm button is pressed; may be null. */
    public SuperDialog setListener(onDialogClickListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Shows the dialog on the UI thread the caller is on. Does nothing when the activity is gone.
     */
    public void show() {
        // A dialog needs a live activity window. Showing it on a finishing activity can fail with
        // a window token error.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Cancelable is false, so neither the back key nor an outside touch closes the dialog. The
        // only way to close it, and to reach the listener, is the confirm button.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(content)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (listener != null) {
                            // There is only one button, so the listener always gets (false, 0).
                            listener.click(false, 0);
                        }
                    }
                })
                .show();
    }
}
