/*
 * Computes, once per process, a top margin in pixels by which game UI should move down to clear a
 * notch, stores it in screenTopMargin and serves it through getScreenTopMargin. OnInit must run
 * before the margin is read, or the margin stays 0. On API 28 and above the margin is the height
 * of the first DisplayCutout rectangle. Below that, a vendor-specific routine chosen by
 * manufacturer sets isNotchSwitchOpen and the margin. Unknown vendors keep 0, and exceptions in
 * the reflective routines are swallowed, leaving the margin unchanged.
 */
package com.android.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import java.lang.reflect.Method;
import java.util.List;

public class ScreenAdaptation {

    /**
     * isInit is set before detection runs, so a run that found nothing or threw is never retried.
     */
    private static boolean isInit = false;
    private static boolean isNotchSwitchOpen = true;
    private static int screenTopMargin = 0;


    /**
     * 华为自定义刘海屏关起选项的uri
     */
    public static final String DISPLAY_NOTCH_STATUS = "display_notch_status";
    private static final int NOTCH_IN_SCREEN_VOIO = 0x00000020;

    /**
     * 返回可以让活动向下偏移。。不至于与异形屏冲突的距离
     * @return
     */
    public static int getScreenTopMargin() {
        // Returns 0 until OnInit has run and found a notch.
        return  screenTopMargin;
    }

    /**
     * 异形屏取值
     * 请在游戏主物体初始化入口，第一次调用
     *
     * @param activity 当前 Activity
     */
    public static void OnInit(Activity activity) {

        // A null activity is only logged; the code carries on, and isInit is still set.
        if(activity == null){
            System.err.println("[xxk] activity == null"  );
        }

        if (isInit) {
            return;   // 只执行一次。防止重复初始化
        }
        isInit = true;
        // The vendor-specific branches apply only below API 28.
        if (Build.VERSION.SDK_INT >= 28) { //android P 以及之上的版本 异形屏判断方法
            initOtherBrandHasNotch(activity);
        } else {
            switch (Build.MANUFACTURER.toLowerCase()) {
                case "huawei":
                case "honour":
                    initHuaWei(activity);
                    break;
                case "xiaomi":
                    initXiaoMi(activity);
                    break;
                case "oppo":
                    initOppo(activity);
                    break;
                case "vivo":
                    initVivo(activity);
                    break;
            }
        }

    }

    private static void initHuaWei(Context context) {
        try {
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            Object b = get.invoke(HwNotchSizeUtil);
            if (b != null) {
                // A stored value of 0, or no setting at all, means the notch area is in use; any
                // other value means the user hid it, so the margin is 0.
                isNotchSwitchOpen = Settings.Secure.getInt(context.getContentResolver(), DISPLAY_NOTCH_STATUS, 0) == 0 ? true : false;
                if (isNotchSwitchOpen == false) {
                    screenTopMargin = 0;
                    return;
                }
                String isNotch = b.toString();
                // The string comparison accepts the Boolean result case-insensitively.
                if (isNotch.toUpperCase().equals("TRUE")) {
                    get = HwNotchSizeUtil.getMethod("getNotchSize");
                    int[] size = (int[]) get.invoke(HwNotchSizeUtil);
                    // The array needs at least two entries; a shorter one throws into the catch
                    // and leaves the margin unchanged.
                    screenTopMargin = size[1]; // 刘海高度
                }
            }
        } catch (Exception e) {

        }
    }

    private static void initXiaoMi(Context context) {
        try {
            ClassLoader cl = context.getClassLoader();
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");
            // get(String) returns a string, and only the exact string "1" counts as a notch.
            Method get = SystemProperties.getMethod("get", String.class);
            Object b = get.invoke(SystemProperties, "ro.miui.notch");
            if (b != null) {
                isNotchSwitchOpen = "1".equals(b) ? true : false;
                if (isNotchSwitchOpen == false) {
                    return;
                }
                int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    // On this path the margin equals the status bar height in pixels, read from
                    // the framework dimension resource.
                    screenTopMargin = context.getResources().getDimensionPixelSize(resourceId);
                }
            }
        } catch (Exception e) {

        }
    }

    private static void initOppo(Activity activity) {
        isNotchSwitchOpen = activity.getPackageManager().hasSystemFeature("com.oppo.feature" + ".screen.heteromorphism");
        if (isNotchSwitchOpen == false) {
            return;
        }

        // A fixed 80 pixels, whatever the screen density.
        screenTopMargin = 80;
    }

    private static void initVivo(Context context) {
        try {
            ClassLoader cl = context.getClassLoader();
            Class FtFeature = cl.loadClass("android.util.FtFeature");
            Method get = FtFeature.getMethod("isFeatureSupport", int.class);
            Object b = get.invoke(FtFeature, NOTCH_IN_SCREEN_VOIO);
            if (b != null) {
                isNotchSwitchOpen = b.toString().toUpperCase().equals("TRUE") ? true : false;
                if (isNotchSwitchOpen == false) {
                    return;
                }
                // For example, at density 3.0 this gives 27 × 3 + 0.5 = 81.5, truncated to 81
                // pixels.
                screenTopMargin = dp2px(context, 27);
            }
        } catch (Exception e) {

        }
    }

    private static void initOtherBrandHasNotch(Activity activity) {
        System.err.println("[xxk] initOtherBrandHasNotch !!  Start: 0"  );

        if (null == activity || null == activity.getWindow()) {
            return;
        }
        View decorView = activity.getWindow().getDecorView();
        WindowInsets windowInsets = decorView.getRootWindowInsets();
        // Insets are null before the decor view is attached, and because isInit is already set the
        // margin then stays 0 for good.
        if (windowInsets == null) {
            return;
        }
        if (Build.VERSION.SDK_INT < 28) {
            return;
        }

        DisplayCutout displayCutout = windowInsets.getDisplayCutout();
        if (displayCutout == null) {
            return;
        }

        List<Rect> rects = displayCutout.getBoundingRects();

        if (rects != null && rects.size() > 0) {
            // Uses the height of the first cutout rectangle; other rectangles are
            // ignored.
            screenTopMargin = rects.get(0).height();
        }
    }


    private static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive values to the nearest pixel; for example,
        // 27 dp at density 2.75 gives 74.25 + 0.5 = 74.75, which becomes 74.
        return (int) (dpValue * scale + 0.5f);
    }


}
