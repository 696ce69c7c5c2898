/*
 * Sets up the app's process-wide services once at startup: ad SDKs, image loading, font injection,
 * analytics and push messaging. It also tracks the most recently started activity through its own
 * lifecycle callbacks. The companion holds one interstitial ad for the whole app.
 * requestNewInterstitial loads that ad only when consent allows, and each dismissal clears it and
 * starts a new load. The init block stores the instance so that static code can reach
 * applicationContext after the application object exists.
 */
package xyz.lorberix.yumeijin_sindan

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.support.multidex.MultiDex
import android.util.Log

import com.applovin.sdk.AppLovinPrivacySettings
import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.messaging.FirebaseMessaging
import com.squareup.picasso.Picasso

import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump

import xyz.lorberix.yumeijin_sindan.other.AdManager
import xyz.lorberix.yumeijin_sindan.other.AnalyticsManager
import xyz.lorberix.yumeijin_sindan.other.PrivacyConsent

class MyApplication : Application(), Application.ActivityLifecycleCallbacks {

    /**
     * Runs at construction, before attachBaseContext and onCreate, so instance is set before any
     * later code can read applicationContext.
     */
    init {
        instance = this
    }

    /**
     * Builds the Pangle init configuration from fixed values, with debug logging enabled.
     */
    private fun buildNewConfig(c: Context?): PAGConfig {
        return PAGConfig.Builder()
            .appId("YOUR_PANGLE_APP_ID")
            .debugLog(true)
            .build()
    }

    private var currentActivity: Activity? = null
    override fun onCreate() {
        super.onCreate()
        // Pangle initializes asynchronously; both callbacks only log, so startup continues whether
        // init succeeds or fails.
        PAGSdk.init(this, buildNewConfig(this), object : PAGSdk.PAGInitCallback {
            override fun success() {
                Log.i("pangle", "pangle init success: ")
                PAGSdk.getBiddingToken()
            }

            override fun fail(code: Int, msg: String) {
                Log.i("pangle", "pangle init fail: $code")
            }
        })
        // Registering the application as its own listener is what lets the lifecycle overrides
        // below keep currentActivity updated.
        registerActivityLifecycleCallbacks(this)
        // Picasso's singleton can be set only once and before first use, so onCreate is the place
        // for it.
        val picasso = Picasso.Builder(this).build()
        Picasso.setSingletonInstance(picasso)
        // These AppLovin privacy flags are set to true on every launch, independent of
        // PrivacyConsent.
        AppLovinPrivacySettings.setHasUserConsent(true, this)
        AppLovinPrivacySettings.setDoNotSell(true, this)
        AnalyticsManager.setup()
        // Installs ViewPump with a Calligraphy interceptor built from a default config that names
        // no font.
        ViewPump.init(
            ViewPump.builder()
                .addInterceptor(
                    CalligraphyInterceptor(
                        CalligraphyConfig.Builder()
                            .build()
                    )
                )
                .build()
        )
        // The token arrives asynchronously; on failure the listener logs the exception and returns
        // early.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w("TAG", "Fetching FCM registration token failed", task.exception)
                return@addOnCompleteListener
            }

            // Get new FCM registration token
            val token = task.result

            // Log the token
            Log.d("token", token)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    /**
     * Holds the most recently started activity, until it is destroyed.
     */
    override fun onActivityStarted(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityResumed(activity: Activity) {

    }

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityDestroyed(activity: Activity) {
        // The identity check keeps a newer activity from being cleared. For example, A starts,
        // then B starts (current is B); when A is destroyed, current stays B.
        if (currentActivity === activity) currentActivity = null
    }

    fun showBackAdDialog(activity: Activity) {
        // Does nothing when no ad is loaded or the last one was dismissed.
        mInterstitialAd?.show(activity)
    }

    companion object {
        private var mInterstitialAd: InterstitialAd? = null
        var isInitialAdLoaded = false

        private var instance: MyApplication? = null

        fun requestNewInterstitial(activity: Activity) {
            // When ads may not be requested, any held ad is discarded, so showBackAdDialog shows
            // nothing.
            if (!PrivacyConsent.consentInformation.canRequestAds()) {
                mInterstitialAd = null
                return
            }
            val adRequest = AdRequest.Builder().build()
            InterstitialAd.load(
                activity,
                AdManager.AD_ID_INTERSTITIAL_BACK,
                adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        // Replaces any previously held ad. The reference is dropped when the ad
                        // is dismissed, since a shown ad cannot be shown again.
                        mInterstitialAd = interstitialAd
                        interstitialAd.setFullScreenContentCallback(object :
                            FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                                super.onAdDismissedFullScreenContent()
                                mInterstitialAd = null
                                // Reloads with the activity from the original request, so after
                                // one successful load an ad is normally ready again after each
                                // dismissal.
                                requestNewInterstitial(activity)
                            }

                            // A failed show leaves mInterstitialAd set, so the next
                            // showBackAdDialog call tries the same ad again.
                            override fun onAdFailedToShowFullScreenContent(p0: AdError) {
                                super.onAdFailedToShowFullScreenContent(p0)
                            }
                        })
                    }
                })
        }

        /**
         * Throws NullPointerException if read before the application object has been constructed.
         */
        val applicationContext: Context
            get() = instance!!.applicationContext
    }

    /**
     * MultiDex is installed before onCreate runs, so classes in secondary dex files can load
     * during startup on older Android versions.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }
}
