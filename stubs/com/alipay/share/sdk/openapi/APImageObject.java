// Stand-in for the Alipay share SDK's image content: an image at a URL or in a local file.
package com.alipay.share.sdk.openapi;

public class APImageObject implements APMediaMessage.IMediaObject {
    public String imageUrl;

    String imagePath;

    public void setImagePath(String path) {
        imagePath = path;
    }
}
