/*
 * Runs the app from its launcher entry to the top screen and checks what that screen does with the
 * content server's replies: consent, the category and review-settings loads, the banner ad, the
 * notification permission and the screens that the buttons open. topScreen goes through
 * Host.launch and Host.follow, so the splash activity runs as it would on a device. The retry
 * tests switch the served content with emptyServer and sampleServer and watch for
 * RetryDialogFragment.
 */
package xyz.lorberix.yumeijin_sindan

import android.Manifest
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.ads.AdView
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import xyz.lorberix.yumeijin_sindan.activity.MainActivity
import xyz.lorberix.yumeijin_sindan.activity.SplashActivity
import xyz.lorberix.yumeijin_sindan.activity.WebActivity
import xyz.lorberix.yumeijin_sindan.activity.sindan.SindanSettingActivity
import xyz.lorberix.yumeijin_sindan.databinding.MainBinding
import xyz.lorberix.yumeijin_sindan.other.Consts
import xyz.lorberix.yumeijin_sindan.other.PrivacyConsent

class TopScreenTest : AppTest() {
    /**
     * Launches the manifest's launcher activity, which must be SplashActivity, waits up to 10 s
     * for it to start the next one, and expects the splash to finish itself.
     */
    private fun topScreen(): MainActivity {
        val splash = Host.launch()
        assertTrue(splash is SplashActivity)
        val top = Host.follow(splash, 10_000)
        assertTrue(splash.isFinishing)
        return top as MainActivity
    }

    private val MainActivity.binding: MainBinding
        get() = binding()

    @Test
    fun launcherRunsConsentThenOpensTopScreen() {
        topScreen()
        assertTrue(PrivacyConsent.consentInformation.canRequestAds())
    }

    @Test
    fun topScreenLoadsCategoriesAndReviewSettings() {
        // Set before launch so the test can see the review-settings load switch it off.
        data.needReviewMode = true
        val top = topScreen()
        waitFor { top.binding.buttonSindan.isEnabled }
        // The sample data holds five entries in its category array.
        assertEquals(5, data.mCategoryJson!!.getJSONArray("category").length())
        assertEquals(View.GONE, top.binding.progress.visibility)
        waitFor { !data.needReviewMode }
        assertTrue(MyApplication.isInitialAdLoaded)
        // An AdView must be among rootLayout's direct children.
        assertTrue((0 until top.binding.rootLayout.childCount).any { top.binding.rootLayout.getChildAt(it) is AdView })
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(top).lastRequestedPermission.requestedPermissions.toList())

        // With categories loaded, the diagnosis button starts SindanSettingActivity.
        top.binding.buttonSindan.performClick()
        assertEquals(SindanSettingActivity::class.java.name, top.nextScreen()!!.component!!.className)
    }

    @Test
    fun failedLoadShowsRetryDialogWhoseOkLoadsAgain() {
        emptyServer()
        val top = topScreen()
        val retry = dialog(top, "RetryDialogFragment") as AlertDialog
        // While the load has failed, the diagnosis button stays disabled.
        assertFalse(top.binding.buttonSindan.isEnabled)
        // A failed review settings load switches review mode on.
        waitFor { data.needReviewMode }

        sampleServer()
        // ok loads again, now from the sample content, which enables the button.
        retry.ok()
        waitFor { top.binding.buttonSindan.isEnabled }
        assertNotNull(data.mCategoryJson)
    }

    @Test
    fun retryDialogComesWhenTheReplyArrivesAfterTheUserLeft() {
        emptyServer()
        consentGiven()
        // Built directly rather than through the splash, so the test controls the lifecycle;
        // consent is given by hand because the splash is skipped.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val top = screen.get()
        val retry = dialog(top, "RetryDialogFragment") as AlertDialog
        val first = top.supportFragmentManager.findFragmentByTag("RetryDialogFragment")
        retry.ok()
        // The retry's failing reply arrives while the activity is stopped; the wait checks that a
        // new RetryDialogFragment replaces the first one anyway, and it is still present after
        // resuming.
        screen.pause().stop()
        waitFor { top.supportFragmentManager.findFragmentByTag("RetryDialogFragment").let { it != null && it !== first } }
        screen.start().resume()
        dialog(top, "RetryDialogFragment")
    }

    @Test
    fun diagnosisWithoutCategoriesShowsErrorDialog() {
        emptyServer()
        val top = topScreen()
        // Dismissing the retry dialog leaves no categories, so the click shows the communication
        // error dialog and starts nothing.
        dialog(top, "RetryDialogFragment").dismiss()
        top.binding.buttonSindan.performClick()
        val error = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(error.message().startsWith("通信エラーが発生しました。\nアプリを再起動してください。"))
        assertEquals(null, top.nextScreen())
    }

    @Test
    fun privacyPolicyLinkOpensPolicyPage() {
        val top = topScreen()
        top.binding.textPrivacyPolicy.performClick()
        // The link's intent is started as the system would start it, and the WebView must have
        // loaded the policy URL.
        val web = Host.start<WebActivity>(top.nextScreen())
        val webView = web.findViewById<android.webkit.WebView>(R.id.webView)
        assertEquals(Consts.URL_PRIVACY_POLICY, (shadowOf(webView) as ShadowWebView).lastLoadedUrl)
        assertTrue(Consts.URL_PRIVACY_POLICY.startsWith("https://"))
    }
}
