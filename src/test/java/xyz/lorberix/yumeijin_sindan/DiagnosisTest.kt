/*
 * Takes the diagnosis flow after the camera one screen by screen: PreviewActivity shows the shot
 * and its face box, MeasurementActivity runs a gauge behind a rewarded ad, and ResultActivity
 * shows, saves and shares the look-alike. Each test fills in the DataManager fields that the
 * screen before would leave, such as the bitmaps, face box, gender and selected person, then
 * starts the screen and checks its binding, its log lines and the intents it starts. The ad and
 * counter tests depend on the open counts and interval kept in DataManager. AppTest resets the
 * interval to 2 for each test, but the counts themselves are read back and written through
 * DataManager.
 */
package xyz.lorberix.yumeijin_sindan

import android.app.Activity
import android.app.SearchManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardedAd
import host.Host
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import xyz.lorberix.yumeijin_sindan.activity.MainActivity
import xyz.lorberix.yumeijin_sindan.activity.sindan.MeasurementActivity
import xyz.lorberix.yumeijin_sindan.activity.sindan.PreviewActivity
import xyz.lorberix.yumeijin_sindan.activity.sindan.ResultActivity
import xyz.lorberix.yumeijin_sindan.activity.sindan.SindanSettingActivity
import xyz.lorberix.yumeijin_sindan.databinding.ActivityMeasurementBinding
import xyz.lorberix.yumeijin_sindan.databinding.ActivityPreviewBinding
import xyz.lorberix.yumeijin_sindan.databinding.ActivityResultBinding
import xyz.lorberix.yumeijin_sindan.other.AdManager
import xyz.lorberix.yumeijin_sindan.other.CameraOverlayView

/**
 * Consent is set through consentGiven before a screen that loads ads is started. Without it the ad
 * request log checks below would not see the requests.
 */
class DiagnosisTest : AppTest() {
    private fun measurement(): MeasurementActivity {
        consentGiven()
        return Host.start(Intent(app, MeasurementActivity::class.java))
    }

    /**
     * ResultActivity reads only the gender and the selected person's id and name here. The name
     * "サンプル" plus the id is what the text, search and share checks look for.
     */
    private fun result(id: String, gender: String = "man"): ResultActivity {
        consentGiven()
        data.mSelectedGender = gender
        data.mSelectedPersonJson = JSONObject().put("id", id).put("name", "サンプル$id")
        return Host.start(Intent(app, ResultActivity::class.java))
    }

    @Test
    fun previewShowsPhotoWithFaceBoxAndOkOpensMeasurement() {
        val photo = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888)
        data.faceBitmap = photo
        data.mFaceRect = Rect(10, 20, 110, 120)
        val preview = Host.start<PreviewActivity>(Intent(app, PreviewActivity::class.java))
        val views: ActivityPreviewBinding = preview.binding()
        // The screen shows the very bitmap object kept in DataManager, not a copy.
        assertSame(photo, (views.imagePreview.drawable as BitmapDrawable).bitmap)
        // The overlay is added as the last child of the root after layout, so the test waits for
        // it rather than reading it at once.
        waitFor { views.layoutRoot.getChildAt(views.layoutRoot.childCount - 1) is CameraOverlayView }
        val overlay = views.layoutRoot.getChildAt(views.layoutRoot.childCount - 1)
        assertEquals(Rect(10, 20, 110, 120), ReflectionHelpers.getField(overlay, "mFacesRect"))
        // The overlay is sized to the image view, so the face box, given in image-view pixels,
        // lines up with the photo.
        assertEquals(views.imagePreview.width, overlay.layoutParams.width)

        views.buttonOk.performClick()
        assertEquals(MeasurementActivity::class.java.name, preview.nextScreen()!!.component!!.className)
    }

    @Test
    fun gaugeRunsPastTheFailedRewardedAdAndOpensResult() {
        val face = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        data.faceRectBitmap = face
        val screen = measurement()
        val views: ActivityMeasurementBinding = screen.binding()
        assertSame(face, (views.imageFace.drawable as BitmapDrawable).bitmap)
        assertEquals("診断結果は\n動画視聴後に表示されます", views.textMeasurement.text)
        // The open count is 1 after a single open, and with the interval of 2 set for every test
        // the ad notice is shown on this first open.
        assertEquals(1, data.getMeasurementOpenCount(screen))
        // Robolectric cannot load the ad, so this log line only shows that a request was made with
        // the rewarded unit id. Its failure is what lets the gauge below run to the end without an
        // ad.
        assertTrue(ShadowLog.getLogsForTag("MobileAds").any { AdManager.REWARD_AD_ID in it.msg })

        views.buttonOk.performClick()
        assertEquals("診断中・・・", views.textMeasurement.text)
        // The button is disabled while the gauge runs, so a second tap cannot start it twice.
        assertFalse(views.buttonOk.isEnabled)
        waitFor { views.textMeasurement.text == "診断が完了しました" }
        // The gauge ends at its maximum before the result button appears.
        assertEquals(views.seekBar.max, views.seekBar.progress)
        assertEquals("診断結果を確認", views.buttonOk.text)
        views.buttonOk.performClick()
        assertEquals(ResultActivity::class.java.name, screen.nextScreen()!!.component!!.className)
    }

    @Test
    fun rewardedAdClosedEarlyIsNotShownAgain() {
        val screen = measurement()
        var shown = 0
        val ad = object : RewardedAd() {
            var callback: FullScreenContentCallback? = null
            override fun setFullScreenContentCallback(callback: FullScreenContentCallback) {
                this.callback = callback
            }
            // As the SDK's, a used ad fails to show.
            override fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
                // The first show does nothing. Any later show reports a failure through the saved
                // callback, as a used ad would.
                if (++shown > 1) callback!!.onAdFailedToShowFullScreenContent(AdError(1, "already shown"))
            }
        }
        ReflectionHelpers.setField(screen, "rewardedAd", ad)
        ReflectionHelpers.callInstanceMethod<Unit>(screen, "showRewardAd")
        // The user closes the ad before it has finished.
        ad.callback!!.onAdDismissedFullScreenContent()
        // The gauge reaches the ad again before the reload has come back.
        ReflectionHelpers.callInstanceMethod<Unit>(screen, "showRewardAd")
        // The screen did not show the used ad a second time. The gauge also stays at 0, so showing
        // again did not move it forward.
        assertEquals(1, shown)
        assertEquals(0, screen.binding<ActivityMeasurementBinding>().seekBar.progress)
    }

    @Test
    fun leavingTheScreenStopsTheGauge() {
        consentGiven()
        val screen = Robolectric.buildActivity(MeasurementActivity::class.java).setup()
        // The tap starts the gauge, which is then left running while the screen is destroyed.
        screen.get().binding<ActivityMeasurementBinding>().buttonOk.performClick()
        screen.pause().stop().destroy()
        val main = shadowOf(Looper.getMainLooper())
        // The sleeps give any timer or background thread time to post more gauge steps. A main
        // looper still idle after them shows that destroy stopped the updates.
        Thread.sleep(50)
        main.idle()
        Thread.sleep(50)
        assertTrue(main.isIdle)
    }

    @Test
    fun betaUsersGetTheRewardedAdEveryIntervalOpens() {
        data.isBetaUser = true
        val first = measurement()
        // On a beta user's first open the count is 1, which is not a multiple of the interval 2,
        // so no ad is requested and the start text shows.
        assertEquals("診断を開始します", first.binding<ActivityMeasurementBinding>().textMeasurement.text)
        assertFalse(ShadowLog.getLogsForTag("MobileAds").any { AdManager.REWARD_AD_ID in it.msg })
        // The second open makes the count 2, a multiple of 2, so the ad text shows and the
        // rewarded ad is requested.
        val second = Host.start<MeasurementActivity>(Intent(app, MeasurementActivity::class.java))
        assertEquals("診断結果は\n動画視聴後に表示されます", second.binding<ActivityMeasurementBinding>().textMeasurement.text)
        assertTrue(ShadowLog.getLogsForTag("MobileAds").any { AdManager.REWARD_AD_ID in it.msg })
    }

    @Test
    fun measurementAdIsDueWhenTheOpenCountIsAMultipleOfTheInterval() {
        val context = app
        assertEquals(0, data.getMeasurementOpenCount(context))
        // With a count of 0 the ad is due, since 0 is a multiple of any interval.
        assertTrue(data.needMeasurementAdOpen(context))
        data.betaUserInterstitialAdInterval = 3
        val due = (1..6).map { data.addMeasurementOpenCount(context); data.needMeasurementAdOpen(context) }
        // With an interval of 3, counts 1 to 6 give an ad only at 3 and 6.
        assertEquals(listOf(false, false, true, false, false, true), due)
        assertEquals(6, data.getMeasurementOpenCount(context))
        data.addSettingOpenCount(context)
        // The setting screen has its own counter, which the six measurement opens above did not
        // change.
        assertEquals(1, data.getSettingOpenCount(context))
    }

    @Test
    fun resultShowsLookAlikeAndSavesItsImage() {
        val screen = result("101")
        val views: ActivityResultBinding = screen.binding()
        assertEquals("サンプル101", views.textName.text)
        // The look-alike image is written to the external cache as the id plus .jpg, and the image
        // view is filled. Both happen later, so the test waits for them.
        waitFor { File(screen.externalCacheDir, "101.jpg").length() > 0 && views.imageFace.drawable != null }
        // The shown id is stored under the gender as the preference key.
        assertEquals("101", data.getPreferences(screen).getString("man", null))
    }

    @Test
    fun resultSearchShareAndNavigation() {
        val screen = result("102")
        val views: ActivityResultBinding = screen.binding()
        views.buttonSearch.performClick()
        val search = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_WEB_SEARCH, search.action)
        assertEquals("サンプル102", search.getStringExtra(SearchManager.QUERY))

        // The device's share sheet.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_CHOOSER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "Chooser" } })
        views.buttonShare.performClick()
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("サンプル102"))
        val image = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The image is shared through the app's FileProvider authority under the external_cache
        // path. The file it points to must exist and be non-empty.
        assertEquals("content://xyz.lorberix.yumeijin_sindan.provider/external_cache/image.png", image.toString())
        assertTrue(File(screen.externalCacheDir, "image.png").length() > 0)

        views.buttonToTop.performClick()
        val top = screen.nextScreen()!!
        assertEquals(MainActivity::class.java.name, top.component!!.className)
        // CLEAR_TOP makes the app return to the existing top screen rather than stack a new one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, top.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP)
        views.buttonReplay.performClick()
        val replay = screen.nextScreen()!!
        assertEquals(SindanSettingActivity::class.java.name, replay.component!!.className)
        // The default here is true, so false shows that the screen put the extra itself.
        assertFalse(replay.getBooleanExtra("need_show_interstitial", true))
    }

    /**
     * Uses four result screens in one test: the kept ids build up across them.
     */
    @Test
    fun lookAlikeIdsAreKeptOncePerGender() {
        result("101")
        result("102")
        result("101")
        result("151", gender = "woman")
        val preferences = data.getPreferences(app)
        // Ids are joined with commas in order of first showing. The repeated 101 is not added
        // again, and each gender keeps a list of its own.
        assertEquals("101,102", preferences.getString("man", null))
        assertEquals("151", preferences.getString("woman", null))
    }
}
