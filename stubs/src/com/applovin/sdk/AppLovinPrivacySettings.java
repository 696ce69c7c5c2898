// Stand-in for the AppLovin SDK (an ad service, not rebuilt): it logs the privacy settings it is given.
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public class AppLovinPrivacySettings {
    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
        Log.i("AppLovinSdk", "hasUserConsent=" + hasUserConsent);
    }

    public static void setDoNotSell(boolean doNotSell, Context context) {
        Log.i("AppLovinSdk", "doNotSell=" + doNotSell);
    }
}
