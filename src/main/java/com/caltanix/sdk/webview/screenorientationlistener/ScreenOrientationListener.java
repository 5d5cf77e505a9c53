package com.caltanix.sdk.webview.screenorientationlistener;

import android.app.Activity;
import android.view.OrientationEventListener;

/**
 * Reports the screen's rotation when it changes: the device's turns come from the orientation
 * sensor, and the value reported is the display's rotation index (Surface.ROTATION_0 = 0,
 * ROTATION_90 = 1, ROTATION_180 = 2, ROTATION_270 = 3), so a turn the app doesn't follow reports
 * nothing. {@link #enable()} starts listening, {@link #disable()} stops it.
 */
public class ScreenOrientationListener extends OrientationEventListener {

    private final Activity activity;
    private OnOrientationChangedListener listener;
    /**
     * -1 matches no rotation index (0 to 3), so the first valid reading is always reported.
     */
    private int lastRotation = -1;

    /**
     * Receives the screen's rotation.
     */
    public interface OnOrientationChangedListener {
        /**
         * @param screenOrientation the display's rotation index, 0 to 3
         */
        void onOrientationChanged(int screenOrientation);
    }

    /**
     * @param activity the activity whose display is read
     */
    public ScreenOrientationListener(Activity activity) {
        // Uses the default sensor rate. Nothing is received until enable() is called.
        super(activity);
        this.activity = activity;
    }

    /**
     * @param listener receives each change; null for none
     */
    public void setOnOrientationChangedListener(OnOrientationChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // ORIENTATION_UNKNOWN comes while the device lies flat. Such readings say nothing about a
        // turn.
        if (orientation == ORIENTATION_UNKNOWN || activity == null) {
            return;
        }
        // Sensor events arrive many times per second, so the display's rotation is compared with
        // the last one and reported only when it changes.
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        if (rotation != lastRotation) {
            lastRotation = rotation;
            if (listener != null) {
                listener.onOrientationChanged(rotation);
            }
        }
    }
}
