// Stand-in for the SafeDK SDK (not served, an ad-safety service, not rebuilt): it logs what it is given.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
