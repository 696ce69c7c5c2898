/*
 * Runs the User Messaging Platform consent flow and starts the Mobile Ads SDK once consent allows
 * ad requests. start asks for a consent-info update and shows the consent form if one is required,
 * then initializes ads. It also checks canRequestAds right away, so consent stored in an earlier
 * session can start ads without waiting for the update. The consent information is kept in the
 * companion so other code can reach it; reading it before start has run throws.
 */
package xyz.lorberix.yumeijin_sindan.other

import android.app.Activity
import android.util.Log

import com.google.android.gms.ads.MobileAds
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform

import java.util.concurrent.atomic.AtomicBoolean

class PrivacyConsent() {

    companion object {
        lateinit var consentInformation: ConsentInformation
    }

    /**
     * The caller sets this callback before start. It runs right after MobileAds.initialize is
     * called, not when the SDK's completion listener fires.
     */
    var didInitializeAdmob: (() -> Unit) = {}
    /**
     * When true, start sends debug settings that place the listed test device in the EEA, so the
     * consent form can be seen during testing.
     */
    private var ForceEEAForTesting = false
    private  var TAG: String = "YourPrivacyConsent"
    private val AreaForTesting = ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA

    /**
     * Keeps the two initialization paths in start from both calling MobileAds.initialize.
     */
    private val isMobileAdsInitializeCalled = AtomicBoolean(false)

    fun start(activity: Activity) {
        consentInformation = UserMessagingPlatform.getConsentInformation(activity.applicationContext)

        var parameters = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .build()

        if (ForceEEAForTesting) {
            val debugSettings = ConsentDebugSettings.Builder(activity.applicationContext)
                .setDebugGeography(AreaForTesting)
                .addTestDeviceHashedId("YOUR_TEST_DEVICE_HASHED_ID")
                .build()
            parameters = ConsentRequestParameters.Builder()
                .setConsentDebugSettings(debugSettings)
                .setTagForUnderAgeOfConsent(false)
                .build()
        }

        consentInformation.requestConsentInfoUpdate(
            activity,
            parameters,
            {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                    activity
                ) { loadAndShowError ->
                    if (loadAndShowError != null) {
                        Log.w(
                            TAG, String.format(
                                "loadAndShowConsent failed: %s: %s",
                                loadAndShowError.errorCode,
                                loadAndShowError.message
                            )
                        )
                    }
                    // Runs whether or not the form failed, since stored consent may already allow
                    // ads.
                    if (consentInformation.canRequestAds()) {
                        initializeMobileAdsSdk(
                            activity
                        )
                    }
                }
            },
            { requestConsentError ->
                Log.w(
                    TAG, String.format(
                        "requestConsentInfoUpdate failed:%s :%s",
                        requestConsentError.errorCode,
                        requestConsentError.message
                    )
                )
            })

        if (consentInformation.canRequestAds()) {
            initializeMobileAdsSdk(
                activity
            )
        }
    }

    private fun initializeMobileAdsSdk(activity: Activity) {
        if (!consentInformation.canRequestAds()) {
            return
        }
        // Once the flag is set, later calls return here, so MobileAds.initialize and
        // didInitializeAdmob are reached only once for this instance.
        if (isMobileAdsInitializeCalled.get()) {
            return
        }
        isMobileAdsInitializeCalled.set(true)

        // The completion listener only logs each adapter's description and latency.
        MobileAds.initialize(activity.applicationContext) { initializationStatus ->
            val statusMap = initializationStatus.adapterStatusMap
            for (adapterClass in statusMap.keys) {
                val status = statusMap[adapterClass]
                Log.d(
                    "MyApp", String.format(
                        "Adapter name: %s, Description: %s, Latency: %d",
                        adapterClass, status!!.description, status.latency
                    )
                )
            }
        }
        didInitializeAdmob()
    }

    fun showPrivacyOptionForm(activity: Activity) {
        // The completion listener ignores any error from the privacy options form.
        UserMessagingPlatform.showPrivacyOptionsForm(activity) {  }
    }
}
