// Stand-in for the Alipay share SDK's shared message: a title, a description, a thumbnail and one
// media object (web page, text or image).
package com.alipay.share.sdk.openapi;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class APMediaMessage {
    // What the message carries: APWebPageObject, APTextObject or APImageObject.
    public interface IMediaObject {
    }

    public IMediaObject mediaObject;
    public String title;
    public String description;
    public String thumbUrl;

    byte[] thumbData;

    // Keeps the bitmap as PNG bytes; a null bitmap leaves no thumbnail.
    public void setThumbImage(Bitmap bitmap) {
        if (bitmap == null) {
            thumbData = null;
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        thumbData = out.toByteArray();
    }
}
