package com.caltanix.sdk.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.caltanix.sdk.ContextConstantUtils;

/**
 * Shows short toast messages on the main thread.
 */
public class ToastUtil {

    private static final ToastUtil INSTANCE = new ToastUtil();

    private ToastUtil() {
    }

    /**
     * @return the shared instance
     */
    public static ToastUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Shows the message as a short toast over the current activity (or the application context
     * when no activity is set). Empty messages and a missing context are ignored.
     *
     * @param message the text to show
     */
    public void toastMessage(final String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        Context current = ContextConstantUtils.getCurrentActivity();
        // The current activity comes first; the active context is only the fallback when no
        // activity is set.
        final Context context = current != null ? current : ContextConstantUtils.getActiveContext();
        if (context == null) {
            return;
        }
        // Toasts need a thread with a Looper, and callers may be on any thread, so showing is
        // always posted to the main thread.
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
