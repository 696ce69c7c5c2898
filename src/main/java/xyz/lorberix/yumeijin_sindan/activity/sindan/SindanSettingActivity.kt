/*
 * Lets the user choose a gender and a diagnosis category before opening the camera screen, keeping
 * each choice in shared DataManager fields. onCreate counts visits to offer a review prompt, may
 * show a back ad, resets the selection to "man" and the first category, and filters the category
 * JSON into the companion list mDisplayCategory. The gender dialog rebuilds that list from each
 * entry's "limit" value, and the category dialog reads it by index, so the list must be filled
 * before the category dialog opens. Both dialogs call updateButton on the host activity to refresh
 * the button labels. The start button checks the camera permission, and onRequestPermissionsResult
 * continues that flow when a request was needed.
 */
package xyz.lorberix.yumeijin_sindan.activity.sindan

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.DisplayMetrics
import android.widget.Button

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.DialogFragment

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import xyz.lorberix.yumeijin_sindan.MyApplication
import xyz.lorberix.yumeijin_sindan.R
import xyz.lorberix.yumeijin_sindan.databinding.ActivitySindanSettingBinding
import xyz.lorberix.yumeijin_sindan.other.AdManager
import xyz.lorberix.yumeijin_sindan.other.AnalyticsManager
import xyz.lorberix.yumeijin_sindan.other.DataManager
import xyz.lorberix.yumeijin_sindan.other.PrivacyConsent
import xyz.lorberix.yumeijin_sindan.other.ReviewDialogFragment

class SindanSettingActivity : AppCompatActivity() {

    /**
     * Inflated at the start of onCreate; getAdaptiveAdSize reads rootLayout from it, so it must
     * not run before inflation.
     */
    private lateinit var binding: ActivitySindanSettingBinding
    /**
     * Read from the launching intent and cleared after the back ad is shown, so the ad appears at
     * most once per onCreate.
     */
    private var mNeedShowInterstitial = false

    /**
     * Wraps the base context with ViewPump so that view inflation in this activity passes through
     * its interceptors.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onResume() {
        super.onResume()

        // Runs on every return to the foreground, so the screen is tracked again each time, not
        // only on first creation.
        AnalyticsManager.trackScreen(this, "設定画面")
    }

    /**
     * Shown with an empty tag, so supportFragmentManager cannot later find this dialog by tag.
     */
    private fun showReviewDialog() {
        val dialog = ReviewDialogFragment()
        dialog.show(supportFragmentManager, "")
    }

    /**
     * Returns an anchored adaptive banner size whose width in dp is the root layout width, or the
     * full window width while the layout is still unmeasured (width 0).
     */
    private fun getAdaptiveAdSize(): AdSize {
        var adWidthPixels = binding.rootLayout.width.toFloat()
        val density = resources.displayMetrics.density
        // From API 30, the fallback width comes from the current window bounds; older versions
        // read the pixel width from the default display's metrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = windowManager.currentWindowMetrics
            val bounds = windowMetrics.bounds

            if (adWidthPixels == 0f) {
                adWidthPixels = bounds.width().toFloat()
            }
        } else {
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)

            if (adWidthPixels == 0f) {
                adWidthPixels = outMetrics.widthPixels.toFloat()
            }
        }

        // Converts pixels to dp and truncates, e.g. 1080 px at density 2.75 gives 392.7, so the
        // banner is requested at 392 dp.
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivitySindanSettingBinding.inflate(layoutInflater)

        // The count is raised before it is read, so the prompt appears on the 3rd, 6th, 9th...
        // opening, and never again once isReviewed returns true.
        DataManager.dataManager.addSettingOpenCount(this)
        if (DataManager.dataManager.getSettingOpenCount(this) % 3 == 0 && !DataManager.dataManager.isReviewed(this)) {
            showReviewDialog()
        }
        //広告表示フラグ取得
        mNeedShowInterstitial = intent.getBooleanExtra("need_show_interstitial", false)
        //裏広告
        if (mNeedShowInterstitial) {
            // Assumes the application object is MyApplication; the cast throws otherwise.
            val app = application as MyApplication
            app.showBackAdDialog(this)
            mNeedShowInterstitial = false
        }
        //選択ID
        DataManager.dataManager.mSelectedGender = "man"
        // The default selection is the first category in the JSON. If mCategoryJson is null, the
        // !! throws and the handler below finishes the activity and leaves onCreate.
        try {
            DataManager.dataManager.mSelectedCategoryId = DataManager.dataManager.mCategoryJson!!
                .getJSONArray("category").getJSONObject(0).getString("id")
            DataManager.dataManager.mSelectedCategoryName = DataManager.dataManager.mCategoryJson!!
                .getJSONArray("category").getJSONObject(0).getString("name")
        } catch (e: JSONException) {
            // On a malformed entry the previous category id and name stay in DataManager and setup
            // continues.
            e.printStackTrace()
        } catch (e: NullPointerException) {
            finish()
            return
        }

        // Rebuilt on every creation; being a companion field, it is shared by the nested dialog
        // fragments and by every instance of this activity.
        mDisplayCategory = ArrayList()
        try {
            val categoryAllJson = DataManager.dataManager.mCategoryJson!!
            val categoryJson = categoryAllJson.getJSONArray("category")
            // Holds the last index; an empty array gives -1, and 0..-1 is an empty range, so
            // nothing is added.
            val count = categoryJson.length() - 1
            for (i in 0..count) {
                // Entries without "limit" are always listed; e.g. an entry with limit "book_woman"
                // is skipped here, while one with "book_man" is kept.
                if (!categoryJson.getJSONObject(i).has("limit")) {
                    mDisplayCategory!!.add(categoryJson.getJSONObject(i))
                } else {
                    if (categoryJson.getJSONObject(i).getString("limit") == "book_man") {
                        mDisplayCategory!!.add(categoryJson.getJSONObject(i))
                    }
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // The content view is set only after the data setup, and before the ad view is appended to
        // rootLayout.
        setContentView(binding.root)

        val adView = AdView(this).apply {
            val density = baseContext.resources.displayMetrics.density
            // A 50 dp minimum converted to pixels, e.g. 150 px at density 3.0.
            minimumHeight = (50 * density).toInt()
            adUnitId = AdManager.AD_ID_BANNER_FOOTER
            // The layout is not measured yet during onCreate, so rootLayout width is normally 0
            // here and the window width is used.
            adSize = getAdaptiveAdSize()
        }
        //広告読み込み
        if (PrivacyConsent.consentInformation.canRequestAds()) {
            adView.loadAd(AdRequest.Builder().build())
        }
        //広告のビューを追加
        binding.rootLayout.addView(adView)

        //つぎへボタン
        binding.buttonStart.setOnClickListener {
            // Android 6, API 23以上でパーミッションの確認
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val permission = checkSelfPermission(Manifest.permission.CAMERA)
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    // 許可されていないので許可ダイアログを表示する
                    shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)

                    // 許可ダイアログを表示
                    requestPermissions(arrayOf(Manifest.permission.CAMERA), 10)

                } else {
                    // API 21 and above use CameraActivity, older versions OldCameraActivity; the
                    // same choice is repeated in onRequestPermissionsResult.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        val intent = Intent(this, CameraActivity::class.java)
                        startActivity(intent)
                    } else {
                        val intent = Intent(this, OldCameraActivity::class.java)
                        startActivity(intent)
                    }
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val intent = Intent(this, CameraActivity::class.java)
                    startActivity(intent)
                } else {
                    val intent = Intent(this, OldCameraActivity::class.java)
                    startActivity(intent)
                }
            }
        }
        binding.buttonGender.setOnClickListener {
            val fragment: DialogFragment = GenderListFragment()
            fragment.show(supportFragmentManager, "GenderListFragment")
        }

        binding.buttonCategory.setOnClickListener {

            AnalyticsManager.trackEvent("タップ", "カテゴリボタン")

            val fragment: DialogFragment = CategoryListFragment()
            fragment.show(supportFragmentManager, "GenderListFragment")
        }

        // Sets the initial button labels from the defaults chosen above.
        updateButton()
    }

    /**
     * Public so the nested dialog fragments can refresh the labels after changing the selection in
     * DataManager.
     */
    fun updateButton() {
        //カテゴリ
        findViewById<Button>(R.id.buttonCategory).text =
            DataManager.dataManager.mSelectedCategoryName
        // Any value other than "man" is shown as 女性.
        if (DataManager.dataManager.mSelectedGender == "man") {
            findViewById<Button>(R.id.buttonGender).text = "男性"
        } else {
            findViewById<Button>(R.id.buttonGender).text = "女性"
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String?>, grantResults: IntArray
    ) {
        // Only code 10 comes from this activity's camera request; every other code goes to super.
        if (requestCode == 10) {
            // Counts as granted only when exactly one result came back and it is
            // PERMISSION_GRANTED.
            if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 許可が得られたのでカメラ画面を開く
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val intent = Intent(this, CameraActivity::class.java)
                    startActivity(intent)
                } else {
                    val intent = Intent(this, OldCameraActivity::class.java)
                    startActivity(intent)
                }
            } else {
                // それでも拒否された時の対応
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this, Manifest.permission.CAMERA
                    )
                ) {
                    AlertDialog.Builder(this).setTitle("パーミッション取得エラー")
                        .setMessage("再試行する場合は、再度カメラを起動ボタンを押してください")
                        .setPositiveButton(android.R.string.ok) { dialog, which ->
                            // 何もしない
                        }.create().show()
                } else {
                    AlertDialog.Builder(this).setTitle("パーミッション取得エラー").setMessage(
                        "今後は許可しないが選択されました。" + "アプリ設定＞権限をチェックしてください（権限をON/OFFすることで状態はリセットされます）"
                    ).setPositiveButton(android.R.string.ok) { dialog, which ->
                        openSettings()
                    }.create().show()
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Builds an application details intent with a "package:" URI for this app, where the user can
     * switch the camera permission on.
     */
    private fun openSettings() {
        // 許可設定画面を開く
        val intent = Intent().apply {
            action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            data = Uri.fromParts("package", packageName, null)
        }
        startActivity(intent)
    }

    /**
     * Item index 0 selects "man" and index 1 selects "woman"; each choice also resets the category
     * to the first JSON entry and rebuilds mDisplayCategory.
     */
    class GenderListFragment : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val items =
                arrayOf<CharSequence>("男性", "女性")
            val builder = AlertDialog.Builder(
                requireActivity()
            )
            builder.setItems(items) { dialog, which ->

                AnalyticsManager.trackEvent("タップ", "性別ボタン")

                var categoryJson: JSONArray? = null
                try {
                    // Choosing a gender always resets the category to the first entry, so an
                    // earlier category choice is discarded.
                    DataManager.dataManager.mSelectedCategoryId =
                        DataManager.dataManager.mCategoryJson!!
                            .getJSONArray("category").getJSONObject(0).getString("id")
                    DataManager.dataManager.mSelectedCategoryName =
                        DataManager.dataManager.mCategoryJson!!
                            .getJSONArray("category").getJSONObject(0).getString("name")
                    val categoryAllJson = DataManager.dataManager.mCategoryJson!!
                    categoryJson = categoryAllJson.getJSONArray("category")
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                when (which) {
                    0 -> {
                        AnalyticsManager.trackEvent("性別", "男性")

                        DataManager.dataManager.mSelectedGender = "man"
                        mDisplayCategory = ArrayList()
                        try {
                            // Same filter as onCreate: unrestricted entries plus those limited to
                            // "book_man".
                            val count2 = categoryJson!!.length() - 1
                            for (i in 0..count2) {
                                if (!categoryJson.getJSONObject(i).has("limit")) {
                                    mDisplayCategory!!.add(categoryJson.getJSONObject(i))
                                } else {
                                    if (categoryJson.getJSONObject(i).getString("limit") == "book_man") {
                                        mDisplayCategory!!.add(
                                            categoryJson.getJSONObject(
                                                i
                                            )
                                        )
                                    }
                                }
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }

                    1 -> try {

                        AnalyticsManager.trackEvent("性別", "女性")

                        DataManager.dataManager.mSelectedGender = "woman"
                        mDisplayCategory = ArrayList()
                        val count = categoryJson!!.length() - 1
                        for (i in 0..count) {
                            if (!categoryJson.getJSONObject(i).has("limit")) {
                                mDisplayCategory!!.add(categoryJson.getJSONObject(i))
                            } else {
                                // For women, entries limited to "book_woman" are kept instead of
                                // "book_man".
                                if (categoryJson.getJSONObject(i).getString("limit") == "book_woman") {
                                    mDisplayCategory!!.add(categoryJson.getJSONObject(i))
                                }
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                (getActivity() as SindanSettingActivity).updateButton()
            }
            return builder.create()
        }
    }

    /**
     * Lists mDisplayCategory names in the same order, so the tapped index maps straight to an
     * entry of mDisplayCategory.
     */
    class CategoryListFragment : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val categoryList: MutableList<CharSequence?> =
                ArrayList()
            try {
                // Reads the list filled by onCreate or by the gender dialog.
                val count = mDisplayCategory!!.size - 1
                for (i in 0..count) {
                    if (mDisplayCategory!![i].has("limit")) {
                        categoryList.add(mDisplayCategory!![i].getString("name"))
                    } else {
                        categoryList.add(mDisplayCategory!![i].getString("name"))
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            val builder = AlertDialog.Builder(
                requireActivity()
            )
            val categoryArray: Array<CharSequence?> =
                categoryList.toTypedArray()
            builder.setItems(categoryArray) { dialog, which ->
                try {
                    AnalyticsManager.trackEvent(
                        "カテゴリ",
                        mDisplayCategory!![which].getString("name")
                    )
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                val parentActivity = getActivity() as SindanSettingActivity
                // In review mode, before the user has reviewed, only index 0 can be chosen; e.g.
                // tapping index 2 closes the dialog with the selection unchanged.
                if (which != 0 && !DataManager.dataManager.isReviewed(parentActivity) && DataManager.dataManager.needReviewMode) {
                    return@setItems
                }
                try {
                    // An entry displayed as "？？？" is not selectable; it opens an explanatory
                    // dialog instead.
                    if (categoryArray[which].toString() == "？？？") {
                        val fragment: DialogFragment = CancelBookDialogFragment()
                        fragment.show(parentActivity.supportFragmentManager, "BOOK_CANCEL")
                    } else {
                        DataManager.dataManager.mSelectedCategoryId =
                            mDisplayCategory!![which].getString("id")
                        DataManager.dataManager.mSelectedCategoryName =
                            mDisplayCategory!![which].getString("name")
                        (getActivity() as SindanSettingActivity).updateButton()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            return builder.create()
        }
    }

    class CancelBookDialogFragment : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Shows a fixed message; OK only dismisses the dialog.
            val builder = AlertDialog.Builder(
                requireActivity()
            )
                .setTitle("").setMessage("図鑑を集めましょう！\n5人集めるとこのカテゴリが開放されます。")
                .setPositiveButton("OK") { dialog, which ->

                }
            return builder.create()
        }
    }

    companion object {
        /**
         * Static so the nested fragments can reach it without an activity reference; it is
         * reassigned on each onCreate and gender change, so the last writer wins.
         */
        private var mDisplayCategory: ArrayList<JSONObject>? =
            null
    }
}
