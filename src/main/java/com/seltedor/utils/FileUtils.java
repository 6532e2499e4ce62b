/*
 * Gives the game file helpers: a download directory, an APK check, saving images and videos into
 * the device gallery, and deleting files. Every static helper reads instance.gameContext, which
 * init fills from App, so init (or getInstance) must run first. Image and video saving each choose
 * a path by Android version. From Q on, a pending MediaStore row is inserted, written and then
 * made visible by clearing IS_PENDING. Before Q, a file is written under DCIM/<package> and handed
 * to the media scanner.
 */
package com.seltedor.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.tencent.tmgp.glzp.App;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.cocos2dx.lib.Cocos2dxActivity;

public class FileUtils {
    private static final String TAG = "FileUtils";

    private static FileUtils instance;

    /**
     * Activity that supplies the package name, package manager and content resolver to the helpers
     * below.
     */
    private Cocos2dxActivity gameContext = null;

    public static FileUtils getInstance() {
        init();
        return instance;
    }

    /**
     * Prints on every call, including each call through getInstance, and fills gameContext only
     * while it is still null.
     */
    public static void init() {
        System.out.println("FileUtils 初始化");
        if (instance == null) {
            instance = new FileUtils();
        }
        if (instance.gameContext == null) {
            instance.gameContext = App.getInstance().getContext();
        }
    }

    private static int s_funcId = -1;
    /**
     * From Q on this is the app-specific "Download" folder; below Q it is the storage root when
     * media is mounted, and "" otherwise.
     */
    public static String getExternalFilesDir() {
        System.out.println("getExternalFilesDir");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return instance.gameContext.getExternalFilesDir("Download").getAbsolutePath();
        } else {
            // Android 9.0及以下版本，检查存储卡是否可用
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                return Environment.getExternalStorageDirectory().getAbsolutePath();
            }
        }
        return "";
    }
    /**
     * An APK counts as valid only if the file exists, the package manager can read package info
     * from it, and it opens as a zip; the first failing check returns false.
     */
    public static boolean isValidApk(String apkPath){
        File apkFile = new File(apkPath);
        if(!apkFile.exists() )
            return false;
        PackageInfo pkgInfo = instance.gameContext.getPackageManager()
                .getPackageArchiveInfo(apkPath, 0);
        if(pkgInfo == null )
            return false;
        try (ZipFile zipFile = new ZipFile(apkFile)) {
            // 如果能成功打开zip文件，说明是有效的apk文件
            zipFile.entries();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * 保存图片到媒体库
     */
    public static boolean saveImgFileToAlbum(String imageFile) {
        Log.d(TAG, "saveImgToAlbum() imageFile = [" + imageFile + "]");
        try {
            // decodeFile yields null for an unreadable or non-image file, which saveBitmapToAlbum
            // turns into false.
            Bitmap source = BitmapFactory.decodeFile(imageFile);
            return saveBitmapToAlbum(source);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 保存图片到媒体库
     */
    public static boolean saveBitmapToAlbum(Bitmap source) {

        if (source == null) {
            return false;
        }
        // Before Q the source bitmap is recycled after saving, so callers must not reuse it; from
        // Q on it is left as is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return saveBitmapToAlbumBeforeQ(source);
        } else {
            return saveBitmapToAlbumAfterQ(source);
        }
    }

    /**
     * Android Q 及以上的保存方式
     */
    private static boolean saveBitmapToAlbumAfterQ(Bitmap source) {
        boolean isSuccess = false;
        // Falls back to internal image storage when external storage is not mounted.
        Uri externalContentUri = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.INTERNAL_CONTENT_URI;
        // These values insert the row with IS_PENDING set to 1, keeping it hidden from other apps
        // until it is cleared below.
        ContentValues contentValues = getImageContentValues(instance.gameContext);
        Uri uri = instance.gameContext.getContentResolver().insert(externalContentUri, contentValues);
        if (uri == null) {
            return false;
        }
        OutputStream fos = null;
        try {
            fos = instance.gameContext.getContentResolver().openOutputStream(uri);
            // JPEG at quality 50. A failed compress deletes the row below, as any other failure.
            if (!source.compress(Bitmap.CompressFormat.JPEG, 50, fos)) {
                throw new IOException("compress failed");
            }
            //数据处理完成可以将IS_PENDING标志位置0，并更新字段
            contentValues.clear();
            contentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
            instance.gameContext.getContentResolver().update(uri, contentValues, null, null);
            isSuccess = true;
        } catch (Exception e) {
            instance.gameContext.getContentResolver().delete(uri, null, null);
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return isSuccess;
    }

    /**
     * Android Q 以下的保存方式
     */
    private static boolean saveBitmapToAlbumBeforeQ(Bitmap source) {
        boolean isSuccess = false;
        /** 获取系统相册目录 */
        File cameraDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        /**新建文件夹作为自己app的相册目录 */
        File photoFile = new File(cameraDir, instance.gameContext.getPackageName() + File.separator + System.currentTimeMillis() + ".jpg");
        OutputStream fos = null;
        try {
            if (!photoFile.exists()) {
                // The parent folder is created if missing; if that fails, opening the stream below
                // throws an IOException, which is caught.
                photoFile.getParentFile().mkdirs();
                photoFile.createNewFile();
            }
            fos = new BufferedOutputStream(new FileOutputStream(photoFile));
            // The result is compress's own boolean, and the bitmap is recycled right after
            // encoding to free its memory.
            isSuccess = source.compress(Bitmap.CompressFormat.JPEG, 50, fos);
            if (!source.isRecycled()) source.recycle();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        //通知图库更新
        MediaScannerConnection.scanFile(instance.gameContext, new String[]{photoFile.getAbsolutePath()}, new String[]{"image/*"}, (path, uri) ->
                Log.d(TAG, "saveImgToAlbum: " + path + " " + uri));
        return isSuccess;
    }


    /**
     * 获得保存图片的 配置信息
     */
    public static ContentValues getImageContentValues(Context context) {
        // The display name and each date come from separate currentTimeMillis calls, so they may
        // differ by a few milliseconds. RELATIVE_PATH puts the image in DCIM/<package>, the same
        // folder the pre-Q path uses.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + context.getPackageName());
        values.put(MediaStore.Images.Media.IS_PENDING, 1);
        values.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
        return values;
    }

    /**
     * 保存视频到媒体库
     */
    public static boolean saveVideoToAlbum(String videoFile) {
        Log.d(TAG, "saveVideoToAlbum() videoFile = [" + videoFile + "]");
        // Split by version as for images: from Q on the source file is moved (copied, then
        // deleted), before Q it is copied and kept.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return saveVideoToAlbumBeforeQ(videoFile);
        } else {
            return saveVideoToAlbumAfterQ(videoFile);
        }
    }


    /**
     * android q之后保存视频
     */
    private static boolean saveVideoToAlbumAfterQ(String videoFile) {
        Uri uri = null;
        try {
            ContentResolver resolver = instance.gameContext.getContentResolver();
            File src = new File(videoFile);
            // The values are built before copyFileAfterQ deletes the source, which keeps SIZE
            // right, since file.length() of a deleted file reads 0.
            ContentValues contentValues = getVideoContentValues(src, System.currentTimeMillis());
            uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);

            copyFileAfterQ(resolver, src, uri);
            contentValues.clear();
            contentValues.put(MediaStore.Video.Media.IS_PENDING, 0);
            // Clearing IS_PENDING after the copy publishes the video, and the scanner broadcast
            // follows.
            instance.gameContext.getContentResolver().update(uri, contentValues, null, null);

            // 最后通知图库更新
            instance.gameContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            return true;
        } catch (Exception e) {
            // The pending row is deleted so no empty entry stays in the gallery.
            if (uri != null) {
                instance.gameContext.getContentResolver().delete(uri, null, null);
            }
            e.printStackTrace();
        }
        return false;
    }

    /**
     * android q之前保存视频
     */
    private static boolean saveVideoToAlbumBeforeQ(String videoFile) {
        File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File src = new File(videoFile);
        // The destination is DCIM/<package>/<source file name>, the folder made if missing, and an
        // existing file of that name is overwritten.
        File desFile = new File(dcimDir, instance.gameContext.getPackageName() + File.separator + src.getName());

        FileInputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(src);
            desFile.getParentFile().mkdirs();
            outputStream = new BufferedOutputStream(new FileOutputStream(desFile));
            // Copies in 1 KB chunks; read returns -1 at end of file, which ends the loop.
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, len);
            }
            //更新媒体库
            MediaScannerConnection.scanFile(instance.gameContext, new String[]{desFile.getAbsolutePath()}, new String[]{"video/*"}, (path, uri) ->
                    Log.d(TAG, "saveVideoToAlbum: " + path + " " + uri));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Writes only when both the device and the app's targetSdkVersion are Q or above; then the
     * source is deleted after the stream closes, so the video is moved, not copied.
     */
    private static void copyFileAfterQ(ContentResolver resolver, File src, Uri dst) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && instance.gameContext.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.Q) {
            try (OutputStream outputStream = resolver.openOutputStream(dst)) {
                Files.copy(src.toPath(), outputStream);
            }
            //删除原文件
            src.delete();
        }
    }

    /**
     * RELATIVE_PATH is added only from Q on. Title and display name are both the file name, the
     * MIME type is always video/mp4, and one time value fills all three dates.
     */
    public static ContentValues getVideoContentValues(File file, long time) {
        ContentValues contentValues = new ContentValues();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contentValues.put(MediaStore.Video.VideoColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + instance.gameContext.getPackageName());
        }
        contentValues.put(MediaStore.Video.Media.TITLE, file.getName());
        contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        contentValues.put(MediaStore.Video.Media.DATE_TAKEN, time);
        contentValues.put(MediaStore.Video.Media.DATE_MODIFIED, time);
        contentValues.put(MediaStore.Video.Media.DATE_ADDED, time);
        contentValues.put(MediaStore.Video.Media.SIZE, file.length());
        return contentValues;
    }

    /**
     * 删除文件
     */
    public static void deleteFile(String filePath) {
        // File.delete returns false for a missing file or a non-empty directory, which is logged
        // as a failure rather than thrown.
        File file = new File(filePath);
        try {
            if (file.delete()) {
                Log.d(TAG, "deleteFile success" + filePath);
            } else {
                Log.d(TAG, "deleteFile fail" + filePath);
            }
        } catch (SecurityException e) {
            Log.d(TAG, "没有权限删除文件: " + filePath);
        } catch (Exception e) {
            Log.d(TAG, "发生异常: " + e.getMessage());
        }
    }
}
