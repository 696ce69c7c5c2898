package xyz.lorberix.yumeijin_sindan

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.squareup.picasso.Picasso
import host.ContentServer
import host.Host
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import xyz.lorberix.yumeijin_sindan.activity.sindan.SindanSettingActivity
import xyz.lorberix.yumeijin_sindan.other.DataManager
import xyz.lorberix.yumeijin_sindan.other.PrivacyConsent

/**
 * Runs the app under Robolectric against the content-server stand-in. The app's process-wide state
 * (DataManager, the companions) lives on between tests in one class loader, so each test starts it
 * afresh as a new process would.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val server: ContentServer = ContentServer.start()
    protected val data: DataManager get() = DataManager.dataManager
    protected val app: MyApplication get() = RuntimeEnvironment.getApplication() as MyApplication

    @Before
    fun newProcess() {
        sampleServer()
        data.apply {
            mCategoryJson = null
            mSelectedCategoryId = null
            mSelectedCategoryName = null
            isBetaUser = false
            needReviewMode = false
            betaUserInterstitialAdInterval = 2L
            mSelectedPersonJson = null
            mSelectedGender = null
            mNeedTopInterstitialAd = false
            faceBitmap = null
            faceRectBitmap = null
            mFaceRect = null
        }
        MyApplication.isInitialAdLoaded = false
        ReflectionHelpers.setStaticField(SindanSettingActivity::class.java, "mDisplayCategory", null)
    }

    /** Picasso.setSingletonInstance throws once a singleton exists, and each test makes a new app. */
    @After
    fun clearPicasso() {
        ReflectionHelpers.setStaticField(Picasso::class.java, "singleton", null)
    }

    /** What the splash screen leaves behind for the screens after it: consent updated, ads allowed. */
    protected fun consentGiven() {
        PrivacyConsent.consentInformation = UserMessagingPlatform.getConsentInformation(app)
        PrivacyConsent.consentInformation.requestConsentInfoUpdate(
            null, ConsentRequestParameters.Builder().build(), {}, {})
        waitFor { PrivacyConsent.consentInformation.canRequestAds() }
    }

    protected fun categoriesLoaded() {
        data.mCategoryJson = JSONObject(File(SAMPLE, "category.json").readText())
    }

    protected fun sampleServer() {
        server.serve(Paths.get(SAMPLE))
    }

    protected fun emptyServer() {
        server.serve(Files.createTempDirectory("empty"))
    }

    /** The view binding a screen or dialog keeps in its binding field. */
    protected fun <B> Any.binding(): B = ReflectionHelpers.getField(this, "binding")

    /** The next screen of the app that the activity started, past the system's permission dialogs. */
    protected fun Activity.nextScreen(): Intent? {
        while (true) {
            val intent = shadowOf(this).nextStartedActivity ?: return null
            if (intent.component?.packageName == packageName) return intent
        }
    }

    protected fun waitFor(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        assertTrue("timed out", Host.runUntil(condition, timeoutMillis))
    }

    protected fun dialog(activity: Activity, tag: String): Dialog {
        var fragment: DialogFragment? = null
        waitFor {
            fragment = (activity as AppCompatActivity).supportFragmentManager.findFragmentByTag(tag) as DialogFragment?
            fragment?.dialog?.isShowing == true
        }
        return fragment!!.dialog!!
    }

    protected fun AlertDialog.message(): String =
        findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString()

    protected fun AlertDialog.items(): List<String> =
        (0 until listView.adapter.count).map { listView.adapter.getItem(it).toString() }

    protected fun AlertDialog.pick(position: Int) {
        listView.performItemClick(null, position, position.toLong())
    }

    protected fun AlertDialog.ok() {
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    companion object {
        val SAMPLE: String = System.getProperty("content.dir", "stubs/content")
    }
}
