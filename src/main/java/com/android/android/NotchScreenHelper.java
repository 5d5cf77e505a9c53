/*
 * Decides whether the device has a notch and caches the answer in static fields after the first
 * call to hasNotch. The lowercased Build.MANUFACTURER selects a vendor-specific check: a hidden
 * system property, a hidden utility class or a system feature flag, each reached by reflection or
 * the package manager. Unknown manufacturers fall back to the platform DisplayCutout API. Every
 * check runs against UnityPlayer.currentActivity. A check that throws is caught and reports false,
 * except the feature-flag check, which has no try block.
 */
package com.android.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.List;

public class NotchScreenHelper {  
      
    /** 
     * vivo FtFeature 特性标志
     */  
    private static final int VIVO_NOTCH = 0x00000020;//是否有刘海屏  
    private static final int VIVO_FILLET = 0x00000008;//是否有圆角  
    /**
     * Holds the cached answer, which is meaningful only once hasExecuteNotch is true.
     */
    private static boolean isNotch = false;
    private static boolean hasExecuteNotch = false;

    /**
	 * 判断当前设备是否是刘海屏手机
	 *
	 */
	public static boolean hasNotch(){
		// Once computed, the answer is never recomputed, even if the activity or window later
		// changes.
		if (!hasExecuteNotch) { //可以判断，避免重复执行的判断代码
			isNotch = false;
			Activity activity = UnityPlayer.currentActivity;
			
			switch (Build.MANUFACTURER.toLowerCase()) {
				case "huawei":
				case "honour":
					isNotch = hasNotchAtHuawei(activity);
					break;
				case "xiaomi":
					isNotch = hasNotchAtXiaoMi(activity);
					break;
				case "oppo":
					isNotch = hasNotchAtOPPO(activity);
					break;
				case "vivo":
					isNotch = hasNotchAtVivo(activity);
					break;
				case "smartisan":
					isNotch = hasNotchSamsung(activity);
					break;
				default:
					isNotch = isOtherBrandHasNotch(activity);
			}
			hasExecuteNotch = true;
		}
		return isNotch;
	}

	/**
	 * 小米刘海屏判断.
	 * 
	 * @return true if the device has a notch
	 */
	private static boolean hasNotchAtXiaoMi(Activity activity) {
		int ret = 0;
		if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
			try {
				ClassLoader cl = activity.getClassLoader();
				@SuppressWarnings("rawtypes")
				Class SystemProperties = cl.loadClass("android.os.SystemProperties");
				//参数类型
				@SuppressWarnings("rawtypes")
				Class[] typeArgs = new Class[2];
				typeArgs[0] = String.class;
				typeArgs[1] = int.class;
				// Looks up the hidden SystemProperties.getInt(String, int); the default of 0 makes
				// a missing property read as no notch.
				Method get = SystemProperties.getMethod("getInt", typeArgs);
				//参数
				Object[] valueArgs = new Object[2];
				valueArgs[0] = new String("ro.miui.notch");
				valueArgs[1] = new Integer(0);
				ret = (int) get.invoke(SystemProperties, valueArgs);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Only the exact value 1 counts as a notch.
		return 1 == ret;
	}

	/**
	 * 华为刘海屏判断.
	 * 
	 * @return true if the device has a notch
	 */
	private static boolean hasNotchAtHuawei(Activity activity) {
		boolean ret = false;
		try {
			ClassLoader cl = activity.getClassLoader();
			//加载不到这个类并不影响，反射调用不会出错
			@SuppressWarnings("rawtypes")
			Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
			Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
			// The method is static, so the receiver passed to invoke is ignored; a missing class
			// or method lands in the catch and leaves false.
			ret = (boolean) get.invoke(HwNotchSizeUtil);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * OPPO刘海屏判断.
	 * 
	 * @return true if the device has a notch
	 */
	private static boolean hasNotchAtOPPO(Activity activity) {
		return activity.getPackageManager().hasSystemFeature("com.oppo.feature"+".screen.heteromorphism");
	}

	/**
	 * vivo刘海屏判断.
	 * 
	 * @return true if the device has a notch
	 */
	private static boolean hasNotchAtVivo(Activity activity) {
		boolean ret = false;
		try {
			ClassLoader cl = activity.getClassLoader();
			//加载不到这个类并不影响，反射调用不会出错
			@SuppressWarnings("rawtypes")
			Class FtFeature = cl.loadClass("android.util.FtFeature");
			Method get = FtFeature.getMethod("isFeatureSupport", int.class);
			// Passes the notch bit from the vendor's feature flags to isFeatureSupport.
			ret =  (boolean) get.invoke(FtFeature, VIVO_NOTCH);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 判断是否有刘海屏方法
	 */
	private static boolean hasNotchSamsung(Activity activity) {
		boolean ret = false;
		String cutout = null;
		if(Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
		    try {
		        Resources resources = activity.getResources();
		        //资源ID
		        int resourceId = resources.getIdentifier("config_mainBuiltInDisplayCutout", "string", "android");
		        
		        if(resourceId > 0) {
		            //获取配置的字符串值
		            cutout = resources.getString(resourceId);
		        }
		    } catch(Exception e) {
		        //任何异常视为不支持
		    	e.printStackTrace();
		        return false;
		    }
		    //配置值为空，表示不支持
		    ret = (cutout != null) && !TextUtils.isEmpty(cutout);
		}
		return ret;
	}

	/**
	 * 其他全面屏判断.
	 * @return true if the device has a notch
	 */
	@TargetApi(Build.VERSION_CODES.P)
	private static boolean isOtherBrandHasNotch(Activity activity) {
		if (null != activity && null != activity.getWindow()) {
			View decorView = activity.getWindow().getDecorView();
			// getRootWindowInsets returns null while the decor view is not attached, so an early
			// call reports no notch, and hasNotch caches that result.
			WindowInsets windowInsets = decorView.getRootWindowInsets();

			if (windowInsets == null) {
				return false;
			}

			// getDisplayCutout exists only from API 28.
			if (Build.VERSION.SDK_INT < 28) {
				return false;
			}
			DisplayCutout displayCutout = windowInsets.getDisplayCutout();
			if (displayCutout == null) {
				return false;
			} else {
				List<Rect> rects = displayCutout.getBoundingRects();
				// Any bounding rectangle at all counts as a notch, wherever it sits on the screen.
				if (rects != null && rects.size() > 0) {
					return true;
				}
			}
		}
		return false;
	}
}
