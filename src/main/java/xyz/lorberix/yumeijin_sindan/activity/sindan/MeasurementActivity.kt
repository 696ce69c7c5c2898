/*
 * Drives a timed diagnosis screen whose progress gauge pauses partway to show a rewarded video ad,
 * with banner ads around it. The flow runs Wait, then Processing, then Complete through
 * updateStatus: the start button launches a timer that fills the seek bar. At 20% of the bar,
 * onGaugeUpdate raises requestShowVideoAd, which freezes the gauge until the ad callbacks clear
 * it. A reward, a failed load or a failed show lets the gauge run on to Complete, while closing
 * the ad early resets everything to Wait. Beta users only see the ad when needMeasurementAdOpen
 * returns true.
 */
package xyz.lorberix.yumeijin_sindan.activity.sindan

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import java.util.Timer
import java.util.TimerTask
import xyz.lorberix.yumeijin_sindan.R
import xyz.lorberix.yumeijin_sindan.databinding.ActivityMeasurementBinding
import xyz.lorberix.yumeijin_sindan.other.AdManager
import xyz.lorberix.yumeijin_sindan.other.AnalyticsManager
import xyz.lorberix.yumeijin_sindan.other.DataManager
import xyz.lorberix.yumeijin_sindan.other.PrivacyConsent

class MeasurementActivity: AppCompatActivity() {
    lateinit var binding: ActivityMeasurementBinding
    /**
     * Null means no gauge is running; the posted tick checks this so ticks already queued do
     * nothing after updateStatus(Wait) clears it.
     */
    var gaugeTimer: Timer? = null
    enum class Status {
        Wait,
        Processing,
        Complete
    }

    /**
     * While true, timer ticks still fire but leave the gauge unchanged, so it holds its position
     * until an ad callback sets this back to false.
     */
    internal var requestShowVideoAd = false
    private var rewardedAd: RewardedAd? = null
    /**
     * Becomes true once the ad step is done for this run, whether rewarded, failed or skipped for
     * lack of consent, so the 20% threshold no longer asks for the ad.
     */
    private var isVideoAdDisplayed = false
    /**
     * Reset by each loadRewardAd call; the dismiss callback reads it to tell a finished viewing
     * from an early close.
     */
    private var isAdRewarded = false

    /**
     * Wraps the base context so view inflation for this activity goes through ViewPump's
     * interceptors.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    private val adaptiveAdSize: AdSize
        get() {
            // Before the first layout pass this width is 0, so the window width below is used
            // instead.
            var adWidthPixels = binding.layoutRoot.width.toFloat()
            val density = resources.displayMetrics.density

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
            // Converts pixels to dp for the ad API, e.g. 1080 px at density 2.625 gives 411 dp.
            val adWidth = (adWidthPixels / density).toInt()
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        }

    private val adaptiveRectangleAdSize: AdSize
        get() {
            // Only the width falls back to the window; a height of 0 is passed through as 0 dp.
            var adWidthPixels = binding.layoutRectangleAd.width.toFloat()
            val adHeightPixels = binding.layoutRectangleAd.height.toFloat()
            val density = resources.displayMetrics.density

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
            val adWidth = (adWidthPixels / density).toInt()
            val adHeight = (adHeightPixels / density).toInt()
            return AdSize.getInlineAdaptiveBannerAdSize(adWidth, adHeight)
        }

    // 長方形バナーの初回レイアウト完了フラグ
    private var initialLayoutComplete = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMeasurementBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The open count is recorded before the ad decision, so needMeasurementAdOpen below can
        // see this visit.
        DataManager.dataManager.addMeasurementOpenCount(this)
        if (DataManager.dataManager.isBetaUser) {
            // The ad is loaded here only in the same cases where onGaugeUpdate will later ask for
            // it.
            if (DataManager.dataManager.needMeasurementAdOpen(this)) {
                loadRewardAd()
            }
        } else {
            loadRewardAd()
        }

        // FaceBitmap Imageに設定
        if (DataManager.dataManager.faceRectBitmap != null) {
            binding.imageFace.setImageBitmap(DataManager.dataManager.faceRectBitmap)
        } else {
            binding.imageFace.setImageResource(R.drawable.shindanchu)
        }

        //SeekBarタッチ禁止
        binding.seekBar.setOnTouchListener { view, event ->
            // タッチ操作を無効化
            return@setOnTouchListener true
        }


        // 長方形のバナー
        val viewTreeObserver = binding.layoutRectangleAd.viewTreeObserver
        // The listener stays attached and fires on every layout, so the flag makes sure exactly
        // one rectangle ad view is added, once the container exists in the layout.
        viewTreeObserver.addOnGlobalLayoutListener(OnGlobalLayoutListener {
            if (!initialLayoutComplete) {
                initialLayoutComplete = true
                setRectangleAd()
            }
        })

        // footer バナー
        val adView = AdView(this)
        adView.adUnitId = AdManager.AD_ID_BANNER_FOOTER
        // Called during onCreate, when layoutRoot has usually not been measured yet, so the size
        // normally comes from the full window width.
        adView.setAdSize(adaptiveAdSize)

        // Without consent the view is still added but stays empty; the minimum height below keeps
        // its space.
        if (PrivacyConsent.consentInformation.canRequestAds()) {
            adView.loadAd(AdRequest.Builder().build())
        }

        // 最小サイズ
        val minimumHeightDp = 50 // 50dp
        val density = baseContext.resources.displayMetrics.density
        // For example, at density 3.0 the 50 dp minimum becomes 150 px.
        val minimumHeightPx: Int = (minimumHeightDp * density).toInt()
        adView.minimumHeight = minimumHeightPx

        binding.layoutRoot.addView(adView)

        updateStatus(Status.Wait)
    }

    private fun setRectangleAd() {
        val adView = AdView(this)
        adView.adUnitId = AdManager.AD_ID_RECTANGLE
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE)

        if (PrivacyConsent.consentInformation.canRequestAds()) {
            adView.loadAd(AdRequest.Builder().build())
        }
        binding.layoutRectangleAd.addView(adView)
    }

    private fun updateStatus (status: Status) {
        when (status) {
            Status.Wait -> {
                // Cancelling and nulling the timer stops the gauge and makes any tick still queued
                // on the handler return early.
                gaugeTimer?.cancel()
                gaugeTimer = null
                binding.seekBar.progress = 0

                if (DataManager.dataManager.isBetaUser) {
                    if (DataManager.dataManager.needMeasurementAdOpen(this)) {
                        binding.textMeasurement.text =  "診断結果は\n" + "動画視聴後に表示されます"
                    } else {
                        binding.textMeasurement.text = "診断を開始します"
                    }
                } else {
                    binding.textMeasurement.text =  "診断結果は\n" + "動画視聴後に表示されます"
                }


                binding.seekBar.visibility = View.VISIBLE
                binding.buttonOk.isEnabled = true
                binding.buttonOk.text = "診断開始"
                // Each state replaces the button's listener, so a tap only triggers the action of
                // the current state.
                binding.buttonOk.setOnClickListener() {
                    Toast.makeText(this, "診断開始", Toast.LENGTH_SHORT).show()
                    updateStatus(Status.Processing)
                    startGauge()
                }

            }
            Status.Processing -> {
                binding.seekBar.visibility = View.VISIBLE
                binding.textMeasurement.text =  "診断中・・・"
                binding.buttonOk.isEnabled = false
                binding.buttonOk.text = "診断中"
                // An empty listener replaces the start action so repeated taps cannot start a
                // second gauge.
                binding.buttonOk.setOnClickListener() {}
            }
            Status.Complete -> {
                binding.textMeasurement.text = "診断が完了しました"
                binding.buttonOk.isEnabled = true
                binding.buttonOk.text = "診断結果を確認"
                binding.buttonOk.setOnClickListener() {
                    // The result screen is opened on top of this one; this activity is not
                    // finished.
                    val intent = Intent(this, ResultActivity::class.java)
                    startActivity(intent)
                }
            }
        }
    }

    private fun startGauge () {
        gaugeTimer?.cancel()
        // The handler is created on the main thread, so each tick's UI work is posted back there
        // from the timer thread.
        val handler: Handler = Handler()
        val timer: Timer = Timer()
        gaugeTimer = timer
        // A tick every 10 ms with a step of 2 means a bar with a max of 100 would fill in about 50
        // ticks, not counting the pause for the ad.
        timer.schedule(object : TimerTask() {
            override fun run() {
                handler.post(Runnable {
                    if (gaugeTimer == null) return@Runnable
                    if (requestShowVideoAd) {
                    } else {
                        // Once an ad callback has set the bar to max, this step asks for a value
                        // past max; the seek bar clamps it to max, so the equality test below
                        // still completes the gauge.
                        binding.seekBar.progress = binding.seekBar.progress + 2
                        onGaugeUpdate(binding.seekBar.progress)
                        // The timer is cancelled here but gaugeTimer keeps its reference, so a new
                        // startGauge call cancels it again before replacing it.
                        if (binding.seekBar.progress == binding.seekBar.max) {
                            gaugeTimer?.cancel()
                            onGaugeComplete()
                        }
                    }
                })
            }
        }, 0, 10)
    }

    private fun onGaugeUpdate(progress: Int) {
        val isBetaUser = DataManager.dataManager.isBetaUser
        if (isBetaUser) {
            if (DataManager.dataManager.needMeasurementAdOpen(this)) {
                // With a max of 100 the threshold is 20. The gauge then pauses, so this fires once
                // unless the ad step is reset.
                if (progress >= (binding.seekBar.max * 0.2).toInt() && !isVideoAdDisplayed) {
                    requestShowVideoAd = true
                    // If the ad is not loaded yet, this call only logs, and onAdLoaded shows the
                    // ad later because requestShowVideoAd is already true.
                    showRewardAd()
                }

            }

        } else {
            if (progress >= (binding.seekBar.max * 0.2).toInt() && !isVideoAdDisplayed) {
                requestShowVideoAd = true
                showRewardAd()
            }
        }
    }

    private fun onGaugeComplete() {
        updateStatus(Status.Complete)
    }

    override fun onResume() {
        super.onResume()
        // Each return to the foreground reports the screen to analytics again, not just the first
        // visit.
        AnalyticsManager.trackScreen(this, "診断中画面")
    }

    override fun onDestroy() {
        // Stops the timer so no more ticks are posted against the views of a destroyed activity.
        gaugeTimer?.cancel()
        super.onDestroy()
    }

    private fun loadRewardAd() {
        isAdRewarded = false

        // Without consent no ad is requested, and the ad step is marked as done so the gauge never
        // pauses for it.
        if (!PrivacyConsent.consentInformation.canRequestAds()) {
            requestShowVideoAd = false
            isVideoAdDisplayed = true
            return
        }

        RewardedAd.load(
            this,
            AdManager.REWARD_AD_ID,
            AdRequest.Builder().build(),
            object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    super.onAdFailedToLoad(adError)
                    // A failed load releases a paused gauge and skips the ad for this run.
                    requestShowVideoAd = false
                    isVideoAdDisplayed = true
                }
                override fun onAdLoaded(ad: RewardedAd) {
                    super.onAdLoaded(ad)
                    rewardedAd = ad
                    // Covers the case where the gauge reached the threshold before loading
                    // finished.
                    if (requestShowVideoAd) {
                        showRewardAd()
                    }
                }
            }
        )
    }

    private fun showRewardAd() {
        if (rewardedAd != null) {
            val fullScreenContentCallback: FullScreenContentCallback =
                object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent()
                        // 視聴途中で閉じた場合は再ロードして待機状態に戻す
                        if (!isAdRewarded) {
                            // A shown ad cannot be shown again, so the next run waits for the
                            // reload.
                            rewardedAd = null
                            // The reload sets isAdRewarded to false again, and the Wait state
                            // cancels the gauge and resets it to 0.
                            loadRewardAd()
                            requestShowVideoAd = false
                            isVideoAdDisplayed = false
                            updateStatus(Status.Wait)
                        }
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        super.onAdFailedToShowFullScreenContent(adError)
                        // リワード済みとする
                        isAdRewarded = true
                        requestShowVideoAd = false
                        isVideoAdDisplayed = true

                        // Jumping to max lets the next tick, once requestShowVideoAd is false, see
                        // a full bar and move to Complete.
                        binding.seekBar.progress = binding.seekBar.max
                    }
                }

            val onUserEarnedRewardListener = OnUserEarnedRewardListener() {
                // リワード済みとする
                isAdRewarded = true
                requestShowVideoAd = false
                isVideoAdDisplayed = true

                binding.seekBar.progress = binding.seekBar.max
            }

            // The callback is attached before show, so dismiss and show-failure events for this
            // showing go to it.
            rewardedAd?.setFullScreenContentCallback(fullScreenContentCallback)
            rewardedAd?.show(this, onUserEarnedRewardListener)
        } else {
            Log.d("TAG", "The rewarded ad wasn't loaded yet.")
        }
    }


}
