/*
 * Writes debug messages to the platform log under one tag.
 */
package com.t4f.utils;

import android.util.Log;

public class Debug {
    private final static String TAG = "T4F";

    public static void D(String message) {
        Log.d(TAG, "" + message);
    }
}
