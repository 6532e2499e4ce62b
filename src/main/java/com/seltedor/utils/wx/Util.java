package com.seltedor.utils.wx;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Helpers for the WeChat share calls.
 */
public class Util {

    /**
     * The bitmap as PNG bytes, for a share's thumbData. The bitmap is recycled afterwards when
     * needRecycle is true. A null bitmap (no thumbnail file) gives null, and the share goes on
     * without a thumbnail.
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        if (bmp == null) {
            return null;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}
