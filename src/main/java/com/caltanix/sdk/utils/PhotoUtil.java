package com.caltanix.sdk.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.compressedpicture.CompressedPictureBean;
import com.caltanix.sdk.utils.photoview.ShowPictureBean;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Photos for the game: pick from the gallery or take one with the camera and crop it, pick one
 * as it is, compress one to a size, and preview one full screen. Pickers return through the
 * activity result that the game forwards to {@code CGSdk.onActivityResult}, which calls
 * {@link #reqeustPhoto(int, Intent)}. Results go to the callbacks set by the game, from a worker
 * thread; result files are written under the app's cache directory.
 */
public class PhotoUtil {
    private static final String TAG = "PhotoUtil";
    /**
     * reqeustPhoto tells the three pickers apart only by these codes, so they must stay distinct.
     */
    private static final int REQUEST_PICK_CROP = 0x3C11;
    private static final int REQUEST_CAMERA_CROP = 0x3C12;
    private static final int REQUEST_GALLERY = 0x3C13;
    private static final int JPEG_QUALITY = 90;
    /**
     * The compression loop stops at this quality. Starting at 90 in steps of 10, that allows at
     * most 9 encodings: 90, 80, …, 10.
     */
    private static final int MIN_JPEG_QUALITY = 10;
    private static final String DIR = "cg_photo";

    /** Result of a pick or camera shot with crop. */
    public interface PhotoPathCallBack {
        /** @param path the cropped JPEG. */
        void clipPhotoPathSuccess(String path);

        /** @param error {@link CGError#FailedToClipPhoto}. */
        void clipPhotoPathFailed(CGError error);
    }

    /** Result of {@link #compressedPicture(CompressedPictureBean)}. */
    public interface CompressListener {
        /**
         * @param error null on success; {@link CGError#CompressionPictureIsTooLarge} with the
         *              smallest result when the size was not reached; otherwise an error and no path.
         * @param path  the result file, or null.
         * @param size  the result's size in bytes.
         */
        void compressListener(CGError error, String path, long size);
    }

    /** Result of {@link #showPicture(Activity, ShowPictureBean)}. */
    public interface ShowPictureCallBack {
        /** @param error null once shown, else {@link CGError#FailedToShowPicture}. */
        void showPictureCallBack(CGError error);
    }

    /** Result of {@link #openGallery()}. */
    public interface OpenGalleryCallBack {
        /**
         * @param error null unless the gallery failed ({@link CGError#FailedToOpenGallery}).
         * @param path  a copy of the chosen picture; null when the user chose none.
         */
        void openGalleryCallBack(CGError error, String path);
    }

    private static final PhotoUtil INSTANCE = new PhotoUtil();

    /**
     * A single worker runs the crop, copy and compress jobs one after another in submission order,
     * so results are reported from that thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private PhotoPathCallBack photoPathCallBack;
    private CompressListener compressListener;
    private ShowPictureCallBack showPictureCallBack;
    private OpenGalleryCallBack openGalleryCallBack;
    private int cropWidth;
    private int cropHeight;
    private int outPutWidth;
    private int outPutHeight;
    /**
     * Holds only one pending camera shot; a second launchCameraCrop replaces the entry of the
     * first.
     */
    private Uri cameraUri;

    private PhotoUtil() {
    }

    /** @return the single instance. */
    public static PhotoUtil getInstance() {
        return INSTANCE;
    }

    /** @param callBack receives crop results. */
    public void setPhotoPathCallBack(PhotoPathCallBack callBack) {
        photoPathCallBack = callBack;
    }

    /** @param listener receives compression results. */
    public void setCompressListener(CompressListener listener) {
        compressListener = listener;
    }

    /** @param callBack receives preview results. */
    public void setShowPictureCallBack(ShowPictureCallBack callBack) {
        showPictureCallBack = callBack;
    }

    /** @param callBack receives gallery results. */
    public void setOpenGalleryCallBack(OpenGalleryCallBack callBack) {
        openGalleryCallBack = callBack;
    }

    /**
     * Sets how pictures are cropped: the centre of the picture is cut to the aspect ratio
     * cropWidth:cropHeight and scaled to outPutWidth x outPutHeight px. Non-positive values leave
     * that step out.
     */
    public void setCropParam(int cropWidth, int cropHeight, int outPutWidth, int outPutHeight) {
        this.cropWidth = cropWidth;
        this.cropHeight = cropHeight;
        this.outPutWidth = outPutWidth;
        this.outPutHeight = outPutHeight;
    }

    /** Opens the gallery; the chosen picture is cropped. */
    public void launchPickCrop() {
        if (!start(pickIntent(), REQUEST_PICK_CROP)) {
            clipFailed();
        }
    }

    /** Opens the camera; the photo is cropped. */
    public void launchCameraCrop() {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        try {
            // The camera app writes into a media-store entry, which it can reach without a file provider.
            ContentValues values = new ContentValues();
            // The millisecond timestamp keeps the names of successive shots apart.
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "cg_camera_" + System.currentTimeMillis() + ".jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // A null activity or a refused insert throws a RuntimeException here. The catch below
            // turns it into a null URI and a crop failure.
            cameraUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (RuntimeException e) {
            log(CGLog.LogLevel.e, "launchCameraCrop: no media entry: " + e);
            cameraUri = null;
        }
        if (cameraUri == null) {
            clipFailed();
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (!start(intent, REQUEST_CAMERA_CROP)) {
            // Removes the media entry that was just inserted, so no empty picture is left behind
            // when the camera cannot start.
            deleteCameraEntry();
            clipFailed();
        }
    }

    /** Opens the gallery; the chosen picture is copied as it is. */
    public void openGallery() {
        if (!start(pickIntent(), REQUEST_GALLERY)) {
            OpenGalleryCallBack callBack = openGalleryCallBack;
            if (callBack != null) {
                callBack.openGalleryCallBack(CGError.FailedToOpenGallery, null);
            }
        }
    }

    /**
     * Takes an activity result; results of other requests are ignored.
     *
     * @param requestCode the request code.
     * @param data        the result intent; null when the user cancelled (or from the camera).
     */
    public void reqeustPhoto(int requestCode, Intent data) {
        final Uri picked = data == null ? null : data.getData();
        if (requestCode == REQUEST_PICK_CROP) {
            // A cancelled crop pick reports a crop failure, whereas a cancelled plain gallery pick
            // reports no error and a null path.
            if (picked == null) {
                clipFailed();
                return;
            }
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    cropAndReport(picked);
                }
            });
        } else if (requestCode == REQUEST_CAMERA_CROP) {
            // The camera branch reads cameraUri instead of the intent's data. A cancelled shot
            // leaves an empty entry, which fails to decode and is reported as a crop failure.
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    cropAndReport(cameraUri);
                    // The entry is deleted only after cropping, because the crop reads the picture
                    // from it; it goes whether the crop worked or not.
                    deleteCameraEntry();
                }
            });
        } else if (requestCode == REQUEST_GALLERY) {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    copyAndReport(picked);
                }
            });
        }
    }

    /**
     * Re-encodes the picture as JPEG at falling quality until it fits {@code maxSize} bytes.
     * A picture that already fits is returned as it is.
     */
    public void compressedPicture(final CompressedPictureBean bean) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                compress(bean);
            }
        });
    }

    /**
     * Shows the picture full screen over the activity; a tap closes it. Call on the UI thread.
     */
    public void showPicture(Activity activity, ShowPictureBean bean) {
        CGError error = null;
        try {
            Bitmap bitmap = null;
            if (activity != null && bean != null && bean.path != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Reads only the dimensions, without allocating pixels, so the sample size can be
                // chosen first.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(bean.path, options);
                int screen = Math.max(activity.getResources().getDisplayMetrics().widthPixels,
                        activity.getResources().getDisplayMetrics().heightPixels);
                int longSide = Math.max(options.outWidth, options.outHeight);
                options.inJustDecodeBounds = false;
                options.inSampleSize = 1;
                // The sample size doubles until the long side fits the screen's long side. For
                // example, a 4000 px picture on a 1920 px screen goes 4000 → 2000 → 1000, giving
                // inSampleSize 4.
                while (screen > 0 && longSide / options.inSampleSize > screen) {
                    options.inSampleSize *= 2;
                }
                bitmap = BitmapFactory.decodeFile(bean.path, options);
            }
            // The bitmap is also null when the file is missing or is not a decodable image.
            if (activity == null || bitmap == null) {
                error = CGError.FailedToShowPicture;
            } else {
                final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                ImageView imageView = new ImageView(activity);
                imageView.setBackgroundColor(Color.BLACK);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setImageBitmap(bitmap);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.setContentView(imageView);
                dialog.show();
            }
        } catch (RuntimeException | OutOfMemoryError e) {
            log(CGLog.LogLevel.e, "showPicture failed: " + e);
            error = CGError.FailedToShowPicture;
        }
        // This callback runs on the caller's thread, unlike the worker-thread results of the other
        // operations.
        ShowPictureCallBack callBack = showPictureCallBack;
        if (callBack != null) {
            callBack.showPictureCallBack(error);
        }
    }

    private static Intent pickIntent() {
        return new Intent(Intent.ACTION_PICK).setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
    }

    private boolean start(Intent intent, int requestCode) {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        if (activity == null) {
            log(CGLog.LogLevel.e, "no current activity for request " + requestCode);
            return false;
        }
        try {
            // When no app handles the intent, this throws ActivityNotFoundException, a
            // RuntimeException, which is reported as a failed start.
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (RuntimeException e) {
            log(CGLog.LogLevel.e, "cannot start " + intent.getAction() + ": " + e);
            return false;
        }
    }

    private void cropAndReport(Uri source) {
        String path = null;
        try {
            // Decodes just large enough for the larger output side; with no output size set (0)
            // the picture is decoded at full size.
            Bitmap bitmap = source == null ? null : decode(source, Math.max(outPutWidth, outPutHeight));
            if (bitmap != null) {
                File out = newFile("crop_", ".jpg");
                writeJpeg(crop(bitmap), out, JPEG_QUALITY);
                path = out.getAbsolutePath();
            }
        } catch (IOException | RuntimeException e) {
            log(CGLog.LogLevel.e, "crop failed: " + e);
        }
        PhotoPathCallBack callBack = photoPathCallBack;
        // Failure is reported both for an undecodable picture and for an exception. A success with
        // no callback set is dropped.
        if (path == null) {
            clipFailed();
        } else if (callBack != null) {
            callBack.clipPhotoPathSuccess(path);
        }
    }

    private void copyAndReport(Uri source) {
        CGError error = null;
        String path = null;
        // A null source comes from a cancelled pick and gives a null error with a null path.
        if (source != null) {
            try (InputStream in = context().getContentResolver().openInputStream(source)) {
                // The bytes are copied unchanged, whatever the format; the ".jpg" suffix does not
                // convert them.
                File out = newFile("gallery_", ".jpg");
                try (OutputStream os = new FileOutputStream(out)) {
                    ByteStreams.copy(in, os);
                }
                // The path is set only after the copy finished and the output stream was closed,
                // so a failed copy never reports a path.
                path = out.getAbsolutePath();
            } catch (IOException | RuntimeException e) {
                log(CGLog.LogLevel.e, "gallery copy failed: " + e);
                error = CGError.FailedToOpenGallery;
            }
        }
        OpenGalleryCallBack callBack = openGalleryCallBack;
        if (callBack != null) {
            callBack.openGalleryCallBack(error, path);
        }
    }

    private void compress(CompressedPictureBean bean) {
        CGError error = null;
        String path = null;
        long size = 0;
        File source = bean == null || bean.path == null ? null : new File(bean.path);
        // A missing file or a non-positive maxSize reports CompressionExpectationsNotMet with a
        // null path and size 0.
        if (source == null || !source.isFile() || bean.maxSize <= 0) {
            error = CGError.CompressionExpectationsNotMet;
        } else if (source.length() <= bean.maxSize) {
            // Here the path is the source file itself, not a copy.
            path = source.getAbsolutePath();
            size = source.length();
        } else {
            try {
                // The picture is decoded at full size, so the pixel dimensions stay the same and
                // only the JPEG quality drops.
                Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath());
                if (bitmap == null) {
                    error = CGError.FailedToCompressedPicture;
                } else {
                    File out = newFile("compress_", ".jpg");
                    int quality = JPEG_QUALITY;
                    writeJpeg(bitmap, out, quality);
                    // The same output file is rewritten at each quality. The loop stops once the
                    // file fits or the quality reaches 10.
                    while (out.length() > bean.maxSize && quality > MIN_JPEG_QUALITY) {
                        quality -= 10;
                        writeJpeg(bitmap, out, quality);
                    }
                    path = out.getAbsolutePath();
                    size = out.length();
                    // Still too large at the lowest quality: the smallest result is reported with
                    // its path and size, together with the error.
                    if (size > bean.maxSize) {
                        error = CGError.CompressionPictureIsTooLarge;
                    }
                }
            } catch (IOException | RuntimeException e) {
                log(CGLog.LogLevel.e, "compress failed: " + e);
                error = CGError.FailedToCompressedPicture;
                // Clears the path so that a half-written file is never reported.
                path = null;
            }
        }
        CompressListener listener = compressListener;
        if (listener != null) {
            listener.compressListener(error, path, size);
        }
    }

    /**
     * Decodes the picture upright (by its EXIF orientation), subsampled so that its longer side
     * stays at least {@code minLongSide} px (full size when that is 0).
     */
    private Bitmap decode(Uri uri, int minLongSide) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Each read opens a fresh stream, because a content stream cannot be rewound after
        // decoding.
        try (InputStream in = context().getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        int longSide = Math.max(bounds.outWidth, bounds.outHeight);
        // Doubles the sample size only while the halved long side still reaches minLongSide. For
        // example, 4000 px with a minimum of 1000 gives a sample size of 4 and a 1000 px bitmap.
        while (minLongSide > 0 && longSide / (options.inSampleSize * 2) >= minLongSide) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap;
        try (InputStream in = context().getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) {
            return null;
        }
        int degrees = 0;
        try (InputStream in = context().getContentResolver().openInputStream(uri)) {
            int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only plain rotations are applied; mirrored orientations are taken as upright.
            degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        } catch (IOException e) {
            // A format without EXIF data is taken as upright.
        }
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private Bitmap crop(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (cropWidth > 0 && cropHeight > 0) {
            // The aspect ratios are compared by cross-multiplying in long, which avoids int
            // overflow and division. For example, 4000x3000 cut to 1:1 becomes 3000x3000, starting
            // at x 500.
            if ((long) width * cropHeight > (long) height * cropWidth) {
                width = (int) ((long) height * cropWidth / cropHeight);
            } else {
                height = (int) ((long) width * cropHeight / cropWidth);
            }
            bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);
        }
        if (outPutWidth > 0 && outPutHeight > 0) {
            // Scales to exactly this size. When the crop ratio differs from the output ratio, the
            // picture is stretched.
            bitmap = Bitmap.createScaledBitmap(bitmap, outPutWidth, outPutHeight, true);
        }
        return bitmap;
    }

    private static void writeJpeg(Bitmap bitmap, File out, int quality) throws IOException {
        try (OutputStream os = new FileOutputStream(out)) {
            // Bitmap.compress signals failure by returning false; it is turned into an IOException
            // so callers report failure.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os)) {
                throw new IOException("JPEG encoding failed");
            }
        }
    }

    private File newFile(String prefix, String suffix) throws IOException {
        File dir = new File(context().getCacheDir(), DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        return new File(dir, prefix + System.currentTimeMillis() + suffix);
    }

    private void deleteCameraEntry() {
        // The field is cleared before deleting, so the same entry is deleted only once.
        Uri uri = cameraUri;
        cameraUri = null;
        if (uri != null) {
            try {
                context().getContentResolver().delete(uri, null, null);
            } catch (RuntimeException e) {
                log(CGLog.LogLevel.w, "cannot delete camera entry: " + e);
            }
        }
    }

    private void clipFailed() {
        PhotoPathCallBack callBack = photoPathCallBack;
        if (callBack != null) {
            callBack.clipPhotoPathFailed(CGError.FailedToClipPhoto);
        }
    }

    private static Context context() {
        // This can be null. Callers then hit a NullPointerException inside their try blocks, where
        // it is caught as a RuntimeException and reported as failure.
        return ContextConstantUtils.getActiveContext();
    }

    private static void log(CGLog.LogLevel level, String message) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.TOOLS_MODULE)
                .logLevel(level).logs(message).build());
    }
}
