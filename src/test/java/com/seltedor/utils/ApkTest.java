/*
 * Robolectric tests for opening the package installer and for downloading an update APK. An
 * install must go through a FileProvider content Uri with a read grant and a new-task flag. From
 * 8.0 on, the unknown-sources settings page opens instead while the app may not install packages.
 * A download is followed through DownloadManager into a progress notification and reported to Lua,
 * and a leftover file is either reused or deleted.
 */
package com.seltedor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.tencent.tmgp.glzp.GlzpTestBase;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;

/** Jobs 15 and 16: installing an APK through the FileProvider, and downloading an update. */
public class ApkTest extends GlzpTestBase {
    private static final String URL = "https://example.com/glzp.apk";
    /**
     * The Uri that FileProvider gives apk() under the app's authority. The "download" segment
     * names the root that covers the downloads directory.
     */
    private static final Uri CONTENT_APK = Uri.parse("content://com.tencent.tmgp.glzp.fileprovider/download/glzp.apk");

    /** FileProvider keeps an authority's roots for the process; each Robolectric test has new directories. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // Clearing the cached roots makes the next Uri lookup read this test's directories; a root
        // left from an earlier test would not match apk().
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Where installs and downloads keep the APK (ids of downloads count from 0 in each test). */
    private File apk() {
        return new File(glzp.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "glzp.apk");
    }

    private ShadowDownloadManager downloads() {
        // The shadow lets a test read queued requests and set their status and sizes.
        return shadowOf((DownloadManager) glzp.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private ShadowDownloadManager.ShadowRequest request(long id) {
        return shadowOf(downloads().getRequest(id));
    }

    private static void assertInstaller(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(CONTENT_APK, intent.getData());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // Flags are checked bit by bit, since other flags may be set as well.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    private void assertUnknownSources(Intent intent) {
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.getAction());
        // The settings page is opened for this app's own package.
        assertEquals(Uri.parse("package:com.tencent.tmgp.glzp"), intent.getData());
    }

    private Notification progress() {
        NotificationManager manager = (NotificationManager) glzp.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(491);
    }

    @Test
    public void installPackageOpensTheInstallerWithAContentUri() {
        ToolUtils.installPackage(apk().getPath());
        assertInstaller(shadowOf(glzp).getNextStartedActivity());
    }

    @Test
    public void installApkAsksForUnknownSourcesUntilAllowed() {
        // While installs are not allowed, both openInstallUnKnownApk and installApk send the
        // player to the settings page.
        shadowOf(glzp.getPackageManager()).setCanRequestPackageInstalls(false);
        ToolUtils.openInstallUnKnownApk();
        assertUnknownSources(shadowOf(glzp).getNextStartedActivity());
        ApkDownloader.installApk(apk().getPath());
        assertUnknownSources(shadowOf(glzp).getNextStartedActivity());
        // onSdk runs the call as on 7.1, where the installer opens directly.
        onSdk(Build.VERSION_CODES.N_MR1, () -> ApkDownloader.installApk(apk().getPath())); // no such setting before 8.0
        assertInstaller(shadowOf(glzp).getNextStartedActivity());

        shadowOf(glzp.getPackageManager()).setCanRequestPackageInstalls(true);
        // Once installs are allowed, the installer opens directly.
        ApkDownloader.installApk(apk().getPath());
        assertInstaller(shadowOf(glzp).getNextStartedActivity());
    }

    @Test
    public void downloadApkShowsProgressAndHandsLuaTheFile() throws Exception {
        // The arguments are the URL, the file name and Lua callback 16.
        ApkDownloader.downloadApk(URL, "glzp.apk", 16);
        // Request ids count from 0 in each test, so this is the first download.
        ShadowDownloadManager.ShadowRequest request = request(0);
        assertEquals(Uri.parse(URL), request.getUri());
        assertEquals(Uri.fromFile(apk()), request.getDestination());
        request.setStatus(DownloadManager.STATUS_RUNNING);
        request.setTotalSize(1000);
        request.setBytesSoFar(250);
        idle();
        // 250 of 1000 bytes gives 250 * 100 / 1000 = 25 in the notification text.
        assertEquals("25% 已完成", progress().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        request.setStatus(DownloadManager.STATUS_PAUSED); // waiting for the network: still followed
        // Advancing the clock lets the progress check run again; a paused download is still
        // followed and sends nothing to Lua.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNull(lastLua(16));

        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // On success Lua gets result "ok" and the APK's path.
        JSONObject answer = new JSONObject(lastLua(16));
        assertEquals("ok", answer.getString("result"));
        assertEquals(apk().getPath(), answer.getString("filePath"));
        // The callback is not released after "ok".
        assertFalse(released(16));
        // The notification shows full progress.
        assertEquals(100, progress().extras.getInt(Notification.EXTRA_PROGRESS));
        // Tapping the notification opens the installer.
        assertInstaller(shadowOf(progress().contentIntent).getSavedIntent());
        assertTrue(shadowOf(progress().contentIntent).isImmutable()); // required when targeting 31+
    }

    /** A leftover broken file is deleted first; one download at a time, its file and Lua callback kept; a failure is reported and frees the next. */
    @Test
    public void brokenLeftoversAndFailedDownloads() throws Exception {
        // A file already in place that is not a valid APK.
        Files.write(apk().toPath(), "half an apk".getBytes());
        ApkDownloader.downloadApk(URL, "glzp.apk", 17);
        // Starting the download deleted the broken file first.
        assertFalse(apk().exists());
        Files.write(apk().toPath(), "first bytes".getBytes());
        // A second call while one download runs queues nothing and leaves the file alone.
        ApkDownloader.downloadApk(URL, "glzp.apk", 20);
        assertTrue(apk().exists());
        assertEquals(1, downloads().getRequestCount());

        request(0).setStatus(DownloadManager.STATUS_FAILED);
        // The failure reaches only the first download's callback, as a single error message.
        assertEquals(List.of("{\"result\":\"error\",\"msg\":\"down failed\"}"), lua(17));
        // After the failure a new download is accepted and gets request id 1.
        ApkDownloader.downloadApk(URL, "glzp.apk", 18);
        assertEquals(2, downloads().getRequestCount());
        request(1).setStatus(DownloadManager.STATUS_FAILED);
        // Callback 18 gets exactly one message for its failure.
        assertEquals(1, lua(18).size());
    }

    @Test
    public void anApkAlreadyDownloadedIsHandedOverAtOnce() throws Exception {
        // A zip holding only a manifest entry stands in for the APK file.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk()))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
        }
        // With archive info reported for the path, the file counts as a valid APK.
        shadowOf(glzp.getPackageManager()).setPackageArchiveInfo(apk().getPath(), new PackageInfo());
        ApkDownloader.downloadApk(URL, "glzp.apk", 19);
        // The path is handed to Lua at once, no download is queued, and the file is kept.
        assertEquals(apk().getPath(), new JSONObject(lastLua(19)).getString("filePath"));
        assertEquals(0, downloads().getRequestCount());
        assertTrue(apk().exists());
    }
}
