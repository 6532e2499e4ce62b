package com.seltedor.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the player pick a picture, crops it to the size Lua asked for and saves it in the app's own
 * files. Lua gets {"result":"ok","filePath":path}, {"result":"cancel"} or
 * {"result":"failed","err":reason}.
 */
public class ImageCrop {
    private static final String TAG = "ImageCrop";

    /** The request code of the picker; other activity results are not ImageCrop's. */
    private static final int REQUEST_CODE_PICK = 0x1C0;
    private static final String PHOTO_DIR = "photo";

    private static ImageCrop s_instance;

    private Activity m_activity = null;
    private int m_funcId = -1;
    private int m_width = 0;
    private int m_height = 0;

    public static ImageCrop getInstance() {
        if (s_instance == null) {
            s_instance = new ImageCrop();
        }
        return s_instance;
    }

    public static void init(Activity activity) {
        getInstance().m_activity = activity;
    }

    /**
     * Hands over the activity the picker is started from and whose files keep the pictures.
     */
    public void sendInformation(Activity activity) {
        m_activity = activity;
    }

    /**
     * Lua: opens the picture picker. size is "W" for a W x W square, or "W,H" in pixels (the
     * first two numbers count, whatever stands between them: "WxH", "W*H", "W H" too).
     */
    public static void openPhoto(final int luaCallback, String size) {
        Log.i(TAG, "==>> openPhoto, size = " + size + ", luaCallback = " + luaCallback);
        final ImageCrop crop = getInstance();
        int width = 0;
        int height = 0;
        Matcher numbers = Pattern.compile("\\d+(\\.\\d+)?").matcher(size);
        if (numbers.find()) {
            width = (int) Double.parseDouble(numbers.group());
            height = numbers.find() ? (int) Double.parseDouble(numbers.group()) : width;
        }
        if (width <= 0 || height <= 0) {
            Log.w(TAG, "==>> openPhoto, bad size: " + size);
            ToolUtils.getInstance().runLuaFunc(luaCallback, failed("bad size: " + size));
            return;
        }
        crop.m_funcId = luaCallback;
        crop.m_width = width;
        crop.m_height = height;

        crop.m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                try {
                    crop.m_activity.startActivityForResult(intent, REQUEST_CODE_PICK);
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "==>> openPhoto, no picture picker");
                    crop.finish(failed("no picture picker"));
                }
            }
        });
    }

    /**
     * Glzp hands every activity result here; only the picker's is taken.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_PICK) {
            return;
        }
        ImageCrop crop = getInstance();
        Log.i(TAG, "==>> onActivityResult, resultCode = " + resultCode);
        if (resultCode != Activity.RESULT_OK) {
            crop.finish("{\"result\":\"cancel\"}");
            return;
        }
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            crop.finish(failed("no picture"));
            return;
        }
        try {
            String path = crop.cropAndSave(uri);
            JSONObject json = new JSONObject();
            json.put("result", "ok");
            json.put("filePath", path);
            crop.finish(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
            crop.finish(failed(String.valueOf(e.getMessage())));
        }
    }

    /**
     * Centre-crops the picture to the asked aspect, scales it to the asked size and saves it as
     * PNG under files/photo. Returns the saved file's path.
     */
    private String cropAndSave(Uri uri) throws IOException {
        InputStream in = m_activity.getContentResolver().openInputStream(uri);
        Bitmap source = BitmapFactory.decodeStream(in);
        in.close();
        if (source == null) {
            throw new IOException("not a picture: " + uri);
        }

        int srcW = source.getWidth();
        int srcH = source.getHeight();
        int cropW = srcW;
        int cropH = srcH;
        // Keep the whole of the shorter side; cut the longer one to the asked aspect.
        if ((long) srcW * m_height > (long) srcH * m_width) {
            cropW = Math.max(1, (int) ((long) srcH * m_width / m_height));
        } else {
            cropH = Math.max(1, (int) ((long) srcW * m_height / m_width));
        }
        Bitmap cropped = Bitmap.createBitmap(source, (srcW - cropW) / 2, (srcH - cropH) / 2, cropW, cropH);
        Bitmap scaled = Bitmap.createScaledBitmap(cropped, m_width, m_height, true);

        File dir = new File(m_activity.getFilesDir(), PHOTO_DIR);
        dir.mkdirs();
        // A new name each time, so the game never shows a picture cached under an older one.
        File file = new File(dir, "crop_" + System.currentTimeMillis() + ".png");
        FileOutputStream out = new FileOutputStream(file);
        try {
            if (!scaled.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("could not write " + file);
            }
        } finally {
            out.close();
        }
        Log.i(TAG, "==>> saved " + file.getAbsolutePath());
        return file.getAbsolutePath();
    }

    /**
     * Sends the answer to the waiting Lua callback, once.
     */
    private void finish(String result) {
        int funcId = m_funcId;
        m_funcId = -1;
        ToolUtils.getInstance().runLuaFunc(funcId, result);
    }

    private static String failed(String err) {
        JSONObject json = new JSONObject();
        try {
            json.put("result", "failed");
            json.put("err", err);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
