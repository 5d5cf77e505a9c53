/*
 * A headless Fragment singleton attached to the Unity activity lets game code query the device:
 * the screen top margin, clipboard copy and paste, storage sizes and memory use. GetInstance
 * creates the fragment once, keeps the game object name and adds the fragment under TAG through a
 * fragment transaction. The instance methods reach system services through getActivity(), so they
 * depend on that transaction having attached the fragment. The storage methods are static and work
 * without an instance. getScreenTopMargin hands off to ScreenAdaptation, initialising it first.
 */
package com.android.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.unity3d.player.UnityPlayer;

public class NativeCenter extends Fragment {

	private static final String TAG = "Plugin";
	private String gameObjectName;

	private static NativeCenter Instance;

	/**
	 * Later calls return the existing instance, so the gameObjectName passed on those calls is
	 * ignored. commit() only schedules the add, so getActivity() stays null until the transaction
	 * has run.
	 */
	public static NativeCenter GetInstance(String gameObjectName) {
		if (Instance == null) {
			Instance = new NativeCenter();
			Instance.gameObjectName = gameObjectName;

			UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(Instance, TAG).commit();
			return Instance;
		}

		return Instance;
	}

	public int getScreenTopMargin() {

		System.err.println("[xxk] getScreenTopMargin  start!!"  );
		Activity currentActivity = getActivity();
		Activity unityCurrentActivity = UnityPlayer.currentActivity;
		System.err.println("[xxk] TaskId :A :" + String.valueOf(currentActivity) 
		+ "  B : " + String.valueOf(unityCurrentActivity)
		);
        // OnInit detects the notch only on its first call per process, so later calls just read
        // the cached margin.
        ScreenAdaptation.OnInit(UnityPlayer.currentActivity);
        int height  = ScreenAdaptation.getScreenTopMargin();

        return height;
	}

	public void CopyContentToClipBoard(String content) {
		ClipboardManager cmb = (ClipboardManager) getActivity()
				.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("Label", content);
		cmb.setPrimaryClip(clip);
	}

	/**
	 * Returns an empty string if no clip is set, because getPrimaryClip() then returns null.
	 */
	public String PasteContentFormClipBoard() {
		ClipboardManager cmb = (ClipboardManager) getActivity()
				.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData data = cmb.getPrimaryClip();
		if (data == null || data.getItemCount() == 0) {
			return "";
		}
		// Only the first clip item is read, and coerceToText turns non-text items such as URIs
		// into text.
		return data.getItemAt(0).coerceToText(
				getActivity().getApplicationContext()).toString();
	}


	//memory 
	private static final long MEGA_BYTE = 1024 * 1024;
	
	
	public static long totalSpace(boolean external) {
		StatFs stat = getStats(external);
		// Multiplies longs to give bytes, not megabytes; for example 1,000,000 blocks of 4096
		// bytes gives 4,096,000,000.
		return stat.getBlockCountLong() * stat.getBlockSizeLong();
	}

	public static long availableSpace(boolean external) {
		StatFs stat = getStats(external);
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	}

	public static long busySpace(boolean external) {
		StatFs stat = getStats(external);
		// Subtracts free blocks, which include reserved blocks that apps cannot use, so busySpace
		// plus availableSpace can come to less than totalSpace.
		return stat.getBlockCountLong() * stat.getBlockSizeLong() - stat.getFreeBlocksLong() * stat.getBlockSizeLong();
	}

	/**
	 * false reads the app data partition from getDataDirectory().
	 */
	private static StatFs getStats(boolean external) {
		String path = null;

		if (external) {
			path = Environment.getExternalStorageDirectory().getAbsolutePath();
		} else {
			path = Environment.getDataDirectory().getAbsolutePath();
		}

		return new StatFs(path);
	}

	// 获取系统可用内存
	public long GetAvailableMemory()
	{
		Long availMem = 0L;
		
		Context context = getActivity();

		try {
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(memoryInfo);
			
			// availMem is in bytes; any exception, including a null activity, yields 0.
			availMem = memoryInfo.availMem;
			
		} catch (Exception e) {
			availMem = 0L;
		}

	
		return availMem;
	}

	//获取本游戏占用内存
	public long GetAppUsingMemory()
	{
		Long usingMemory = (long) -1;

		try {
			int state = android.os.Process.myPid();

			Context context = getActivity();
			ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			android.os.Debug.MemoryInfo[] memInfo = am.getProcessMemoryInfo(new int[] { state });
			android.os.Debug.MemoryInfo item = memInfo[0];
			// getTotalPrivateDirty reports kilobytes for the current process only; -1 marks a
			// failure.
			usingMemory = (long) item.getTotalPrivateDirty();
		}catch (Exception e) {
			usingMemory = (long) -1;

			
		}
		return usingMemory;
	}

}
