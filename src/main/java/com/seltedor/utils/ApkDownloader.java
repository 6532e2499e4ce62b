/*
 * Downloads an APK through Android's DownloadManager into the app's own external Downloads folder
 * and reports the outcome to Lua as JSON. downloadApk first reuses a valid existing file.
 * Otherwise it deletes any file with the same name, enqueues a hidden system download and starts
 * monitorDownload. monitorDownload polls the download's status on the main looper, shows a
 * progress notification and reports success or failure. When the download completes, the
 * notification gets a tap action that opens the package installer. installApk opens the installer
 * directly, or sends the user to the unknown-sources setting on Android 8.0 and later. Static
 * flags keep one download at a time, and a single Lua function id is reused for every report.
 */
package com.seltedor.utils;

import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.tencent.tmgp.glzp.App;
import com.tencent.tmgp.glzp.R;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class ApkDownloader {
    private static final String TAG = "ApkDownloader";
    private static ApkDownloader instance = null;
    /**
     * Set when a download is enqueued and cleared when the monitor sees a final status. While it
     * is set, downloadApk ignores new calls.
     */
    private static boolean s_isDownloading = false;
    /**
     * Reports go through runLuaFuncNoRemove, so this id stays usable for the next report.
     */
    private static int s_funcId = -1;
    /**
     * Every notify uses this one id, so each progress update replaces the same notification
     * instead of adding a new one.
     */
    private static int s_notifyId = 491; // 自定义通知ID

    private Cocos2dxActivity gameContext = null;

    public static ApkDownloader getInstance() {
        ApkDownloader.init();
        return instance;
    }

    public static void init() {
        System.out.println("ApkDownloader 初始化");

        if (instance == null) {
            instance = new ApkDownloader();
        }

        if (instance.gameContext == null) {
            instance.gameContext = App.getInstance().getContext();
        }
    }

    /**
     * Reads instance directly, so init or getInstance must have run before this is called.
     */
    public static void downloadApk(String url, String fileName, final int funcId) {
        // One download at a time: a second call leaves the running one, its file and its callback.
        if (s_isDownloading) {
            return;
        }
        s_funcId = funcId;

        // This is the same folder and file name that setDestinationInExternalFilesDir writes to
        // below, so the validity check and the reported path refer to the file that gets
        // downloaded.
        final String filePath = instance.gameContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + fileName;
        // A valid APK already on disk is reported as "ok" right away. No download starts and the
        // flag is not set.
        if (FileUtils.isValidApk(filePath)) {
            Log.w(TAG, "filePath is exit = " + filePath);
            ToolUtils.getInstance().runLuaFuncNoRemove(s_funcId, packageJsonData("result", "ok", "filePath", filePath));
            return;
        }

        // 删除同名文件
        FileUtils.deleteFile(filePath);

        s_isDownloading = true;

        // 下载APK文件
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle("桂林字牌下载中...");
        request.setDescription("正在下载最新版本");
        // The system's own notification is hidden; progress is shown by showNotification instead.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        request.setDestinationInExternalFilesDir(instance.gameContext, Environment.DIRECTORY_DOWNLOADS, fileName);

        DownloadManager downloadManager = (DownloadManager) instance.gameContext.getSystemService(Context.DOWNLOAD_SERVICE);
        long downloadId = downloadManager.enqueue(request);

        // 监听下载进度
        monitorDownload(downloadManager, downloadId, fileName);
    }

    /**
     * Polls by having a Runnable post itself again on the main looper: every 1000 ms while pending
     * or paused, every 600 ms while running. It stops posting after success, failure or any other
     * status. If the query returns no row, the loop also ends, with no report.
     */
    private static void monitorDownload(final DownloadManager downloadManager, final long downloadId, final String fileName) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);

        handler.post(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = downloadManager.query(query);
                if (cursor != null && cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                    if (status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_PAUSED) {
                        // 等待中（暂停时等它继续）
                        handler.postDelayed(this, 1000);
                    } else if (status == DownloadManager.STATUS_RUNNING) {
                        // 下载中
                        long totalSize = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        long downloadedSize = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        // The multiplication uses a long so large files do not overflow. For
                        // example, 25,000,000 of 50,000,000 bytes gives 2,500,000,000 / 50,000,000
                        // = 50. An unknown total (0 or less) shows 0.
                        int progress = totalSize > 0 ? (int) ((downloadedSize * 100L) / totalSize) : 0;

                        // 更新通知栏进度
                        showNotification(progress, "");

                        handler.postDelayed(this, 600);
                    } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        // 下载成功
                        final String filePath = instance.gameContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + fileName;

                        // 显示通知
                        showNotification(100, filePath);

                        ToolUtils.getInstance().runLuaFuncNoRemove(s_funcId, packageJsonData("result", "ok", "filePath", filePath));

                        s_isDownloading = false;
                    } else if (status == DownloadManager.STATUS_FAILED) {
                        // 下载失败
                        s_isDownloading = false;
                        ToolUtils.getInstance().runLuaFuncNoRemove(s_funcId, packageJsonData("result", "error", "msg", "down failed"));
                    } else {
                        // 其他状态
                        s_isDownloading = false;
                        ToolUtils.getInstance().runLuaFuncNoRemove(s_funcId, packageJsonData("result", "error", "msg", "down failed, unknown reason"));
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        });
    }

    /**
     * Builds and posts the progress notification. Only progress of 100 or more, which comes from
     * the success path, attaches a tap action that installs the file at filePath.
     */
    private static void showNotification(int progress, String filePath) {
        NotificationManager notificationManager = (NotificationManager) instance.gameContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on Android 8.0 and later. The channel is created on
        // every call with the same id, so it is not duplicated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Android 8.0及以上需要通知渠道
            NotificationChannel channel = new NotificationChannel("glzp_download_apk", "桂林字牌更新通知", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(instance.gameContext, "glzp_download_apk")
                .setSmallIcon(R.drawable.icon)
                .setContentTitle("桂林字牌下载中")
                .setContentText(progress + "% 已完成")
                .setProgress(100, progress, false);

        if (progress >= 100) {
            // 下载完成后设置点击事件安装APK
            File file = new File(filePath);
            Log.w(TAG, "glzp installApk" + file.toString());

            Uri uri = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(instance.gameContext, instance.gameContext.getPackageName() + ".fileprovider", file);
            } else {
                uri = Uri.fromFile(file);
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent. FLAG_IMMUTABLE is
            // required on newer Android versions.
            PendingIntent pendingIntent = PendingIntent.getActivity(instance.gameContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            builder.setContentIntent(pendingIntent);
            builder.setAutoCancel(true);
        }

        notificationManager.notify(s_notifyId, builder.build());
    }

    /**
     * On Android 8.0 and later without install permission, this only opens the settings page for
     * this package and does not install. The caller has to call it again once permission is
     * granted.
     */
    public static void installApk(String filePath) {
        File file = new File(filePath);

        // Android 8.0及以上，检查安装未知应用权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !instance.gameContext.getPackageManager().canRequestPackageInstalls()) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + instance.gameContext.getPackageName()));
            instance.gameContext.startActivity(intent);
        } else {
            Log.w(TAG, "glzp installApk" + file.toString());

            Uri uri = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(instance.gameContext, instance.gameContext.getPackageName() + ".fileprovider", file);
            } else {
                uri = Uri.fromFile(file);
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            instance.gameContext.startActivity(intent);
        }
    }
    /**
     * Packs two string pairs into one JSON object, e.g. {"result":"error","msg":"down failed"}. If
     * put throws, the pairs added so far are still returned.
     */
    private static String packageJsonData(String propertyA, String valueA, String propertyB, String valueB) {
        JSONObject json = new JSONObject();

        try {
            json.put(propertyA, valueA);
            json.put(propertyB, valueB);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }
}
