/*
 * Stand-in for the SafeDK ad-SDK monitor's logger (not served by any registry): it only logs.
 */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {

    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
