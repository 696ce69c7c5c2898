/*
 * Runs a face-capture camera screen: it shows a live preview, follows one face using the camera's
 * own face detection, and on the shutter hands the frame and face box to DataManager before
 * starting PreviewActivity. On API 21 and up it uses camera2. The TextureView listener opens the
 * device, the device state callback builds a repeating preview session, and CaptureCallback maps
 * the first detected face from sensor coordinates into view pixels for the overlay. Below API 21
 * it uses the older Camera API on a SurfaceView, where open picks sizes and a face detection
 * listener feeds the overlay. Both paths write mIsTrackingFace, which gates the shutter, and the
 * shutter also stays disabled until getPersonData has fetched and picked a random person entry.
 */
package xyz.lorberix.yumeijin_sindan.activity.sindan

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.media.ImageReader
import android.media.MediaActionSound
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.Surface
import android.view.SurfaceHolder
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler

import cz.msebera.android.httpclient.Header

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import java.io.IOException
import java.util.Arrays
import java.util.Random

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import xyz.lorberix.yumeijin_sindan.databinding.ActivityCameraBinding
import xyz.lorberix.yumeijin_sindan.other.AnalyticsManager
import xyz.lorberix.yumeijin_sindan.other.CameraOverlayView
import xyz.lorberix.yumeijin_sindan.other.DataManager

/**
 * Holds both camera paths at once, but the SDK check in onCreate makes only one of them live:
 * camera2 fields with the TextureView, or mCamera with the SurfaceView.
 */
class CameraActivity : AppCompatActivity() {

    private lateinit var binding: ActivityCameraBinding

    /**
     * Legacy camera handle, set only by open and cleared when the surface is destroyed or the
     * camera is switched.
     */
    private var mCamera: Camera? = null

    /**
     * onCreate sets this to true before any surface exists, so the first camera opened on either
     * path is the front one; the switch button flips it and then reopens.
     */
    private var isFrontCameraMode: Boolean = false


    /**
     * Non-null means an opened device: onOpened sets it, and onStop and onDisconnected clear it,
     * which is what onStart checks before reopening.
     */
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    private var backgroundHandler: Handler? = null
    private var backgroundThread: HandlerThread? = null //新規スレッド
    private var imageReader: ImageReader? = null


    private lateinit var previewRequestBuilder: CaptureRequest.Builder //カメラCaptureRequest
    private lateinit var previewRequest: CaptureRequest //カメラCaptureRequest


    /**
     * Created in onCreate and filled from two sources: setFaceRect with view-pixel boxes on the
     * camera2 path, setFaces with raw Camera.Face objects on the legacy path.
     */
    private lateinit var mCameraOverlayView: CameraOverlayView
    // Written on the camera thread and read on the main thread.
    @Volatile private var mTrackedFaceRect: android.graphics.Rect? = null //認識した顔の枠
    /**
     * Both face paths write this flag; the shutter refuses to shoot while it is false.
     */
    @Volatile private var mIsTrackingFace: Boolean = false //顔認識に成功しているかどうか
    /**
     * Legacy path only; set just before takePicture and cleared first thing in its picture
     * callback.
     */
    private var mIsTakingPicture: Boolean = false

    /**
     * Kept so the camera switch can remove this exact callback from the holder before registering
     * a fresh one.
     */
    private var mSurfaceHolderCallBack: SurfaceHolderCallBack? = null

    /**
     * Its thread starts as soon as the activity object is built, and onDestroy quits its looper.
     */
    private val callbackHandler = Handler(HandlerThread("callback-worker").apply { start() }.looper)

    private val mediaActionSound = MediaActionSound()

    /**
     * The no-argument Handler binds to the main looper here, since the activity is constructed
     * there; CaptureCallback posts overlay updates through it because it runs on the camera
     * thread, and views may only change on the main thread.
     */
    val handler = Handler()


    companion object {
        // Request code that onRequestPermissionsResult matches before reopening the camera.
        const val PERMISSION_CAMERA = 200
    }

    /**
     * Called once from onCreate. It must run before any session is configured, because
     * onConfigured builds its result Handler from backgroundThread!!.looper; onDestroy quits the
     * thread.
     */
    private fun startBackgroundThread() {
        backgroundThread = HandlerThread("CameraBackground").also {
            it.start()
        }
        backgroundHandler = Handler(backgroundThread!!.looper)
    }

    /**
     * Opening waits for this listener because createCameraPreviewSession reads
     * textureView.surfaceTexture with !!, which is only set once the surface is available.
     */
    private val surfaceTextureListener = object : TextureView.SurfaceTextureListener {

        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                openCamera()
            }

        }

        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cameraDevice?.close()
            }

            // Returning true lets the TextureView release the SurfaceTexture after this call; a new
            // one comes with onSurfaceTextureAvailable.
            return true
        }

        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {

        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

        }

    }


    //カメラの起動
    private fun openCamera() {
        // Picks a lens that matches isFrontCameraMode, checks permission, stores the sensor's
        // active array, prepares the reader and then opens the device asynchronously; the session
        // is built later in stateCallback.onOpened. The TextureView is resized right after the
        // open request, before onOpened runs.
        val manager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {

            var cameraId = ""

            // The last id in cameraIdList whose facing matches wins; any lens that does not report
            // LENS_FACING_FRONT, including a null facing, counts as rear.
            for (id: String in manager.cameraIdList) {
                val characteristics: CameraCharacteristics =
                    manager.getCameraCharacteristics(id)

                //顔認識に対応しているか確認
                val faceModes =
                    characteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES)!!

                // Kotlin binds && tighter than ||, so this is empty OR (only mode is OFF). It runs
                // for every listed camera before the facing filter, so such a camera shows the
                // toast but can still be chosen.
                if (faceModes.isEmpty() || faceModes[0] == CameraMetadata.STATISTICS_FACE_DETECT_MODE_OFF && faceModes.size == 1) {
                    Toast.makeText(this, "この端末は顔認識に対応していません", Toast.LENGTH_LONG).show()
                }

                val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
                if ((facing != null) && (facing == CameraMetadata.LENS_FACING_FRONT)) {

                    if (isFrontCameraMode) {
                        cameraId = id
                    } else {
                        continue
                    }

                } else {
                    if (!isFrontCameraMode) {
                        cameraId = id
                    } else {
                        continue
                    }
                }
            }

            //カメラのパーミッション
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requestCameraPermission()
                // The device is not opened without permission, so cameraRect stays unset and no
                // session starts on this call; onRequestPermissionsResult calls again once allowed.
                return
            }

            val characteristics = manager.getCameraCharacteristics(cameraId)
            // CaptureCallback divides face bounds by this rectangle, so it has to be set before
            // the device opens and a session can produce results.
            cameraRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)

            // The reader takes a JPEG size that this camera supports, as any other size fails the
            // session. Its surface is added to the session, but only the preview surface is a
            // target of the repeating request.
            val jpegSize = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
                .getOutputSizes(ImageFormat.JPEG)[0]
            imageReader?.close()
            imageReader = ImageReader.newInstance(jpegSize.width, jpegSize.height, ImageFormat.JPEG, 2)

            // With a null handler, the state callbacks run on this thread's looper, so onOpened
            // and createCameraPreviewSession run on the main thread; stateCallback is assigned in
            // onCreate on the same SDK condition.
            manager.openCamera(cameraId, stateCallback!!, null)


            // The same 1440 x 1920 pair is the buffer size in createCameraPreviewSession; keep
            // both in step so the view's aspect ratio matches the frames.
            val width = 1440
            val height = 1920

            //Androidのサイズが長い幅で計算されている所に修正します
            setAspectRatioTextureView(width, height)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //カメラPermission認証要求画面（カメラ）
    private fun requestCameraPermission() {
        // When the user has declined before, a dialog comes first: OK asks again, and Cancel
        // closes the screen.
        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {

            AlertDialog.Builder(this)
                .setMessage("Permission Check")
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    // ボタンを押した時の処理
                    requestPermissions(arrayOf(Manifest.permission.CAMERA), PERMISSION_CAMERA)
                }
                .setNegativeButton(android.R.string.cancel) { _, _ -> finish() }
                .show()
        } else {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), PERMISSION_CAMERA)
        }


    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only a grant for this request code reopens the camera; a denial leaves the screen with
        // no opened device and nothing further happens.
        if (requestCode == PERMISSION_CAMERA && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera()
        }
    }

    //カメラのStateCallback
    private var stateCallback: CameraDevice.StateCallback? = null


    //カメラのCaptureSession
    private fun createCameraPreviewSession() {
        try {
            // Takes the view's SurfaceTexture and fixes its buffer at the portrait size used for
            // the layout in openCamera.
            val texture = binding.textureView.run {
                surfaceTexture!!.apply {

                    setDefaultBufferSize(1440, 1920)
                }
            }

            val surface = Surface(texture)
            // プレビューリクエストを作成しカメラにターゲットを追加
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                // The builder is lateinit and is only assigned inside this check, and onConfigured
                // reads it later, so this must run before the session configures.
                previewRequestBuilder = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                previewRequestBuilder.addTarget(surface)

            }
            // カメラデバイスでキャプチャーセッション起動
            cameraDevice?.createCaptureSession(
                Arrays.asList(surface, imageReader!!.surface),
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) {

                        // The device can be closed and nulled by onStop or a disconnect while
                        // configuration is pending; in that case nothing is started.
                        if (cameraDevice == null) return
                        else {
                            try {
                                // セッション実行
                                captureSession = session
                                // These keys are set after configuration and before build().
                                // SIMPLE face detection is what makes each result carry
                                // STATISTICS_FACES, which CaptureCallback reads.
                                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                                previewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
                                previewRequestBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE)

                                previewRequest = previewRequestBuilder.build()

                                // A new CaptureCallback gets every frame's result on the camera
                                // background thread, not the main thread.
                                session.setRepeatingRequest(
                                    previewRequest,
                                    CaptureCallback(),
                                    Handler(backgroundThread!!.looper)
                                )
                            } catch (e: Exception) {
                                Log.e("erfs", e.toString())

                            }
                        }
                    }

                    override fun onConfigureFailed(session: CameraCaptureSession) {

                    }
                }, null
            )
        } catch (e: Exception) {
            Log.e("erf", e.toString());
        }
    }


    //カメラのCapturCallback
    private inner class CaptureCallback :
        CameraCaptureSession.CaptureCallback() {
        /**
         * Runs once per preview frame on the camera thread. It turns the first face's sensor
         * rectangle into a square box in TextureView pixels and publishes it to the overlay,
         * mTrackedFaceRect and DataManager.
         */
        override fun onCaptureCompleted(
            session: CameraCaptureSession,
            request: CaptureRequest,
            result: TotalCaptureResult
        ) {
            super.onCaptureCompleted(session, request, result)

            // 顔認識を取得
            val faces = result[CaptureResult.STATISTICS_FACES]

            // With no face statistics in a result, nothing changes and the flag keeps its last
            // value.
            if (faces != null) {

                if (faces.isNotEmpty()) {
                    // Only the first face is used, and its Rect object is overwritten in place
                    // below with view coordinates.
                    val faceRect = faces[0].bounds

                    // updateTextureViewSize sets these params to explicit pixel sizes, so the
                    // values here are real sizes rather than MATCH_PARENT.
                    val previewWidth = binding.textureView.layoutParams.width.toFloat()
                    val previewHeight = binding.textureView.layoutParams.height.toFloat()


                    // センサー座標からTextureViewの座標への倍率
                    val scale = previewWidth / cameraRect!!.bottom

                    // The longer side is used so the box is square and covers the whole face.
                    val len =
                        if (faceRect.height() > faceRect.width()) faceRect.height() else faceRect.width()

                    //顔認識枠のサイズ
                    val size = (len * scale * 1.2f).toInt()

                    // Both fractions are read before any field of faceRect is overwritten;
                    // reassigning fields first would mix sensor and view coordinates.
                    if(isFrontCameraMode) {

                        // 前面
                        val top = 1f - (faceRect.top / cameraRect!!.height().toFloat())
                        val left = 1f - (faceRect.left / cameraRect!!.width().toFloat())

                        faceRect.top = (previewHeight * left - size * 0.9f).toInt()
                        faceRect.left = (previewWidth * top - size * 0.9f).toInt()
                        faceRect.bottom = faceRect.top + size
                        faceRect.right = faceRect.left + size

                        handler.post(Runnable() {
                            mCameraOverlayView.setFaceRect(faceRect)
                        })
                    }else{
                        // 背面
                        val top = 1f - (faceRect.top / cameraRect!!.height().toFloat())
                        val left = faceRect.left / cameraRect!!.width().toFloat()

                        faceRect.top = (previewHeight * left).toInt()
                        faceRect.left = (previewWidth * top - size).toInt()
                        faceRect.bottom = faceRect.top + size
                        faceRect.right = faceRect.left + size

                        handler.post(Runnable() {
                            mCameraOverlayView.setFaceRect(faceRect)
                        })
                    }

                    //カメラ認識枠をセット
                    mTrackedFaceRect = faceRect
                    // 顔認識できてるならフラグを立てる
                    // Set after the rect, which the shutter reads once it sees the flag.
                    mIsTrackingFace = true

                    //構造体にも保存
                    DataManager.dataManager.mFaceRect = faceRect

                } else {
                    // フラグを下す
                    mIsTrackingFace = false
                    // 表示も消す
                    handler.post(Runnable() {
                        mCameraOverlayView.setFaceRect(null)
                    })
                }
            }
        }
    }


    /**
     * Stays null until openCamera runs with permission granted; the !! reads in CaptureCallback
     * rely on no session existing before that point.
     */
    var cameraRect: android.graphics.Rect? = null //カメラのサイズ

    override fun onResume() {
        super.onResume()
        AnalyticsManager.trackScreen(this, "カメラ画面")
    }

    /**
     * On the first start the texture is not yet available and the listener opens the camera
     * instead. After onStop the surface may still exist and then no new available callback comes,
     * so the camera is reopened here.
     */
    override fun onStart() {
        super.onStart()
        // The camera closed in onStop, or lost to a disconnect, opens again on return.
        if (cameraDevice == null && binding.textureView.isAvailable) {
            openCamera()
        }
    }

    override fun onStop() {
        // Other apps may use the camera while this screen is away.
        cameraDevice?.close()
        cameraDevice = null
        super.onStop()
    }

    /**
     * quitSafely lets messages already queued on each looper run before the thread ends.
     */
    override fun onDestroy() {
        super.onDestroy()
        backgroundThread?.quitSafely()
        callbackHandler.looper.quitSafely()
        mediaActionSound.release()
    }


    /**
     * Wraps the base context with ViewPump so its inflation interceptors apply to this activity's
     * views.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    //カメラのアスペクト比を計算して修正するメソッド
    private fun setAspectRatioTextureView(resolutionWidth: Int, resolutionHeight: Int) {

        val outMetrics = DisplayMetrics()
        val display = windowManager.defaultDisplay
        display.getMetrics(outMetrics)

        val screenHeight = outMetrics.heightPixels
        val screenWidth = outMetrics.widthPixels
        var scaleX = 1
        var scaleY = 1

        if (resolutionWidth > resolutionHeight) {
            scaleX = resolutionWidth
            scaleY = resolutionHeight
        } else {
            scaleX = resolutionHeight
            scaleY = resolutionWidth
        }

        var newWidth = screenWidth
        var newHeight = scaleX * screenWidth / scaleY


        updateTextureViewSize(newWidth, newHeight)
    }

    //TexutureViewのサイズの更新
    private fun updateTextureViewSize(viewWidth: Int, viewHeight: Int) {

        binding.textureView.layoutParams = FrameLayout.LayoutParams(viewWidth, viewHeight)
        (binding.textureView.layoutParams as FrameLayout.LayoutParams).gravity = Gravity.CENTER

        binding.layoutCameraOverlay.layoutParams = FrameLayout.LayoutParams(viewWidth, viewHeight)
        (binding.layoutCameraOverlay.layoutParams as FrameLayout.LayoutParams).gravity = Gravity.CENTER
    }


    /**
     * Order matters here. The background thread and stateCallback exist before any surface
     * callback can open a camera, and both surface types only report availability after onCreate
     * returns.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCameraBinding.inflate(layoutInflater)
        setContentView(binding.root)

        startBackgroundThread()

        binding.textureView.surfaceTextureListener = surfaceTextureListener

        // API 21 and up shows the TextureView and uses camera2; older versions show the
        // SurfaceView, open the legacy camera from its holder callback, and autofocus on tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            binding.surfaceCamera.visibility = View.GONE
            binding.textureView.visibility = View.VISIBLE
        } else {
            binding.surfaceCamera.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    mCamera?.autoFocus(null)
                }
            })

            binding.surfaceCamera.visibility = View.VISIBLE
            binding.textureView.visibility = View.GONE

            mSurfaceHolderCallBack = SurfaceHolderCallBack()
            binding.surfaceCamera.holder.addCallback(mSurfaceHolderCallBack)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Since openCamera passes a null handler, these callbacks run on the main thread.
            // onError reuses the disconnect cleanup and then closes the screen.
            stateCallback = object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {
                    cameraDevice = camera
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        createCameraPreviewSession()
                    }
                }

                override fun onDisconnected(camera: CameraDevice) {
                    camera.close()
                    cameraDevice = null
                }

                override fun onError(camera: CameraDevice, error: Int) {
                    onDisconnected(camera)
                    finish()
                }
            }
        }

        //当選する人物の情報を取得
        getPersonData()

        isFrontCameraMode = true

        // FrameLayoutにCameraOverlayViewを貼る
        mCameraOverlayView = CameraOverlayView(this)
        // Fills layoutCameraOverlay, which updateTextureViewSize sizes and centers like the
        // preview.
        binding.layoutCameraOverlay.addView(mCameraOverlayView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))


        //カメラ切り替えボタン
        binding.buttonCameraChange.setOnClickListener {

            AnalyticsManager.trackEvent("タップ", "カメラ切り替えボタン")

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The mode is flipped before closing so that openCamera picks the other facing.
                // openCamera makes a fresh reader, and onOpened builds a new session against it.
                isFrontCameraMode = !isFrontCameraMode
                cameraDevice?.close()


                openCamera()


            }else{


                //カメラ停止
                mCamera!!.stopPreview()
                try {
                    mCamera!!.stopFaceDetection()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                //カメラ破棄
                try {
                    mCamera!!.setPreviewDisplay(null)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                mCamera!!.release()
                mCamera = null

                // The surface itself survives the switch, so surfaceCreated does not fire again
                // and open is called directly after the mode flips.
                binding.surfaceCamera.holder.removeCallback(mSurfaceHolderCallBack)
                mSurfaceHolderCallBack = SurfaceHolderCallBack()
                binding.surfaceCamera.holder.addCallback(mSurfaceHolderCallBack)

                isFrontCameraMode = !isFrontCameraMode
                mCameraOverlayView.setFrontCameraMode(isFrontCameraMode)
                open(binding.surfaceCamera.holder)
            }
        }


        //カメラボタンの機能の設定
        binding.buttonCameraTake.setOnClickListener {


            //顔を認識している場合のみ
            if (!mIsTrackingFace) {
                FaceErrorDialogFragment().show(
                    supportFragmentManager,
                    "error"
                )
                return@setOnClickListener
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Read once, as the camera thread may put a new rect in place meanwhile.
                val faceRect = mTrackedFaceRect!!

                // 顔認識できた時のRectが枠外に行っていたらエラーにしちゃう（簡易的）
                if (faceRect.left < 0
                    || faceRect.top < 0
                    || faceRect.right > binding.textureView.width
                    || faceRect.bottom > binding.textureView.height){

                    FaceErrorDialogFragment().show(
                        supportFragmentManager,
                        "error"
                    )
                    return@setOnClickListener
                }

                //顔認識できた場合のみ遷移
                mediaActionSound.load(MediaActionSound.SHUTTER_CLICK)
                mediaActionSound.play(MediaActionSound.SHUTTER_CLICK)

                // 画像データの取得
                val data = this.binding.textureView.bitmap

                //画像を編集上に保存
                DataManager.dataManager.faceBitmap = data

                // Crops the square face box; with left 421, top 691, right 853 and bottom 1123
                // this is a 432 x 432 bitmap.
                DataManager.dataManager.faceRectBitmap = Bitmap.createBitmap(
                    data!!,
                    faceRect.left,
                    faceRect.top,
                    faceRect.right - faceRect.left,
                    faceRect.bottom - faceRect.top)


                val intent = Intent(this, PreviewActivity::class.java)
                startActivity(intent)

            } else {
                // A second takePicture before the first one's picture arrives throws.
                if (mIsTakingPicture) return@setOnClickListener
                mIsTakingPicture = true
                binding.surfaceCamera.isDrawingCacheEnabled = true
                mCamera!!.takePicture(null, null, Camera.PictureCallback { bs, camera ->
                    mIsTakingPicture = false
                    if (bs != null) {

                        // byte[]からBitmapを生成
                        val o = BitmapFactory.Options().apply {
                            inJustDecodeBounds = false
                            inPreferredConfig = Bitmap.Config.ARGB_8888
                        }

                        // The JPEG is decoded in full at ARGB_8888 before rotation.
                        val bmp = BitmapFactory.decodeByteArray(bs, 0, bs.size, o)

                        //bitmap画像を再生成（回転や拡大など）
                        val mat = Matrix()

                        //機種ごとに呼び分ける（感じ）
                        if (isFrontCameraMode) {
                            mat.setRotate(270.0f)
                        } else if (Build.MODEL == "Nexus 5X") {
                            mat.setRotate(270.0f)
                        } else {
                            mat.setRotate(90.0f)
                        }

                        // The rotation makes createBitmap return a new bitmap, so the decoded
                        // source can be recycled afterwards.
                        val editedBmp =
                            Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, mat, true)

                        //画像を編集上に保存
                        DataManager.dataManager.faceBitmap = editedBmp
                        bmp.recycle()


                        // カメラのプレビューを再開する
                        camera.startPreview()

                        val intent = Intent(this, PreviewActivity::class.java)
                        startActivity(intent)
                    }
                })
            }
        }
    }


    /**
     * Builds the request path from the selected category id plus a gender suffix: "man" gives _1,
     * and any other value gives _2. It then stores one random entry of the reply's "persons" array
     * in DataManager.
     */
    private fun getPersonData() {

        val http = AsyncHttpClient()

        var url = ""

        // Shooting stays disabled until a person is picked. Only onSuccess re-enables it, once it
        // has picked one, so after a failure it stays off until a retry succeeds.
        binding.buttonCameraTake.isEnabled = false

        url = "https://sindan.example/${DataManager.dataManager.mSelectedCategoryId}"
        if (DataManager.dataManager.mSelectedGender == "man") {
            url += "_1"
        } else {
            url += "_2"
        }
        url += ".json"

        http.get(url, object : JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) {

                //JSONから取得

                try {

                    // A missing "persons" key or a non-array value throws JSONException, which
                    // shows the retry dialog instead.
                    val json = response!!
                    DataManager.dataManager.mSelectedPersonJson =
                        json.getJSONArray("persons").getJSONObject(Random().nextInt(json.getJSONArray("persons").length()))
                    binding.buttonCameraTake.isEnabled = true

                } catch (e: JSONException) {
                    e.printStackTrace()
                    supportFragmentManager.beginTransaction().add(RetryDialogFragment(), "RetryDialogFragment").commitAllowingStateLoss()
                }
            }

            override fun onFailure(
                statusCode: Int,
                headers: Array<Header>?,
                responseString: String?,
                throwable: Throwable
            ) {
                // Every failure path shows the same retry dialog, also when the reply comes after the
                // user has left and the state was saved. Its OK button calls getPersonData again,
                // which disables the button first.
                supportFragmentManager.beginTransaction().add(RetryDialogFragment(), "RetryDialogFragment").commitAllowingStateLoss()
            }

            override fun onUserException(error: Throwable?) {
                super.onUserException(error)
                supportFragmentManager.beginTransaction().add(RetryDialogFragment(), "RetryDialogFragment").commitAllowingStateLoss()
            }

            override fun onCancel() {
                super.onCancel()
                supportFragmentManager.beginTransaction().add(RetryDialogFragment(), "RetryDialogFragment").commitAllowingStateLoss()
            }

            // Variant for an error body that parses as a JSON array; the one below handles a JSON
            // object body.
            override fun onFailure(
                statusCode: Int,
                headers: Array<Header>?,
                throwable: Throwable?,
                errorResponse: JSONArray?
            ) {
                super.onFailure(statusCode, headers, throwable, errorResponse)
                supportFragmentManager.beginTransaction().add(RetryDialogFragment(), "RetryDialogFragment").commitAllowingStateLoss()
            }

            override fun onFailure(
                statusCode: Int,
                headers: Array<Header>?,
                throwable: Throwable?,
                errorResponse: JSONObject?
            ) {
                super.onFailure(statusCode, headers, throwable, errorResponse)
                supportFragmentManager.beginTransaction().add(RetryDialogFragment(), "RetryDialogFragment").commitAllowingStateLoss()
            }
        })


    }

    /**
     * Legacy path only. It opens the camera when the SurfaceView's surface is created and releases
     * it when the surface goes away.
     */
    private inner class SurfaceHolderCallBack : SurfaceHolder.Callback {

        private var mPaint: Paint? = null

        override fun surfaceCreated(holder: SurfaceHolder) {
            mPaint = Paint().apply {
                style = Paint.Style.STROKE
                strokeWidth = (binding.surfaceCamera.width / 100).toFloat()
            }
            open(holder)
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            mCamera!!.release()
            mCamera = null
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
    }

    /**
     * Scans every legacy camera id and keeps the last back-facing and last front-facing ids. It
     * then opens the one for the current mode, sizes the SurfaceView and overlay to a matching
     * aspect ratio, and starts preview and face detection.
     */
    fun open(holder: SurfaceHolder) {
        val numberOfCameras = Camera.getNumberOfCameras()
        val cameraInfo = Camera.CameraInfo()
        var cameraId_back = -1
        var cameraId_front = -1
        for (cid in 0 until numberOfCameras) {
            Camera.getCameraInfo(cid, cameraInfo)
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId_back = cid
            } else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId_front = cid
            }
        }

        // The overlay is told the mode before the camera opens, so the first faces it receives are
        // drawn for the right lens.
        mCameraOverlayView.setFrontCameraMode(isFrontCameraMode)

        // カメラを開く
        if (isFrontCameraMode) {
            mCamera = Camera.open(cameraId_front)
        } else {
            mCamera = Camera.open(cameraId_back)
        }

        val parameters = mCamera!!.parameters
        val previewSizes = parameters.supportedPreviewSizes //縦横が逆転しているので注意
        val pictureSizes = parameters.supportedPictureSizes //縦横が逆転しているので注意

        //プレビューとピクチャーで共通のサイズ一覧を取得
        val previewSize = getFilteredPreviewAndPictureSizeList(previewSizes, pictureSizes)

        //プレビューするサイズを決定
        val optimalSize = getOptimalPreviewSize(
            previewSize,
            binding.rootLayout.width,
            binding.rootLayout.height
        )


        //決まったプレビューと同じサイズでピクチャーサイズを指定
        parameters.setPreviewSize(optimalSize!!.width, optimalSize.height) /* カメラの向きに対してサイズを変更することに注意 */
        parameters.setPictureSize(optimalSize.width, optimalSize.height)


        // カメラプレビュー設定をSurfaceViewに設定
        //縦横が逆転しているので
        val cameraPreviewAspectRatio = optimalSize.width.toDouble() / optimalSize.height


        val lp = FrameLayout.LayoutParams(
            binding.rootLayout.width,
            (binding.rootLayout.width * cameraPreviewAspectRatio).toInt()
        )


        lp.gravity = Gravity.CENTER


        // The SurfaceView and the overlay share one set of layout params, so they stay the same
        // size and both stay centered.
        binding.surfaceCamera.layoutParams = lp
        mCameraOverlayView.layoutParams = lp

        try {
            mCamera!!.setPreviewDisplay(holder)


            if(!isFrontCameraMode && Build.MODEL == "Nexus 5X") {
                mCamera!!.setDisplayOrientation(270)
            } else {
                mCamera!!.setDisplayOrientation(90)
            }

            // The listener is attached before the preview starts, so no face result is missed once
            // detection begins.
            mCamera!!.setFaceDetectionListener(mFaceDetectionListener)
            mCamera!!.startPreview()

            val handler = Handler()
            // Face detection may only start after startPreview. Here it is started 500 ms later on
            // the main thread, when the camera may be released, or lack face detection, which throws.
            handler.postDelayed({
                try {
                    mCamera?.startFaceDetection()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }, 500L)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Takes the first face's rect, which is in the camera driver's coordinate space, and makes it
     * square by stretching its shorter side down or right. For example, 300 wide by 200 high gets
     * bottom = top + 300.
     */
    private val mFaceDetectionListener: Camera.FaceDetectionListener = object : Camera.FaceDetectionListener {
        override fun onFaceDetection(faces: Array<Camera.Face>, camera: Camera) {
            if (faces.isNotEmpty()) {

                mIsTrackingFace = true

                val face = faces[0]
                val rect = face.rect

                //顔の枠を正方形にする
                val width = rect.right - rect.left
                val height = rect.bottom - rect.top
                if (width > height) {
                    rect.bottom = rect.top + width
                } else {
                    rect.right = rect.left + height
                }

                // rect is the same object as faces[0].rect, so both DataManager and the overlay
                // receive the squared rectangle.
                DataManager.dataManager.mFaceRect = faces[0].rect

                mCameraOverlayView.setFaces(faces)

            } else {

                mIsTrackingFace = false
                mCameraOverlayView.setFaces(null)
            }
        }
    }

    //プレビューとピクチャーで共通のサイズを抽出
    private fun getFilteredPreviewAndPictureSizeList(previewSizeList: List<Camera.Size>, pictureSizeList: List<Camera.Size>): List<Camera.Size> {
        val mFilteredPreviewAndPictureSizeList = ArrayList<Camera.Size>()

        for (previewSize in previewSizeList) {
            for (pictureSize in pictureSizeList) {
                if (previewSize.height == pictureSize.height && previewSize.width == pictureSize.width) {
                    mFilteredPreviewAndPictureSizeList.add(pictureSize)

                }
            }
        }
        return mFilteredPreviewAndPictureSizeList
    }

    /**
     * Picks the size whose height is nearest h among those whose width/height ratio is within 0.1
     * of h/w. If none qualifies, it falls back to nearest height with no ratio check; null or
     * empty input returns null. Example for a 1080 x 1920 root: 1920x1080 and 1280x720 both pass
     * the ratio check, and 1080 is closer to 1920 than 720, so 1920x1080 wins. Strict < keeps the
     * first of any tie.
     */
    private fun getOptimalPreviewSize(sizes: List<Camera.Size>?, w: Int, h: Int): Camera.Size? {
        val ASPECT_TOLERANCE = 0.1

        val targetRatio = h.toDouble() / w.toDouble()
        if (sizes == null)
            return null

        var optimalSize: Camera.Size? = null
        var minDiff = java.lang.Double.MAX_VALUE

        val targetHeight = h

        for (size in sizes) {
            val ratio = size.width.toDouble() / size.height.toDouble()
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size
                minDiff = Math.abs(size.height - targetHeight).toDouble()
            }
        }
        if (optimalSize == null) {
            minDiff = java.lang.Double.MAX_VALUE
            for (size in sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size
                    minDiff = Math.abs(size.height - targetHeight).toDouble()
                }
            }
        }
        return optimalSize
    }

    /**
     * A static nested class with a no-argument constructor, which the fragment manager needs to
     * recreate the dialog; its OK button only dismisses it.
     */
    class FaceErrorDialogFragment() : DialogFragment() {

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return requireActivity().let {
                val builder = AlertDialog.Builder(it)
                builder
                        .setTitle("")
                        .setMessage("顔が検出できませんでした。\nもう１度カメラを顔に向けてください。")
                        .setPositiveButton("OK", DialogInterface.OnClickListener { dialog, id ->

                            //処理なし
                        })
                // Create the AlertDialog
                builder.create()
            }
        }
    }

    /**
     * Its OK button calls getPersonData on the hosting CameraActivity again, which disables the
     * shutter and starts a new fetch.
     */
    class RetryDialogFragment() : DialogFragment() {

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return requireActivity().let {
                val builder = AlertDialog.Builder(it)
                builder
                        .setTitle("通信エラー")
                        .setMessage("通信エラーが発生しました。\nOKボタンを押すと再度読み込みを行います。")
                        .setPositiveButton("OK", DialogInterface.OnClickListener { dialog, id ->

                            //再読み込み
                            if (requireActivity() is CameraActivity) {
                                (activity as CameraActivity).getPersonData()
                            }

                        })
                // Create the AlertDialog
                builder.create()
            }
        }
    }



}
