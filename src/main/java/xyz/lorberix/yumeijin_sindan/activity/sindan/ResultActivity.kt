/*
 * Shows the result of a look-alike diagnosis for the person held in the shared DataManager
 * singleton, read as a JSON object with "id" and "name". onCreate adds a footer banner sized by
 * adaptiveAdSize, loads the person's image twice with Picasso (once into a Target that writes a
 * JPEG to the external cache, once into the face ImageView), and adds the person's id to a
 * comma-separated list in preferences keyed by the selected gender. The share button renders the
 * root layout to a bitmap, saves it through getLocalBitmapUri and passes the FileProvider URI to a
 * chooser. Every launch goes through the companion helpers, which log and then skip null intents.
 * binding must be assigned before adaptiveAdSize is read.
 */
package xyz.lorberix.yumeijin_sindan.activity.sindan

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.safedk.android.utils.Logger
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import xyz.lorberix.yumeijin_sindan.R
import xyz.lorberix.yumeijin_sindan.activity.MainActivity
import xyz.lorberix.yumeijin_sindan.databinding.ActivityResultBinding
import xyz.lorberix.yumeijin_sindan.other.AdManager
import xyz.lorberix.yumeijin_sindan.other.AnalyticsManager
import xyz.lorberix.yumeijin_sindan.other.DataManager
import xyz.lorberix.yumeijin_sindan.other.PrivacyConsent

class ResultActivity : AppCompatActivity() {
    private lateinit var binding: ActivityResultBinding
    private lateinit var mNameTextView: TextView
    private lateinit var mFaceImageView: ImageView
    /**
     * Kept in a field because Picasso holds Target callbacks weakly, so a local object could be
     * collected before the download finishes.
     */
    private var mTarget: Target? = null

    override fun attachBaseContext(newBase: Context) {
        // ViewPump でコンテキストをラップ
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onResume() {
        super.onResume()
        AnalyticsManager.trackScreen(this, "診断結果画面")
    }

    /**
     * Returns an anchored adaptive banner size for the current orientation, computed from a width
     * in dp.
     */
    private val adaptiveAdSize: AdSize
        /**
         * Determine the adaptive ad size with the root layout's width.
         */
        get() {
            var adWidthPixels = binding.layoutRoot.width.toFloat()
            val density = resources.displayMetrics.density
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                windowManager.currentWindowMetrics.run {
                    // During onCreate the root layout has not been measured, so its width is 0 and
                    // the window width is used instead.
                    if (adWidthPixels == 0f) {
                        adWidthPixels = bounds.width().toFloat()
                    }
                }
            } else {
                val display = windowManager.defaultDisplay
                val outMetrics = DisplayMetrics()
                display.getMetrics(outMetrics)
                if (adWidthPixels == 0f) {
                    adWidthPixels = outMetrics.widthPixels.toFloat()
                }
            }
            // Truncates pixels to dp, for example 1080 px at density 2.625 gives 411 dp.
            val adWidth = (adWidthPixels/density).toInt()

            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityResultBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // フッターのバナー広告
        val adView = AdView(this).also {
            it.adUnitId = AdManager.AD_ID_BANNER_FOOTER
            // Reading adaptiveAdSize here works only because binding was inflated just above.
            it.adSize = adaptiveAdSize
            // 同意されていれば広告を読み込む
            if (PrivacyConsent.consentInformation.canRequestAds()) {
                val adRequest = AdRequest.Builder().build()
                it.loadAd(adRequest)
            }
            // Reserves 50 dp in pixels, for example 150 px at density 3.
            it.minimumHeight = (50 * baseContext.resources.displayMetrics.density).toInt()
        }
        binding.layoutLinear.addView(adView)

        binding.buttonToTop.visibility = View.VISIBLE
        binding.buttonReplay.visibility = View.VISIBLE

        val mDataManager = DataManager.dataManager

        // Init
        mTarget = object : Target {
            override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                try {
                    val dataManager = DataManager.dataManager
                    // The file is named after the person's id and replaced on every load; any
                    // failure, including a missing selected person, is logged and swallowed.
                    val sdFile = File(externalCacheDir, dataManager.mSelectedPersonJson!!.getString("id") + ".jpg")
                    val out = FileOutputStream(sdFile)
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                    out.close()
                } catch (e: Exception) {
                    Log.e("Error", "" + e)
                }

            }

            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {}
            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
        }

        val preferences = mDataManager.getPreferences(this)

        // 画像を読み込む
        if (mTarget != null && mDataManager.mSelectedPersonJson != null) {
            val uri = Uri.parse("https://images.example/image/" + mDataManager.mSelectedPersonJson?.getString("id") + ".jpg")
            Picasso.get().isLoggingEnabled = true
            // NO_CACHE skips the memory cache lookup, so the Target is handed a bitmap decoded
            // from this request.
            Picasso.get().load(uri).memoryPolicy(MemoryPolicy.NO_CACHE).into(mTarget!!)
        }

        // 診断済み芸能人のIDを記録
        // 読み込み
        val list = preferences.getString(mDataManager.mSelectedGender, "")!!
            .split(",".toRegex())
            .dropLastWhile { it.isEmpty() }
            .toTypedArray()
        // An empty stored value splits to a single empty string, which dropLastWhile removes, so
        // the list starts empty; "a,b," becomes [a, b].
        val persons = list.toMutableList()
        // 存在する?
        if (!persons.contains(mDataManager.mSelectedPersonJson!!.getString("id"))) {
            // 追加
            persons.add(mDataManager.mSelectedPersonJson!!.getString("id"))
            // 保存
            var saveStr: String = ""
            // Builds "a,x," from [a, x] and then cuts the last comma to store "a,x"; the list is
            // never empty here because an id was just added.
            persons.forEach { saveStr += "${it}," }
            val s = saveStr.substring(0, saveStr.length - 1)
            // commit writes synchronously, so the list is saved before the user can leave the
            // screen.
            preferences.edit().putString(mDataManager.mSelectedGender, s).commit()
        }

        // UIの初期化
        mNameTextView = findViewById(R.id.textName)
        mFaceImageView = findViewById(R.id.imageFace)

        // 初期化
        mNameTextView.text = mDataManager.mSelectedPersonJson!!.getString("name")

        // This second load uses Picasso's default caching and only fills the visible image.
        Picasso.get().load("https://images.example/image/" + mDataManager.mSelectedPersonJson!!.getString("id") + ".jpg").into(mFaceImageView)

        // --- イベント登録 ---
        // 検索ボタン
        binding.buttonSearch.setOnClickListener {
            AnalyticsManager.trackEvent("タップ", "検索ボタン")
            // Web検索ボタンを押したときの処理
            val intent = Intent(Intent.ACTION_WEB_SEARCH)
            // The search query is the person's display name.
            intent.putExtra(SearchManager.QUERY, mDataManager.mSelectedPersonJson!!.getString("name"))
            safedkStartActivity(this, intent)
        }

        // 共有ボタン
        binding.buttonShare.setOnClickListener {
            AnalyticsManager.trackEvent("タップ", "共有ボタン")
            showShareChooser()
        }

        binding.buttonToTop.setOnClickListener {
            // Sets the shared flag to false before going back, so the next reader of DataManager
            // sees false.
            DataManager.dataManager.mNeedTopInterstitialAd = false

            val intent = Intent(this, MainActivity::class.java)
            // With CLEAR_TOP, if MainActivity is already in the task, the activities above it,
            // this one included, are finished.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            safedkStartActivity(this, intent)
        }

        binding.buttonReplay.setOnClickListener {
            val intent = Intent(this, SindanSettingActivity::class.java)
            // Passes false for the flag that SindanSettingActivity receives as an extra.
            intent.putExtra("need_show_interstitial", false)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            safedkStartActivity(this, intent)
        }
    }

    /**
     * 診断結果をシェアします
     */
    private fun showShareChooser() {
        val mDataManager = DataManager.dataManager
        val intentBuilder = ShareCompat.IntentBuilder.from(this)
        // スクリーンショットを取る
        val b = Bitmap.createBitmap(binding.layoutRoot.width, binding.layoutRoot.height, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        binding.layoutRoot.draw(c)
        val uri = getLocalBitmapUri(b)

        // The text embeds the person's name twice, once in the sentence and once as a hashtag.
        intentBuilder.setChooserTitle("シェア")
                .setText("このアプリで診断したら似ている有名人は" + mDataManager.mSelectedPersonJson!!.getString("name") +
                        "でした！\n #有名人診断 #" + mDataManager.mSelectedPersonJson!!.getString("name") +
                        " #そっくりさん\n DLはこちら→ http://download.example/app")
                .setStream(uri)
                .setType("image/png")

        val shareIntent =
            intentBuilder.createChooserIntent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The chooser is started only if some activity can resolve it.
        if (shareIntent.resolveActivity(packageManager) != null) {
            safedkStartActivityForResult(this, shareIntent, 0)
        }
    }

    /**
     * Writes the bitmap to image.png in the external cache, replacing the last shared image, and
     * returns its FileProvider URI, or null on IOException.
     */
    private fun getLocalBitmapUri(bmp: Bitmap): Uri? {
        // 渡された Bitmap のコピーを内部で作成
        val copyBitmap = Bitmap.createBitmap(bmp)
        val bmpUri: Uri?
        try {
            // 保存するファイル名
            val fileName = "image.png"
            // ファイル保存の処理
            val file = File(applicationContext.externalCacheDir, fileName)
            file.parentFile.mkdirs()
            val out = FileOutputStream(file)
            // PNG is lossless, so the quality value of 90 has no effect.
            copyBitmap.compress(Bitmap.CompressFormat.PNG, 90, out)
            out.close()
            // FileProvider の authority を指定して Uri を取得
            bmpUri = FileProvider.getUriForFile(applicationContext, applicationContext.packageName + ".provider", file)
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
        return bmpUri
    }

    /**
     * Helpers that write a fixed marker through the imported Logger and then start the intent on
     * the given activity.
     */
    companion object {

        @JvmStatic
        fun safedkStartActivityForResult(resultActivity: ResultActivity, intent: Intent?, requestCode: Int) {
            Logger.d("SafeDK-Special|SafeDK: Call> Lxyz/lorberix/yumeijin_sindan/activity/sindan/ResultActivity;->startActivityForResult(Landroid/content/Intent;I)V")
            // A null intent is dropped after logging, with no error raised.
            if (intent == null) {
                return
            }

            resultActivity.startActivityForResult(intent, requestCode)
        }

        @JvmStatic
        fun safedkStartActivity(resultActivity: ResultActivity, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Lxyz/lorberix/yumeijin_sindan/activity/sindan/ResultActivity;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }

            resultActivity.startActivity(intent)
        }
    }
}
