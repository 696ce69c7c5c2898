// Stand-in for the SafeDK SDK (not served, an ad-safety service, not rebuilt): it logs what it is given.
package com.safedk.android.analytics.brandsafety;

import android.content.Intent;
import android.util.Log;

public class BrandSafetyUtils {
    public static void detectAdClick(Intent intent, String sdkPackage) {
        Log.d("SafeDK", "ad click " + sdkPackage + ": " + intent);
    }
}
