/*
 * The launch screen. It runs the privacy-consent flow, then either loads an app-open ad or goes
 * straight to MainActivity. PrivacyConsent calls didInitializeAdmob when it is done, so that
 * callback is assigned before start. Both the consent branch and both ad-load outcomes start
 * MainActivity and finish this activity; when an ad loads, MainActivity is launched first and the
 * ad is shown afterwards.
 */
package xyz.lorberix.yumeijin_sindan.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils
import com.safedk.android.utils.Logger
import xyz.lorberix.yumeijin_sindan.R
import xyz.lorberix.yumeijin_sindan.other.AdManager
import xyz.lorberix.yumeijin_sindan.other.PrivacyConsent

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        val privacyConsent = PrivacyConsent()
        privacyConsent.didInitializeAdmob = {
            if (PrivacyConsent.consentInformation.canRequestAds()) {
                // With consent, navigation waits for the app-open ad to load or to fail; without
                // it, navigation happens at once.
                loadAppOpenAd()
            } else {
                safedkStartActivity(
                    this@SplashActivity,
                    Intent(application, MainActivity::class.java)
                )
                finish()
            }
        }
        privacyConsent.start(this)
    }

    private fun loadAppOpenAd() {
        val adRequest = AdRequest.Builder().build()
        // The ad is requested in portrait orientation only.
        AppOpenAd.load(this, AdManager.AD_ID_APP_OPEN, adRequest, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, object : AppOpenAd.AppOpenAdLoadCallback() {
            override fun onAdLoaded(ad: AppOpenAd) {
                safedkStartActivity(
                    this@SplashActivity,
                    Intent(application, MainActivity::class.java)
                )
                finish()
                // The ad is shown through this activity after MainActivity has been started and
                // finish has been requested.
                ad.show(this@SplashActivity)
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                safedkStartActivity(
                    this@SplashActivity,
                    Intent(application, MainActivity::class.java)
                )
                finish()
            }

            // A member of the load callback object; the two callback calls resolve to it rather
            // than to the companion's version. It also passes the intent to detectAdClick under
            // "com.google.ads" before starting it.
            fun safedkStartActivity(
                activity: SplashActivity,
                intent: Intent?
            ) {
                Logger.d("SafeDK-Special|SafeDK: Call> Lxyz/lorberix/yumeijin_sindan/activity/SplashActivity;->startActivity(Landroid/content/Intent;)V")
                if (intent == null) {
                    return
                }

                BrandSafetyUtils.detectAdClick(intent, "com.google.ads")
                activity.startActivity(intent)
            }
        })
    }

    companion object {
        /**
         * Used by the no-consent branch in onCreate; unlike the callback's version, it does no
         * ad-click detection.
         */
        private fun safedkStartActivity(
            activity: SplashActivity,
            intent: Intent?
        ) {
            Logger.d("SafeDK-Special|SafeDK: Call> Lxyz/lorberix/yumeijin_sindan/activity/SplashActivity;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }

            activity.startActivity(intent)
        }
    }
}
