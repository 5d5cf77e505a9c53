package com.caltanix.sdk.utils.view;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Scales sizes from the SDK's UI design, drawn on a 750 x 1334 px screen, to the device's screen.
 * Until {@link #setScaleFactor(Context)} runs, sizes are returned unscaled.
 */
public final class UIUtils {

    private static final float DESIGN_SHORT_SIDE = 750f;
    private static final float DESIGN_LONG_SIDE = 1334f;

    /**
     * Volatile, so factors set on one thread are seen by the UI thread. They stay at 1 until
     * setScaleFactor runs.
     */
    private static volatile float viewScale = 1f;
    private static volatile float textScale = 1f;

    private UIUtils() {
    }

    /**
     * Computes the scale factors from the screen size. Views follow the short side; text takes
     * the smaller of the two sides' ratios, so a line also fits on a wide, short screen.
     */
    public static void setScaleFactor(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        float longSide = Math.max(dm.widthPixels, dm.heightPixels);
        // With no screen size yet, the earlier factors are kept instead of scaling every size to
        // 0.
        if (shortSide <= 0) {
            return;
        }
        // For 1080 x 1920, viewScale = 1080 / 750 = 1.44 and the long-side ratio is 1920 / 1334 ≈
        // 1.439, so textScale ≈ 1.439.
        viewScale = shortSide / DESIGN_SHORT_SIDE;
        // For 1080 x 1600, the long-side ratio is 1600 / 1334 ≈ 1.199, so text scales by 1.199
        // while views still scale by 1.44.
        textScale = Math.min(viewScale, longSide / DESIGN_LONG_SIDE);
    }

    /**
     * @param designPx a view size in design pixels.
     * @return the size in device pixels.
     */
    public static float getScaleViewPixels(int designPx) {
        return designPx * viewScale;
    }

    /**
     * @param designPx a text size (or a size tied to text, such as a corner radius) in design pixels.
     * @return the size in device pixels.
     */
    public static float getScaleTextPixels(int designPx) {
        return designPx * textScale;
    }
}
