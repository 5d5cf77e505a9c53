/*
 * Checks, under Robolectric, that the NativeCenter instance reached by name sits on the started
 * game activity and reports storage, memory, notch and clipboard values. Before each test the SDK
 * is installed, the activity started, the instance fetched and pending work settled, so every test
 * reads an attached instance.
 */
package com.android.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;

import com.caltanix.example.GameHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/**
 * NativeCenter as Unity reaches it: a headless fragment on the Unity activity, for the screen's top margin, the
 * clipboard, and storage and memory figures; NotchScreenHelper for the notch.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeCenterTest {

    private Activity activity;
    private NativeCenter center;

    @Before
    public void start() {
        assertEquals("onSuccess", GameHost.install());
        activity = GameHost.start();
        center = NativeCenter.GetInstance("NativeCenter");
        // Runs the queued work so the instance is attached to the activity before any test reads
        // it.
        GameHost.settle();
    }

    @Test
    public void itSitsOnTheUnityActivityAndReadsItsFigures() {
        assertSame(activity, center.getActivity());
        // A second lookup under another name still returns the first instance.
        assertSame(center, NativeCenter.GetInstance("Other"));

        // The stats are total, free and available blocks: busy space is total minus free (1000 -
        // 400 = 600), while available space uses the third figure (300), not free.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 400, 300);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 5000, 2000, 1900);
        assertEquals(1000L * ShadowStatFs.BLOCK_SIZE, NativeCenter.totalSpace(false));
        assertEquals(300L * ShadowStatFs.BLOCK_SIZE, NativeCenter.availableSpace(false));
        assertEquals(600L * ShadowStatFs.BLOCK_SIZE, NativeCenter.busySpace(false));
        // Passing true reads the external storage directory, so its 1900 available blocks count
        // here.
        assertEquals(1900L * ShadowStatFs.BLOCK_SIZE, NativeCenter.availableSpace(true));

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3 shifted left by 30 is 3 GiB, read back unchanged through the activity manager's memory
        // info.
        memory.availMem = 3L << 30;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(3L << 30, center.GetAvailableMemory());

        // A screen without a cutout: no notch and no margin.
        assertEquals(0, center.getScreenTopMargin());
        assertFalse(NotchScreenHelper.hasNotch());
    }

    @Test
    public void copiedTextIsPastedBackAndAnEmptyClipboardPastesNothing() {
        // An empty clipboard pastes as an empty string, not null.
        assertEquals("", center.PasteContentFormClipBoard());
        center.CopyContentToClipBoard("invite code 42");
        assertEquals("invite code 42", center.PasteContentFormClipBoard());
    }
}
