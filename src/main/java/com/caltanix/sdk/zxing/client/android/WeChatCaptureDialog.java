package com.caltanix.sdk.zxing.client.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.caltanix.sdk.zxing.Result;
import com.caltanix.sdk.zxing.client.android.camera.CaptureDecoder;

/**
 * Full-screen QR scanner: a camera preview area and a cancel button. While it shows, the camera's
 * decoder reads codes; the first code read closes the dialog and goes to
 * {@link DealDecodeListener#dealDecode}. Cancelling (the button or back) goes to
 * {@link DealDecodeListener#cancel}.
 */
public class WeChatCaptureDialog extends Dialog {

    /**
     * Receives what the scanner read, or that the user gave up.
     */
    public interface DealDecodeListener {
        /**
         * The user closed the scanner without a code.
         */
        void cancel();

        /**
         * A code was read; barcode is the camera frame it was read from, when the decoder gives
         * one, and scaleFactor the frame's scale against the preview.
         */
        void dealDecode(Result rawResult, Bitmap barcode, float scaleFactor);
    }

    /**
     * The decoder may call back on another thread. Dialog work and the listener run on the main
     * thread through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private DealDecodeListener listener;

    /**
     * Builds the scanner over the given activity.
     */
    public WeChatCaptureDialog(Activity activity) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // Runs only on cancel(), from the button or back. The dismiss() after a decode doesn't
        // reach it, so a scan never reports both cancel and dealDecode.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.cancel();
                }
            }
        });
        // Runs on every way the dialog closes, so the camera decoder is always stopped.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                CaptureDecoder.stop();
            }
        });
    }

    /**
     * Sets who receives the scan result.
     */
    public void setListener(DealDecodeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);

        FrameLayout preview = new FrameLayout(getContext());
        // Height 0 with weight 1 gives the preview all the space above the button.
        root.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        Button cancelButton = new Button(getContext());
        cancelButton.setText(android.R.string.cancel);
        // cancel(), not dismiss(), so the cancel listener tells the caller that no code was read.
        cancelButton.setOnClickListener(v -> cancel());
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(cancelButton, buttonParams);

        setContentView(root);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the dialog is shown, so every show starts the decoder again.
        // onDismiss stops it.
        CaptureDecoder.start(new CaptureDecoder.OnDecodedListener() {
            @Override
            public void onDecoded(final Result result, final Bitmap barcode, final float scaleFactor) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A result posted after the dialog closed is dropped. Only the first code
                        // of a scan, and none after a cancel, reaches the listener.
                        if (!isShowing()) {
                            return;
                        }
                        // Dismissing first makes isShowing() false for any later posted result and
                        // stops the decoder before the listener runs.
                        dismiss();
                        if (listener != null) {
                            listener.dealDecode(result, barcode, scaleFactor);
                        }
                    }
                });
            }
        });
    }
}
