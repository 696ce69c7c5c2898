/*
 * Shows a live preview from the legacy android.hardware.Camera API, tracks a face with the
 * camera's own face detection, and captures a still photo for PreviewActivity. In onCreate it
 * downloads a JSON list of persons for the selected category and gender, stores one at random in
 * DataManager, and only then enables the take button. The surface holder callback opens the camera
 * when the surface is created and releases it when the surface is destroyed, while the switch
 * button releases the current camera and reopens the other one. The face listener keeps
 * mIsTrackingFace and DataManager's face rect current, and the capture button refuses to shoot
 * until a face is tracked.
 */
package xyz.lorberix.yumeijin_sindan.activity.sindan

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.hardware.Camera
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment

import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler

import cz.msebera.android.httpclient.Header

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import java.io.IOException
import java.util.ArrayList
import java.util.Random

import kotlin.math.abs

import org.json.JSONException
import org.json.JSONObject

import xyz.lorberix.yumeijin_sindan.databinding.ActivityOldCameraBinding
import xyz.lorberix.yumeijin_sindan.other.AnalyticsManager
import xyz.lorberix.yumeijin_sindan.other.DataManager
import xyz.lorberix.yumeijin_sindan.other.OldCameraOverlayView

class OldCameraActivity : AppCompatActivity() {
    /**
     * Gets its own HandlerThread, started as soon as the activity is constructed; onDestroy quits
     * that looper.
     */
    private val callbackHandler = Handler(HandlerThread("callback-worker").apply { start() }.looper)
    private lateinit var mCameraOverlayView: OldCameraOverlayView
    /**
     * Both are set by startBackgroundThread in onCreate; onDestroy quits the thread.
     */
    private var backgroundThread: HandlerThread? = null
    private var backgroundHandler: Handler? = null
    private var mCamera: Camera? = null
    private var mTrackedFaceRect: Rect? = null
    private var mSurfaceHolderCallBack: SurfaceHolderCallBack? = null
    /**
     * Chooses which camera open() uses; onCreate sets it to true, so the front camera comes first,
     * and the switch button flips it.
     */
    private var isFrontCameraMode = false
    /**
     * Written on every face detection callback and read by the take button to decide whether a
     * capture is allowed.
     */
    private var mIsTrackingFace = false
    private var mIsTakingPicture = false
    private lateinit var binding: ActivityOldCameraBinding

    /**
     * Only the first face is used, and its Rect is changed in place, so DataManager and the
     * overlay both receive the squared rect: a 400 wide, 300 high face gets bottom = top + 400.
     */
    private val mFaceDetectionListener = Camera.FaceDetectionListener { faces, camera ->
        if (faces.isNotEmpty()) {
            mIsTrackingFace = true
            val rect = faces[0].rect
            val width = rect.right - rect.left
            val height = rect.bottom - rect.top

            // Make the face rectangle square
            if (width > height) {
                rect.bottom = rect.top + width
            } else {
                rect.right = rect.left + height
            }
            DataManager.dataManager.mFaceRect = faces[0].rect
            mCameraOverlayView.setFaces(faces)
        } else {
            mIsTrackingFace = false
            // An empty faces array clears the overlay by passing null.
            mCameraOverlayView.setFaces(null)
        }
    }

    private fun startBackgroundThread() {
        val thread = HandlerThread("CameraBackground")
        backgroundThread = thread
        thread.start()
        backgroundHandler = Handler(backgroundThread!!.looper)
    }

    override fun onResume() {
        super.onResume()
        AnalyticsManager.trackScreen(this, "旧カメラ画面")
    }

    /**
     * quitSafely lets messages that are already due finish before each looper stops.
     */
    override fun onDestroy() {
        super.onDestroy()
        backgroundThread?.quitSafely()
        callbackHandler.looper.quitSafely()
    }

    /**
     * Wrapping the base context lets ViewPump's interceptors take part in inflating this screen's
     * views.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOldCameraBinding.inflate(layoutInflater)
        setContentView(binding.root)

        startBackgroundThread()

        // Tapping the preview asks for autofocus with no callback; while the camera is released
        // the safe call does nothing.
        binding.surfaceCamera.setOnClickListener {
            mCamera?.autoFocus(null)
        }

        binding.surfaceCamera.visibility = View.VISIBLE
        // The camera is opened from surfaceCreated, not here, because open() needs the surface
        // holder and the laid-out root size.
        mSurfaceHolderCallBack = SurfaceHolderCallBack()
        binding.surfaceCamera.holder.addCallback(mSurfaceHolderCallBack)

        val client = AsyncHttpClient()
        // Category id plus "_1" for "man" or "_2" for any other gender, e.g. category 3 and a
        // woman gives ".../3_2.json".
        var url = "https://diagnosis.example/" + DataManager.dataManager.mSelectedCategoryId
        url += if (DataManager.dataManager.mSelectedGender.contentEquals("man")) "_1" else "_2"
        url += ".json"

        // Stays disabled until a person is picked from the persons list. The failure handler does
        // nothing, so on failure the button stays disabled.
        binding.buttonCameraTake.isEnabled = false
        // Kotlin's index operator calls AsyncHttpClient.get with the URL and the response handler.
        client[url, object : JsonHttpResponseHandler() {
            override fun onSuccess(
                statusCode: Int,
                headers: Array<Header>?,
                response: JSONObject?
            ) {
                try {
                    // Picks an index in [0, length) of "persons"; a missing key or a non-object
                    // entry throws JSONException, which is caught, so the button stays disabled.
                    DataManager.dataManager.mSelectedPersonJson = response!!.getJSONArray("persons")
                        .getJSONObject(
                            Random().nextInt(
                                response.getJSONArray("persons").length()
                            )
                        )
                    binding.buttonCameraTake.isEnabled = true
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(
                statusCode: Int,
                headers: Array<Header>?,
                responseString: String?,
                throwable: Throwable
            ) {
            }
        }]
        isFrontCameraMode = true
        mCameraOverlayView = OldCameraOverlayView(this)
        binding.layoutCameraOverlay.addView(mCameraOverlayView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        // The old camera is stopped, detached from the surface and released before open() asks for
        // the other camera. A fresh callback replaces the old one, and open() is called directly
        // because the surface already exists.
        binding.buttonCameraChange.setOnClickListener {
            AnalyticsManager.trackEvent("タップ", "カメラ切り替えボタン")
            mCamera!!.stopPreview()
            try {
                mCamera!!.stopFaceDetection()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                mCamera!!.setPreviewDisplay(null)
            } catch (e: IOException) {
                e.printStackTrace()
            }
            mCamera!!.release()
            mCamera = null
            binding.surfaceCamera.holder.removeCallback(mSurfaceHolderCallBack)
            mSurfaceHolderCallBack = SurfaceHolderCallBack()
            binding.surfaceCamera.holder.addCallback(mSurfaceHolderCallBack)
            isFrontCameraMode = !isFrontCameraMode
            mCameraOverlayView.setFrontCameraMode(isFrontCameraMode)
            open(binding.surfaceCamera.holder)
        }

        binding.buttonCameraTake.setOnClickListener {
            // Without a tracked face an error dialog is shown and nothing is captured.
            if (!mIsTrackingFace) {
                FaceErrorDialogFragment().show(supportFragmentManager, "error")
                return@setOnClickListener
            }

            // A second takePicture before the first one's picture arrives throws.
            if (mIsTakingPicture) return@setOnClickListener
            mIsTakingPicture = true
            binding.surfaceCamera.isDrawingCacheEnabled = true
            // Only the JPEG callback is given. The preview stops after a capture, which is why the
            // callback restarts it.
            mCamera!!.takePicture(null, null, Camera.PictureCallback { data, camera ->
                mIsTakingPicture = false
                if (data != null) {
                    val options = BitmapFactory.Options()
                    options.inJustDecodeBounds = false
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888
                    val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size, options)
                    val matrix = Matrix()
                    // Front camera frames are rotated 270 degrees; back camera frames 90, or 270
                    // on the "Nexus 5X" model. A 1280x960 JPEG rotated 90 becomes 960x1280.
                    if (isFrontCameraMode) {
                        matrix.setRotate(270f)
                    } else {
                        if (Build.MODEL == "Nexus 5X") {
                            matrix.setRotate(270f)
                        } else {
                            matrix.setRotate(90f)
                        }
                    }
                    val rotatedBitmap = Bitmap.createBitmap(
                        bitmap,
                        0,
                        0,
                        bitmap.width,
                        bitmap.height,
                        matrix,
                        true
                    )
                    DataManager.dataManager.faceBitmap = rotatedBitmap
                    // Recycling the source is possible because a 90 or 270 degree matrix always
                    // makes createBitmap return a new bitmap.
                    bitmap.recycle()

                    camera.startPreview()
                    startActivity(Intent(this@OldCameraActivity, PreviewActivity::class.java))
                }
            })
        }
    }

    /**
     * Scans every camera and keeps the last id seen for each facing, then opens the one that
     * isFrontCameraMode selects. Preview and picture get the same size, chosen from sizes both
     * support, so the photo has the preview's shape. The surface and overlay are sized to the root
     * width and width * (previewWidth / previewHeight) tall: a 1920x1080 preview on a 1080 wide
     * root gives 1920. Display orientation follows the same front, back and model rule as the
     * photo rotation.
     */
    fun open(holder: SurfaceHolder) {
        val cameraCount = Camera.getNumberOfCameras()
        val cameraInfo = Camera.CameraInfo()
        var backCameraId = -1
        var frontCameraId = -1
        for (camIdx in 0 until cameraCount) {
            Camera.getCameraInfo(camIdx, cameraInfo) // カメラポジション取得
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                backCameraId = camIdx // 背面カメラ
            } else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                frontCameraId = camIdx // 前面カメラ
            }
        }
        mCameraOverlayView.setFrontCameraMode(isFrontCameraMode)
        if (isFrontCameraMode) {
            mCamera = Camera.open(frontCameraId)
        } else {
            mCamera = Camera.open(backCameraId)
        }
        val parameters = mCamera!!.parameters
        val previewSizeList = parameters.supportedPreviewSizes
        val pictureSizeList = parameters.supportedPictureSizes
        val filteredSizeList =
            getFilteredPreviewAndPictureSizeList(previewSizeList, pictureSizeList)
        // Reads the root layout's current size, which is only valid once layout has happened, as
        // it has by surfaceCreated.
        val previewSize = getOptimalPreviewSize(
            filteredSizeList,
            binding.rootLayout.width,
            binding.rootLayout.height
        )
        parameters.setPreviewSize(previewSize!!.width, previewSize.height)
        parameters.setPictureSize(previewSize.width, previewSize.height)
        val previewRate =
            previewSize.width.toDouble() / previewSize.height
        val params = FrameLayout.LayoutParams(
            binding.rootLayout.width,
            (binding.rootLayout.width * previewRate).toInt()
        )
        params.gravity = Gravity.CENTER
        binding.surfaceCamera.layoutParams = params
        mCameraOverlayView.layoutParams = params

        try {
            mCamera!!.setPreviewDisplay(holder)
            if (!isFrontCameraMode) {
                if (Build.MODEL == "Nexus 5X") {
                    mCamera!!.setDisplayOrientation(270)
                } else {
                    mCamera!!.setDisplayOrientation(90)
                }
            } else {
                mCamera!!.setDisplayOrientation(90)
            }
            mCamera!!.setFaceDetectionListener(
                mFaceDetectionListener
            )
            mCamera!!.startPreview()
            // startFaceDetection is only valid after startPreview. It runs 500 ms later on the
            // main looper, when the camera may be released, or lack face detection, which throws.
            Handler().postDelayed({
                try {
                    mCamera?.startFaceDetection()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }, 500)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Keeps each size that appears in both lists, in preview list order; an empty result makes
     * getOptimalPreviewSize return null.
     */
    private fun getFilteredPreviewAndPictureSizeList(
        previewSizeList: List<Camera.Size>,
        pictureSizeList: List<Camera.Size>
    ): List<Camera.Size> {
        val filteredSizeList: MutableList<Camera.Size> = ArrayList()
        for (previewSize in previewSizeList) {
            for (pictureSize in pictureSizeList) {
                if (previewSize.height == pictureSize.height && previewSize.width == pictureSize.width) {
                    filteredSizeList.add(pictureSize)
                }
            }
        }
        return filteredSizeList
    }

    /**
     * Compares each landscape size's width / height with the portrait target h / w, within 0.1,
     * and keeps the matching size whose height is closest to h. For a 1080x1920 target, 1280x720
     * and 1920x1080 both match at about 1.78, and 1920x1080 wins with a difference of 840 against
     * 1200. A null list returns null, and so does an empty one, because neither loop runs.
     */
    private fun getOptimalPreviewSize(sizes: List<Camera.Size>?, w: Int, h: Int): Camera.Size? {
        val ASPECT_TOLERANCE = 0.1
        val targetRatio = h.toDouble() / w
        if (sizes == null) return null
        var optimalSize: Camera.Size? = null
        var minDiff = Double.MAX_VALUE
        val targetHeight = h
        for (size in sizes) {
            val ratio = size.width.toDouble() / size.height
            if (abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue
            if (abs(size.height - targetHeight) < minDiff) {
                optimalSize = size
                minDiff = abs(size.height - targetHeight).toDouble()
            }
        }
        // No size matches the aspect ratio; pick the closest height
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE
            for (size in sizes) {
                if (abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size
                    minDiff = abs(size.height - targetHeight).toDouble()
                }
            }
        }
        return optimalSize
    }

    private inner class SurfaceHolderCallBack : SurfaceHolder.Callback {
        private var mPaint: Paint? = null
        override fun surfaceCreated(holder: SurfaceHolder) {
            mPaint = Paint()
            mPaint!!.style = Paint.Style.STROKE
            // Integer division: a 1080 pixel wide surface gives a stroke of 10.
            mPaint!!.strokeWidth = (binding.surfaceCamera.width / 100).toFloat()
            open(holder)
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        }

        /**
         * Releasing here and nulling the field also turns a pending delayed startFaceDetection
         * into a no-op. The switch button removes the old callback, so only the current one
         * releases the camera.
         */
        override fun surfaceDestroyed(holder: SurfaceHolder) {
            mCamera!!.release()
            mCamera = null
        }
    }

    /**
     * A nested, not inner, class with a no-argument constructor, so the fragment manager can
     * recreate it. The message says no face was detected and asks the user to point the camera at
     * the face again; the empty OK handler just lets the dialog dismiss.
     */
    class FaceErrorDialogFragment : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val builder = AlertDialog.Builder(requireActivity())
            builder.setTitle("")
                .setMessage("顔が検出できませんでした。\nもう１度カメラを顔に向けてください。")
                .setPositiveButton("OK") { _, _ ->
                }
            // Create the AlertDialog object and return it
            return builder.create()
        }
    }

    companion object {
        const val PERMISSION_CAMERA = 200
    }
}
