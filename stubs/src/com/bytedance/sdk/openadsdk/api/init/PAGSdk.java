// Stand-in for the Pangle SDK (an ad service, not rebuilt): no ad server is reachable, so its init fails.
package com.bytedance.sdk.openadsdk.api.init;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class PAGSdk {
    public interface PAGInitCallback {
        void success();

        void fail(int code, String msg);
    }

    public static void init(Context context, PAGConfig config, PAGInitCallback callback) {
        Log.i("PAGSdk", "init " + config.appId);
        new Handler(Looper.getMainLooper()).post(() -> callback.fail(-1, "No ad server is reachable"));
    }

    /** Without a server there is no token. */
    public static String getBiddingToken() {
        return null;
    }
}
