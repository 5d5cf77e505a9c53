// Stand-in for the device camera and the QR decoder behind WeChatCaptureDialog: there is no camera
// here, so a code is "in view" only when a test or the host console puts one there with showCode.
package com.caltanix.sdk.zxing.client.android.camera;

import android.graphics.Bitmap;

import com.caltanix.sdk.zxing.Result;

/**
 * The camera with its decoder: while scanning, a code in view is read once and handed to the
 * listener (with no frame bitmap, at scale 1).
 */
public final class CaptureDecoder {

    /**
     * Receives a code read by the camera.
     */
    public interface OnDecodedListener {
        /**
         * A code was read.
         */
        void onDecoded(Result result, Bitmap barcode, float scaleFactor);
    }

    private static OnDecodedListener scanning;
    private static String codeInView;

    private CaptureDecoder() {
    }

    /**
     * Opens the camera and decodes; a code already in view is read at once.
     */
    public static void start(OnDecodedListener listener) {
        synchronized (CaptureDecoder.class) {
            scanning = listener;
        }
        decode();
    }

    /**
     * Closes the camera.
     */
    public static synchronized void stop() {
        scanning = null;
    }

    /**
     * Holds a code with the given text in front of the camera; it is read once, now if the
     * camera is scanning, else when it next starts.
     */
    public static void showCode(String text) {
        synchronized (CaptureDecoder.class) {
            codeInView = text;
        }
        decode();
    }

    private static void decode() {
        OnDecodedListener listener;
        String text;
        synchronized (CaptureDecoder.class) {
            if (scanning == null || codeInView == null) {
                return;
            }
            listener = scanning;
            text = codeInView;
            codeInView = null;
            scanning = null;
        }
        listener.onDecoded(new Result(text), null, 1f);
    }
}
