/*
 * Drives the photo flow end to end. ToolUtils.openPhoto takes a Lua callback id and a size, then
 * starts an image pick intent for a result. The result is fed back through glzp's receiveResult to
 * ImageCrop, which crops the picture to the exact size, saves it under files/photo and answers Lua
 * with JSON before releasing the callback. The second test covers every failure path and checks
 * that each request answers Lua exactly once.
 */
package com.seltedor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.tencent.tmgp.glzp.GlzpTestBase;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Job 10: Lua opens the picker, the picked picture comes back through Glzp, cropped and saved. */
public class ImageCropTest extends GlzpTestBase {
    /**
     * Returns the intent started for a result, or null when openPhoto started nothing.
     */
    private IntentForResult openPhoto(int funcId, String size) {
        ToolUtils.openPhoto(funcId, size);
        return shadowOf(glzp).getNextStartedActivityForResult();
    }

    @Test
    public void pickedPhotoIsCroppedSavedAndHandedToLua() throws Exception {
        // The size is written as width x height, here 64 by 32.
        IntentForResult picker = openPhoto(10, "64x32");
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picker.intent.getData());
        assertEquals("image/*", picker.intent.getType());

        File picked = new File(glzp.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // The 300 by 120 source has a different shape from the 64 by 32 target, yet the saved
            // crop must come out at exactly the requested size.
            Bitmap.createBitmap(300, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // receiveResult matches the result to the request that started this intent, so the picked
        // file reaches ImageCrop just as the picker's answer would.
        shadowOf(glzp).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        JSONObject answer = new JSONObject(lastLua(10));
        assertEquals("ok", answer.getString("result"));
        File saved = new File(answer.getString("filePath"));
        assertEquals(new File(glzp.getFilesDir(), "photo"), saved.getParentFile());
        Bitmap crop = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(64, crop.getWidth());
        assertEquals(32, crop.getHeight());
        assertTrue(released(10));
    }

    /** A bad size, a cancel, an empty answer, no picker, and results that are not the picker's. */
    @Test
    public void everyOtherEndAnswersLuaOnce() {
        // An empty size starts no picker and fails at once, with the size quoted in the error.
        assertNull(openPhoto(11, ""));
        assertEquals("{\"result\":\"failed\",\"err\":\"bad size: \"}", lastLua(11));

        // A single number is accepted as a size, because the picker does start.
        IntentForResult picker = openPhoto(12, "50");
        // A result with request code 1 belongs to someone else, so it must send nothing to Lua.
        ImageCrop.onActivityResult(1, Activity.RESULT_OK, null); // someone else's result
        assertTrue(lua(12).isEmpty());
        shadowOf(glzp).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("{\"result\":\"cancel\"}"), lua(12));

        picker = openPhoto(13, "50,20");
        // An OK result with no data fails with no picture, and the later cancel for the same
        // request adds nothing, so the list holds a single answer.
        shadowOf(glzp).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
        shadowOf(glzp).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("{\"result\":\"failed\",\"err\":\"no picture\"}"), lua(13));

        // Once no activity can resolve the pick intent, openPhoto fails with no picture picker
        // instead of throwing.
        shadowOf(glzp.getApplication()).checkActivities(true);
        assertNull(openPhoto(14, "50"));
        assertEquals("{\"result\":\"failed\",\"err\":\"no picture picker\"}", lastLua(14));
    }
}
