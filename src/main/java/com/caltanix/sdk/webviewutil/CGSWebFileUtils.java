/*
 * File helpers for the WebView bridge. It can copy an image into a directory and ask the media
 * scanner to index it, or delete a directory tree depth-first. It also turns a file or content URI
 * into a filesystem path. Before Android 10 that path comes from the MediaStore DATA column, and
 * from Android 10 on the content stream is copied into a local file under a directory the caller
 * supplies. Most methods return null when they cannot resolve the URI.
 */
package com.caltanix.sdk.webviewutil;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.FileUtils;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CGSWebFileUtils {
    /**
     * 保存图片到相册
     *
     * @param filename 文件名
     */
    public static void saveImgToGallery(Context context, String sourcePath, String targetDirPath, String filename) {
        // Copies in 8 KB chunks. An IOException is only printed, so the caller gets no failure
        // signal.
        try {
            File fromFile = new File(sourcePath); // 原文件
            File targetDir = new File(targetDirPath); // 目标文件夹
            if (!targetDir.exists()) {
                // mkdirs also creates any missing parent directories.
                targetDir.mkdirs();
            }
            FileInputStream input = new FileInputStream(fromFile);
            File toFile = new File(targetDir, filename);
            FileOutputStream output = new FileOutputStream(toFile);
            byte[] b = new byte[1024 * 8];
            int len;
            while ((len = input.read(b)) != -1) {
                output.write(b, 0, len);
            }
            output.flush();
            input.close();
            output.close();
            String path = toFile.getAbsolutePath();
            // The MIME type comes from the extension, so "a.jpg" gives "jpg" and then
            // "image/jpeg". Scanning makes the new file visible to gallery apps, and no completion
            // callback is requested.
            String ext = MimeTypeMap.getFileExtensionFromUrl(path);
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String type = mime.getMimeTypeFromExtension(ext);
            MediaScannerConnection.scanFile(context,
                    new String[]{path},
                    new String[]{type},
                    null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing for null, a missing path or a plain file.
     */
    public static void deleteDirWithFile(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            return;
        }
        for (File file : dir.listFiles()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                // Children are removed first because File.delete fails on a directory that is not
                // empty.
                deleteDirWithFile(file);
            }
        }
        dir.delete();// 删除目录本身
    }

    /**
    * 将图片uri地址转换成绝对路径
    */
    public static String uriToFilePathApi(Context ctx, Uri uri, String targetDirPath) throws Exception, NoSuchMethodError {
        //如果传入的uri为空
        if (uri == null) {
            // A null URI gives null without touching the file system.
            return null;
        }

        String imagePath = null;
        //如果android版本小于android 10.0
        if (Build.VERSION.SDK_INT < 29) {
            Log.e("File", "clipPhotoPathSuccess SCHEME_FILE:" + uri);
            // Below API 29 the path is read from MediaStore without copying, and targetDirPath is
            // not used.
            imagePath = getRealFilePath(ctx, uri);
        } else {
            //如果android版本不小于android 10.0
            //判断uri的scheme类型
            if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                ContentResolver contentResolver = ctx.getContentResolver();
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                // 生成一个文件名,但是这个文件的后缀名一定要和contentResolver打开流的文件后缀名一致，否则就回出现类型不支持的问题。
                String filename = "cgs_web" + System.currentTimeMillis() + "." + mime.getExtensionFromMimeType(contentResolver.getType(uri));
                InputStream in = contentResolver.openInputStream(uri);
                File file = new File(targetDirPath, filename);
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                // android.os.FileUtils.copy exists only from API 29, which this branch guarantees.
                FileUtils.copy(in, fileOutputStream);
                imagePath = file.getAbsolutePath();
                fileOutputStream.close();
                in.close();
            }
        }
        return imagePath;
    }

    /**
     * Unlike uriToFilePathApi, filePath is the full target file, not a directory, and the copy is
     * made on every API level.
     */
    public static String uriToFile(Context ctx, Uri uri, String filePath) throws Exception, NoSuchMethodError {
        String imagePath = null;
        //如果传入的uri为空
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null) {
            // URIs without a scheme or with the file scheme are used as paths directly, without
            // copying.
            imagePath = uri.getPath();
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            imagePath = uri.getPath();
        } else if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver contentResolver = ctx.getContentResolver();
            InputStream in = contentResolver.openInputStream(uri);
            File file = new File(filePath);
            if(!file.getParentFile().exists()) {
                // Creates the missing parent directories so the output stream can open the file.
                file.getParentFile().mkdirs();
            }
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int index = 0;
            while ((index = in.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, index);
            }
            imagePath = file.getAbsolutePath();
            fileOutputStream.close();
            in.close();
        }
        return imagePath;

    }

    /**
     * Resolves file and scheme-less URIs to their path, and content URIs to the first row's
     * MediaStore DATA column.
     */
    public static String getRealFilePath(Context context, Uri uri ) {
        if ( null == uri ) {
            return null;
        }
        final String scheme = uri.getScheme();
        String data = null;
        if ( scheme == null ) {
            data = uri.getPath();
        } else if ( ContentResolver.SCHEME_FILE.equals(scheme) ) {
            data = uri.getPath();
        } else if ( ContentResolver.SCHEME_CONTENT.equals(scheme) ) {
            Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
            if ( null != cursor ) {
                if ( cursor.moveToFirst() ) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    // getColumnIndex returns -1 when the provider has no DATA column, and the
                    // result then stays null.
                    if ( index > -1 ) {
                        data = cursor.getString( index );
                    }
                }
                cursor.close();
            }
        }
        return data;
    }

}
