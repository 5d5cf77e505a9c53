package com.caltanix.sdk.utils;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

/**
 * Start-up splash. When the game ships a drawable named {@value #SPLASH_DRAWABLE}, it covers the
 * launch activity for {@value #SPLASH_MILLIS} ms; without one nothing is shown.
 */
public final class SplashUtils {
    private static final String TAG = "SplashUtils";
    private static final String SPLASH_DRAWABLE = "cg_splash";
    private static final long SPLASH_MILLIS = 2000L;

    private SplashUtils() {
    }

    /**
     * Shows the splash over the current activity, if the game has one. Call on the UI thread.
     */
    public static void tryFlash() {
        final Activity activity = ContextConstantUtils.getCurrentActivity();
        if (activity == null) {
            return;
        }
        // The drawable is looked up by name in the app's package, so the game supplies it without
        // any SDK code. An id of 0 means the drawable is absent.
        int drawableId = activity.getResources().getIdentifier(SPLASH_DRAWABLE, "drawable", activity.getPackageName());
        if (drawableId == 0) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE)
                    .logLevel(CGLog.LogLevel.d).methodName("tryFlash")
                    .logs("no splash drawable, nothing to show").build());
            return;
        }
        final ImageView splash = new ImageView(activity);
        splash.setImageResource(drawableId);
        splash.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Swallows touches so the game underneath is not tapped through the splash.
        splash.setClickable(true);
        // The decor view, not the content view, so a later setContentView does not remove it.
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Each call adds a splash of its own, and the delayed task below removes only that view.
        decor.addView(splash, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        splash.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The task is posted on the splash view, so it runs on the UI thread about
                // SPLASH_MILLIS after it is added.
                decor.removeView(splash);
            }
        }, SPLASH_MILLIS);
    }
}
