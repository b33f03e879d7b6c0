/*
 * Stand-in for SafeDK's Logger, which no registry serves. Only d(String) is called; it logs
 * through android.util.Log.
 */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
