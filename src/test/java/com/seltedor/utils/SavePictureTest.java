/*
 * Checks how pictures and videos are saved into Robolectric's media store. firstRow registers an
 * output stream for row 1 of a collection before the save, so the bytes the code writes can be
 * read back. row reads the collection's only row, png builds a test image, and write puts input
 * files in the cache directory. FileImageDecoder is added only for the test that saves by path,
 * because that path decodes from a file descriptor. On Q and later the code inserts a pending row,
 * writes to it, clears IS_PENDING and sends a media scan broadcast. Before Q the file lands
 * directly in a public DCIM folder named after the package.
 */
package com.seltedor.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.tencent.tmgp.glzp.GlzpTestBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8 and 9: pictures and videos go into the media store (Robolectric's media provider). */
public class SavePictureTest extends GlzpTestBase {
    /** Robolectric's ImageDecoder lacks SDK 35's file entry, which insertImage(path) takes. */
    @Implements(ImageDecoder.class)
    public static class FileImageDecoder extends ShadowImageDecoder {
        /**
         * Robolectric's decoder has no entry for file descriptors, so the descriptor is read as a
         * stream and passed to the stream entry with an empty starting buffer.
         */
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean animated, ImageDecoder.Source src) {
            return nCreate(new FileInputStream(fd), new byte[0], animated, src);
        }
    }

    /** The bytes written to a collection's first row (its file would need java.io opened to Robolectric). */
    private ByteArrayOutputStream firstRow(Uri collection) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The resolver hands out this stream for that URI, which only works when the save's insert
        // ends up as row 1.
        shadowOf(glzp.getContentResolver()).registerOutputStream(Uri.withAppendedPath(collection, "1"), out);
        return out;
    }

    /** The one row of a collection, as the media store reports it. */
    private ContentValues row(Uri collection) {
        try (Cursor cursor = glzp.getContentResolver().query(collection, null, null, null, null)) {
            // Exactly one row is required, which also catches a save that inserts twice.
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            return values;
        }
    }

    private static byte[] png(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG ignores the quality value; the 100 only satisfies the signature.
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private String write(String name, byte[] bytes) throws IOException {
        File file = new File(glzp.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file.getPath();
    }

    private static Bitmap decode(ByteArrayOutputStream out) {
        // decodeByteArray returns null when the bytes are not an image, so a later width or height
        // call fails the test.
        return BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
    }

    @Test
    public void savePicWithDataStoresTheImageAndAnswersLua() {
        ByteArrayOutputStream stored = firstRow(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Callback 8 receives the save result for an 8 by 6 PNG sent as Base64.
        ToolUtils.savePicWithData(Base64.encodeToString(png(8, 6), Base64.DEFAULT), 8);

        // On success Lua gets an empty string and the callback is then released.
        assertEquals(List.of(""), lua(8));
        assertTrue(released(8));
        ContentValues row = row(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The picture is stored as JPEG even though a PNG was sent.
        assertEquals("image/jpeg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // IS_PENDING is back at 0, so the row was published after its bytes were written.
        assertEquals("0", row.getAsString(MediaStore.MediaColumns.IS_PENDING));
        assertEquals(8, decode(stored).getWidth());
        // The first broadcast is a media scan for the inserted row.
        Intent scan = shadowOf(glzp.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), scan.getData());
    }

    @Test
    @Config(shadows = FileImageDecoder.class)
    public void savePicWithPathStoresTheFileOnceStorageIsGranted() throws Exception {
        // With read access granted there is no prompt, and the save happens straight away.
        shadowOf(glzp.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ByteArrayOutputStream stored = firstRow(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ToolUtils.savePicWithPath(write("shot.png", png(5, 4)), 9);

        assertEquals(List.of("{\"result\":true}"), lua(9));
        assertEquals("0", row(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).getAsString(MediaStore.MediaColumns.IS_PENDING));
        // Height 4 proves the 5 by 4 file was decoded and stored rather than some other image.
        assertEquals(4, decode(stored).getHeight());
    }

    @Test
    public void saveImgFileToAlbumPublishesAJpegUnderDcim() throws Exception {
        // The album save needs mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ByteArrayOutputStream stored = firstRow(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        assertTrue(FileUtils.saveImgFileToAlbum(write("a.png", png(6, 3))));

        ContentValues row = row(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Pictures go under DCIM in a folder named after the app's package.
        assertEquals("DCIM/com.tencent.tmgp.glzp", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("0", row.getAsString(MediaStore.MediaColumns.IS_PENDING));
        byte[] bytes = stored.toByteArray();
        // The PNG file is re-encoded before it is stored.
        assertEquals((byte) 0xFF, bytes[0]); // JPEG
        assertEquals((byte) 0xD8, bytes[1]);
        assertEquals(6, decode(stored).getWidth());
    }

    @Test
    public void saveVideoToAlbumMovesTheFileIntoTheMediaStore() throws Exception {
        // The bytes are never decoded, only copied, so any content works as a video.
        byte[] video = "some mp4 bytes".getBytes();
        String src = write("clip.mp4", video);
        ByteArrayOutputStream stored = firstRow(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);

        assertTrue(FileUtils.saveVideoToAlbum(src));
        assertArrayEquals(video, stored.toByteArray());
        // The source is deleted after the copy, so the video is moved rather than duplicated.
        assertFalse(new File(src).exists());
        ContentValues row = row(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        assertEquals("clip.mp4", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("DCIM/com.tencent.tmgp.glzp", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("0", row.getAsString(MediaStore.MediaColumns.IS_PENDING));
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                shadowOf(glzp.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void saveVideoBeforeQMakesTheAppFolderUnderDcim() throws Exception {
        String src = write("old.mp4", "some mp4 bytes".getBytes());
        // onSdk runs the save as on P, where no relative path exists, so the file must appear in
        // the public DCIM directory.
        onSdk(Build.VERSION_CODES.P, () -> assertTrue(FileUtils.saveVideoToAlbum(src)));
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        assertTrue(new File(dcim, "com.tencent.tmgp.glzp/old.mp4").exists());
    }

    /** Missing files and a refused permission: false answers, no picture stored. */
    @Test
    public void missingFilesAndARefusalStoreNoPicture() {
        // This path is never written, so the file is missing.
        String missing = new File(glzp.getCacheDir(), "gone.png").getPath();
        shadowOf(glzp.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ToolUtils.savePicWithPath(missing, 10);
        assertEquals(List.of("{\"result\":false}"), lua(10));
        // The failed save inserts no row.
        assertEquals(0, glzp.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null).getCount());
        assertFalse(FileUtils.saveBitmapToAlbum(null)); // what decodeFile gives for a missing file
        assertFalse(FileUtils.saveVideoToAlbum(new File(glzp.getCacheDir(), "gone.mp4").getPath()));

        // After a denied request glzp shows a toast and callback 11 gets no answer at all.
        shadowOf(glzp.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ToolUtils.savePicWithPath(missing, 11);
        glzp.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("请先授权以使用保存图片功能", ShadowToast.getTextOfLatestToast());
        assertTrue(lua(11).isEmpty());
    }
}
