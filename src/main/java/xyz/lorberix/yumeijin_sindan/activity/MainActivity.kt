/*
 * The top screen of the app. It shows a footer banner ad, a privacy-policy link and a start button
 * that stays greyed out until the category JSON has been downloaded into the shared
 * DataManager.dataManager singleton. It also fetches review settings, asks for the notification
 * permission, and shows a back interstitial on resume when DataManager's mNeedTopInterstitialAd
 * flag is set. binding must be inflated before setAdView and getCategory run, because both read
 * it. A failed category download adds a RetryDialogFragment, whose OK button calls getCategory
 * again, so the download repeats until it succeeds.
 */
package xyz.lorberix.yumeijin_sindan.activity

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.fragment.app.DialogFragment
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler
import com.safedk.android.utils.Logger
import cz.msebera.android.httpclient.Header
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import xyz.lorberix.yumeijin_sindan.MyApplication
import xyz.lorberix.yumeijin_sindan.activity.sindan.SindanSettingActivity
import xyz.lorberix.yumeijin_sindan.databinding.MainBinding
import xyz.lorberix.yumeijin_sindan.other.AdManager
import xyz.lorberix.yumeijin_sindan.other.AnalyticsManager
import xyz.lorberix.yumeijin_sindan.other.DataManager
import xyz.lorberix.yumeijin_sindan.other.PrivacyConsent

class MainActivity : AppCompatActivity() {
    private lateinit var binding: MainBinding // 画面
    /**
     * Matched in onRequestPermissionsResult to pick out the answer to this activity's own
     * notification request.
     */
    private val REQUEST_CODE_POST_NOTIFICATIONS = 10

    /**
     * Wrapping the base context before any layout is inflated makes every view this activity
     * inflates go through ViewPump's interceptors.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    private fun showAd() {
        // The flag is cleared before showing, so a later onResume does not show the ad a second
        // time unless something sets the flag again.
        DataManager.dataManager.mNeedTopInterstitialAd = false
        val myApplication = application as MyApplication
        myApplication.showBackAdDialog(this@MainActivity)
    }

    private fun setAdView() {
        val adView = AdView(this)
        // Reserves 50 dp before the ad loads so the layout below does not jump; at density 2.0
        // this is 100 px.
        adView.minimumHeight =
            (50 * baseContext.resources.displayMetrics.density).toInt()
        binding.rootLayout.addView(adView)

        adView.adUnitId = AdManager.AD_ID_BANNER_FOOTER
        // The view was added to rootLayout just above, but during onCreate rootLayout has usually
        // not been measured yet, so adaptiveAdSize tends to fall back to the window width.
        adView.adSize = adaptiveAdSize
        val adRequest: AdRequest = AdRequest.Builder().build()
        // Without consent the request is never sent and the banner stays empty at its minimum
        // height.
        if (PrivacyConsent.consentInformation.canRequestAds()) {
            adView.loadAd(adRequest)
        }
    }

    /**
     * installSplashScreen must run before super.onCreate for the splash screen to attach, and
     * binding must exist before setAdView and the network calls, which touch its views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Splash Screen
        installSplashScreen()
        // Super
        super.onCreate(savedInstanceState)

        // View Setting
        binding = MainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setAdView()

        binding.apply {
            progress.visibility = View.VISIBLE
            // isInitialAdLoaded lives on MyApplication's companion, so the first interstitial is
            // requested once per process even if this activity is recreated.
            if (!MyApplication.isInitialAdLoaded) {
                MyApplication.requestNewInterstitial(this@MainActivity)
                MyApplication.isInitialAdLoaded = true
            }

            // OR-ing in the underline flag keeps any paint flags already set on the view.
            textPrivacyPolicy.paintFlags = textPrivacyPolicy.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            textPrivacyPolicy.setOnClickListener {
                val i = Intent(this@MainActivity, WebActivity::class.java)
                safedkStartActivity(this@MainActivity, i)
            }
            buttonSindan.setOnClickListener {
                // categoryが取れてなければ
                if (DataManager.dataManager.mCategoryJson == null) {
                    val dialog = AlertDialog.Builder(this@MainActivity)
                        .setTitle("通信エラー")
                        .setMessage("通信エラーが発生しました。\nアプリを再起動してください。")
                        .setPositiveButton(android.R.string.ok) { _, _ -> }
                        .create()
                    dialog.show()
                } else {
                    safedkStartActivity(
                        this@MainActivity,
                        Intent(this@MainActivity, SindanSettingActivity::class.java)
                    )
                }
            }
        }

        // Permission prompt, category download and review-settings download are all started here;
        // the two downloads run in parallel and finish in any order.
        askNotificationPermission()

        getCategory()
        getReviewSettings()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQUEST_CODE_POST_NOTIFICATIONS) { // POST_NOTIFICATIONS
            // super is reached only when exactly one result comes back and it is a grant.
            if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            } else {
                ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                )
            }
        }
    }

    /**
     * Converts the available width from pixels to dp for the anchored adaptive banner; for
     * example, 1080 px at density 3.0 gives 360 dp. A rootLayout width of 0 means the layout has
     * not been measured yet, so the window width is used instead.
     */
    private val adaptiveAdSize: AdSize
        get() {
            var adWidthPixels = binding.rootLayout.width.toFloat()

            val density = resources.displayMetrics.density

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On API 30 and above, the window bounds include system-bar areas, so they can be
                // wider than the drawable area.
                val currentWindowMetrics = windowManager.currentWindowMetrics
                val bounds = currentWindowMetrics.bounds
                if (adWidthPixels == 0f) {
                    adWidthPixels = bounds.width().toFloat()
                }
            } else {
                @Suppress("DEPRECATION")
                val display = windowManager.defaultDisplay
                val outMetrics = DisplayMetrics()
                @Suppress("DEPRECATION")
                display.getMetrics(outMetrics)
                if (adWidthPixels == 0f) {
                    adWidthPixels = outMetrics.widthPixels.toFloat()
                }
            }

            val adWidth = (adWidthPixels / density).toInt()
            // The SDK picks the banner height for this dp width in the current orientation.
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        }

    private fun askNotificationPermission() {
        // The request is made only when the permission is not yet held; the answer arrives in
        // onRequestPermissionsResult under REQUEST_CODE_POST_NOTIFICATIONS.
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)
            requestPermissions(
                arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_CODE_POST_NOTIFICATIONS
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // 画面ヒット
        AnalyticsManager.trackScreen(this, "トップ画面")
        if (DataManager.dataManager.mNeedTopInterstitialAd) {
            // Posting to the main-thread handler defers showAd until after onResume has returned.
            Handler().postDelayed({ showAd() }, 1)
        }
    }

    /**
     * Each call disables the start button and tints it light grey (SRC_IN replaces its colour),
     * then shows the progress spinner. Success stores the JSON and restores the button; onFinish
     * hides the spinner. Every failure path adds a fresh RetryDialogFragment.
     */
    private fun getCategory() {
        val client = AsyncHttpClient()
        binding.buttonSindan.isEnabled = false
        binding.buttonSindan.background.colorFilter = PorterDuffColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN)
        binding.progress.visibility = View.VISIBLE
        // 読み込み
        client["https://api.example/category.json", object : JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONObject?) {
                DataManager.dataManager.mCategoryJson = response
                binding.buttonSindan.isEnabled = true
                // Clearing the filter undoes the grey tint applied at the start of the request.
                binding.buttonSindan.background.colorFilter = null
            }

            override fun onFailure(statusCode: Int, headers: Array<out Header>?, responseString: String?, throwable: Throwable) {
                // A reply may come after the user has left and the state was saved; the dialog is
                // then added all the same, and shows on return.
                supportFragmentManager.beginTransaction().add(RetryDialogFragment(), "RetryDialogFragment").commitAllowingStateLoss()
            }

            override fun onFinish() {
                super.onFinish()
                binding.progress.visibility = View.GONE
            }

            // Reached when one of this handler's own callbacks throws; it is treated like a
            // network failure.
            override fun onUserException(error: Throwable?) {
                super.onUserException(error)
                supportFragmentManager.beginTransaction().add(RetryDialogFragment(), "RetryDialogFragment").commitAllowingStateLoss()
            }

            override fun onCancel() {
                super.onCancel()
                supportFragmentManager.beginTransaction().add(RetryDialogFragment(), "RetryDialogFragment").commitAllowingStateLoss()
            }

            // These two overloads receive error bodies that parse as JSON (array or object), while
            // the String overload receives bodies that do not parse.
            override fun onFailure(
                statusCode: Int,
                headers: Array<out Header>?,
                throwable: Throwable?,
                errorResponse: JSONArray?
            ) {
                super.onFailure(statusCode, headers, throwable, errorResponse)
                supportFragmentManager.beginTransaction().add(RetryDialogFragment(), "RetryDialogFragment").commitAllowingStateLoss()
            }

            override fun onFailure(
                statusCode: Int,
                headers: Array<out Header>?,
                throwable: Throwable?,
                errorResponse: JSONObject?
            ) {
                super.onFailure(statusCode, headers, throwable, errorResponse)
                supportFragmentManager.beginTransaction().add(RetryDialogFragment(), "RetryDialogFragment").commitAllowingStateLoss()
            }
        }]
    }

    /**
     * A nested, not inner, class, so the fragment manager can recreate it with its no-argument
     * constructor; it reaches the activity only through a type check and a cast.
     */
    class RetryDialogFragment : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val builder = AlertDialog.Builder(requireActivity())
            builder.setTitle("通信エラー")
                .setMessage("通信エラーが発生しました。\nOKボタンを押すと再度読み込みを行います。")
                .setPositiveButton("OK") { dialog, which ->
                    if (requireActivity() is MainActivity) {
                        val mainActivity = activity as MainActivity
                        // Restarts the whole download cycle, including the greyed button and the
                        // spinner.
                        mainActivity.getCategory()
                    }
                }
            return builder.create()
        }
    }

    /**
     * needReviewMode becomes true only when "review" is "1" and "version" equals the installed
     * versionName. For example, review "1" with a matching version gives true, and review "0"
     * gives false. A missing key throws JSONException and sets it to false, while the String-body
     * failure callback sets it to true.
     */
    private fun getReviewSettings() {
        val client = AsyncHttpClient()
        // 読み込み
        client["https://api.example/review_android.json", object : JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONObject?) {
                try {
                    DataManager.dataManager.needReviewMode =
                        ((response!!.getString("review") == "1") && (response.getString("version") == getVersionName(this@MainActivity)))
                } catch (e: JSONException) {
                    e.printStackTrace()
                    DataManager.dataManager.needReviewMode = false
                }
            }

            override fun onFailure(statusCode: Int, headers: Array<out Header>?, responseString: String?, throwable: Throwable) {
                DataManager.dataManager.needReviewMode = true
            }
        }]
    }

    companion object {
        /**
         * Returns the installed package's versionName, or an empty string if the package lookup
         * fails.
         */
        fun getVersionName(context: Context): String {
            val packageManager = context.packageManager
            var versionName: String
            try {
                versionName = packageManager.getPackageInfo(context.packageName, 0).versionName
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                versionName = ""
            }
            return versionName
        }

        @JvmStatic
        fun safedkStartActivity(
            activity: MainActivity,
            intent: Intent?
        ) {
            Logger.d("SafeDK-Special|SafeDK: Call> Lxyz/lorberix/yumeijin_sindan/activity/MainActivity;->startActivity(Landroid/content/Intent;)V")
            // A null intent is logged and then ignored, without starting anything.
            if (intent == null) {
                return
            }

            activity.startActivity(intent)
        }
    }
}
