// Stand-in for the Google Mobile Ads SDK (not rebuilt): no ad server is reachable, so every load fails.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public abstract class AdLoadCallback<T> {
    public void onAdLoaded(T ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    /** Every load ends here: the failure arrives later on the main thread, as the SDK's does. */
    public static void failLoad(String adUnitId, AdLoadCallback<?> callback) {
        Log.i("MobileAds", "load " + adUnitId + ": no ad server is reachable");
        new Handler(Looper.getMainLooper()).post(
                () -> callback.onAdFailedToLoad(new LoadAdError(2, "No ad server is reachable")));
    }
}
