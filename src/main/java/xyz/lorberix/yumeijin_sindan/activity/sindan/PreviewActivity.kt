/*
 * Shows the stored face bitmap and, once the preview has been laid out, puts a CameraOverlayView
 * on top of it with the stored face rectangle. The overlay has the preview's size and is centred.
 * onCreate sets the image and registers the activity as a global layout listener. onGlobalLayout
 * then reads the real preview size, adds the overlay and unregisters itself. The OK button opens
 * MeasurementActivity.
 */
package xyz.lorberix.yumeijin_sindan.activity.sindan

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import xyz.lorberix.yumeijin_sindan.databinding.ActivityPreviewBinding
import xyz.lorberix.yumeijin_sindan.other.AnalyticsManager
import xyz.lorberix.yumeijin_sindan.other.CameraOverlayView
import xyz.lorberix.yumeijin_sindan.other.DataManager

class PreviewActivity : AppCompatActivity(), ViewTreeObserver.OnGlobalLayoutListener {
    private lateinit var binding: ActivityPreviewBinding
    private var cameraOverlayView: CameraOverlayView? = null

    /**
     * Wraps the base context with ViewPump so that views inflated here pass through its
     * interceptors.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onResume() {
        super.onResume()
        AnalyticsManager.trackScreen(this, "プレビュー画面")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPreviewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // OKボタン: 測定画面に移動
        binding.buttonOk.setOnClickListener {
            // This activity is not finished, so pressing back from the measurement screen returns
            // here.
            startActivity(Intent(this, MeasurementActivity::class.java))
        }

        // プレビュー
        binding.imagePreview.setImageBitmap(DataManager.dataManager.faceBitmap)

        // Android4.x
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Below Lollipop the preview is forced to fill its parent before the first layout
            // pass.
            binding.imagePreview.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            binding.imagePreview.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        }

        // Viewツリーの変更を監視する
        binding.imagePreview.viewTreeObserver.addOnGlobalLayoutListener(this)
    }

    /**
     * Width and height are zero before layout, so the overlay is sized here; a 1080x1920 preview
     * gives a 1080x1920 overlay. The null check stops a repeated call from adding a second
     * overlay.
     */
    override fun onGlobalLayout() {
        // Layout完了後に呼ばれる

        if (cameraOverlayView == null) {
            // オーバーレイを追加

            cameraOverlayView = CameraOverlayView(this)
            val previewWidth = binding.imagePreview.width
            val previewHeight = binding.imagePreview.height
            val params = FrameLayout.LayoutParams(previewWidth, previewHeight)
            params.gravity = Gravity.CENTER
            cameraOverlayView!!.layoutParams = params
            cameraOverlayView!!.setFaceRect(DataManager.dataManager.mFaceRect)
            binding.layoutRoot.addView(cameraOverlayView)
        }

        // 一度画面サイズを取得したら、リスナーを削除に
        binding.imagePreview.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }
}
