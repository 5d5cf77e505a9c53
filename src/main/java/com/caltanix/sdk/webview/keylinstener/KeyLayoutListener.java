package com.caltanix.sdk.webview.keylinstener;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Works out the soft keyboard's height from the window's layout changes: the part of the root
 * view that the visible frame no longer covers. Added to the decor view's ViewTreeObserver; it
 * reports each change of the height (0 once the keyboard is hidden).
 */
public class KeyLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private final Activity activity;
    private OnGetKeyHeightListener listener;
    /**
     * Starts at -1, which no real height equals, so the first layout always reports, even a height
     * of 0.
     */
    private int lastKeyboardHeight = -1;

    /**
     * Receives the keyboard's height.
     */
    public interface OnGetKeyHeightListener {
        /**
         * @param keyboardHeight the height in pixels; 0 when the keyboard is hidden
         */
        void onGet(int keyboardHeight);
    }

    /**
     * @param activity the activity whose window is watched
     */
    public KeyLayoutListener(Activity activity) {
        this.activity = activity;
    }

    /**
     * @param listener receives the height on each change; null for none
     */
    public void setOnGetKeyHeightListener(OnGetKeyHeightListener listener) {
        this.listener = listener;
    }

    @Override
    public void onGlobalLayout() {
        if (activity == null) {
            return;
        }
        View rootView = activity.getWindow().getDecorView().getRootView();
        Rect visible = new Rect();
        rootView.getWindowVisibleDisplayFrame(visible);
        // visible.bottom is where the visible frame ends. The keyboard, or the navigation bar,
        // covers the rest of the root view.
        int height = rootView.getHeight() - visible.bottom;
        // Below a fifth of the screen it is the navigation bar, not a keyboard.
        if (height < rootView.getHeight() / 5) {
            height = 0;
        }
        // onGlobalLayout fires on every layout pass, so only a change of height is passed on.
        if (height != lastKeyboardHeight) {
            lastKeyboardHeight = height;
            if (listener != null) {
                listener.onGet(height);
            }
        }
    }
}
