package com.caltanix.sdk.utils.notch;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

/**
 * Reads the display cutout ("notch") of an activity's window.
 */
public final class NotchUtils {

    private NotchUtils() {
    }

    /**
     * @param activity an attached activity.
     * @return the cutout's safe insets, or null when the screen has no cutout, the window is not
     * attached yet, or the system is older than Android 9.
     */
    public static DisplayMarginSize getDisplayMargin(Activity activity) {
        // DisplayCutout exists only from Android 9 (API 28); on older systems there is nothing to
        // read.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return null;
        }
        View decorView = activity.getWindow().getDecorView();
        // This is null until the decor view is attached to a window, so a call made too early in
        // onCreate gets null.
        WindowInsets insets = decorView.getRootWindowInsets();
        if (insets == null) {
            return null;
        }
        DisplayCutout cutout = insets.getDisplayCutout();
        // Null when the display has no cutout.
        if (cutout == null) {
            return null;
        }
        // Safe insets are in pixels, one per edge, and 0 on an edge the cutout doesn't reach.
        return new DisplayMarginSize(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(),
                cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
    }
}
