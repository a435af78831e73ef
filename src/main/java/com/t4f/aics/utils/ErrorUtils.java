/*
 * Logs an exception, with its stack trace, at error level under one tag.
 */
package com.t4f.aics.utils;

import android.util.Log;

public class ErrorUtils {
    private static final String TAG = "aics.error";

    public static void printExceptionInfo(Exception e) {
        Log.e(TAG, String.valueOf(e), e);
    }
}
