package com.beldavel.LLActivity.util;

import android.util.Log;

/**
 * Debug log that writes only while enabled. It starts disabled.
 */
public class LLCustomDebug {

    private static boolean isEnabled;

    public static void setEnable(boolean enable) {
        isEnabled = enable;
    }

    public static void logDebug(String tag, String message) {
        if (isEnabled) {
            Log.d(tag, message);
        }
    }
}
