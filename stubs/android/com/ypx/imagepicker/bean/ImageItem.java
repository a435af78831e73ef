/*
 * Stand-in for the image picker library's picked item: a file path, the content Uri it came from,
 * and its mime type.
 */
package com.ypx.imagepicker.bean;

import android.net.Uri;

public class ImageItem {
    public String path;
    public String mimeType;
    private final Uri uri;

    public ImageItem(String path, Uri uri, String mimeType) {
        this.path = path;
        this.uri = uri;
        this.mimeType = mimeType;
    }

    public String getPath() {
        return path;
    }

    public Uri getUri() {
        return uri;
    }

    public boolean isVideo() {
        return mimeType != null && mimeType.startsWith("video/");
    }
}
