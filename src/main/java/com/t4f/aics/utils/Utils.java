/*
 * Small helpers for the screens: the app's label, opening a url in another app, hiding the
 * keyboard, toasts, the clock, file sizes with their 100 MiB limit, and re-encoding a picture as a
 * JPEG copy in the cache.
 */
package com.t4f.aics.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.format.Formatter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Utils {
    /**
     * 100 MiB, that is 104,857,600 bytes.
     */
    private static final long MAX_FILE_BYTES = 100L * 1024 * 1024;

    public static String getAppName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        // The label is a CharSequence, so it is turned into a plain String here.
        return String.valueOf(context.getPackageManager().getApplicationLabel(info));
    }

    public static void openBrowser(Context context, String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            ErrorUtils.printExceptionInfo(e);
        }
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden for the window that holds this view, so the view must be attached
        // to a window.
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static long getRealTimeStamp() {
        return System.currentTimeMillis();
    }

    public static long getFileSizeInBytes(Context context, File file) {
        return file.length();
    }

    /**
     * @return the size as the device shows sizes, e.g. "1.2 MB"
     */
    public static String getFileSize(Context context, long bytes) {
        // Formatted with the device's locale and unit rules.
        return Formatter.formatShortFileSize(context, bytes);
    }

    public static boolean isFileSizeGreaterThan100MB(long bytes) {
        // Strictly greater: a file of exactly 100 MiB is still allowed.
        return bytes > MAX_FILE_BYTES;
    }

    /**
     * A picture is compressed to a new JPEG file in the cache, whose path is returned; anything
     * else, or a picture that can't be written, goes as it is.
     */
    public static String getCompressBitmapPath(Context context, String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Bounds-only decoding reads the file's header and allocates no pixels; outMimeType stays
        // null for a file that is not a decodable picture.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outMimeType == null || !bounds.outMimeType.startsWith("image/")) {
            return path;
        }
        // The full decode can still return null, for example for a truncated file, and then the
        // original path is used.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return path;
        }
        // The nanoTime prefix keeps names apart when the same file is compressed twice, e.g.
        // "compressed_<n>_photo.png.jpg".
        File compressed = new File(context.getCacheDir(), "compressed_" + System.nanoTime() + "_" + new File(path).getName() + ".jpg");
        try (OutputStream out = new FileOutputStream(compressed)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            return compressed.getPath();
        } catch (IOException e) {
            ErrorUtils.printExceptionInfo(e);
            return path;
        } finally {
            // Runs on every path after the bitmap is decoded, including after the return value is
            // computed, so its pixel memory is freed in every case.
            bitmap.recycle();
        }
    }
}
