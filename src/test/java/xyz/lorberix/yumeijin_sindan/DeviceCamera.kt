package xyz.lorberix.yumeijin_sindan

import android.hardware.Camera
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.Looper
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraDeviceImpl

/**
 * The device's camera2 session: Robolectric's drops the repeating request's callback; this one keeps
 * it, so a test can deliver capture results as the camera would.
 */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
class DeviceCaptureSession : ShadowCameraCaptureSessionImpl() {
    @RealObject
    private lateinit var session: CameraCaptureSession

    @Implementation
    override fun setRepeatingRequest(
        request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback, handler: Handler?
    ): Int {
        repeating = Repeating(session, request, callback)
        return 1
    }

    class Repeating(
        val session: CameraCaptureSession,
        val request: CaptureRequest,
        val callback: CameraCaptureSession.CaptureCallback
    )

    companion object {
        var repeating: Repeating? = null
    }
}

/**
 * The device's camera2 device: like Android, it calls a session's callback on the caller's looper
 * when no handler is given, where Robolectric's needs one.
 */
@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl")
class DeviceCameraDevice : ShadowCameraDeviceImpl() {
    @Implementation
    override fun createCaptureSession(
        outputs: List<Surface>, callback: CameraCaptureSession.StateCallback, handler: Handler?
    ) {
        super.createCaptureSession(outputs, callback, handler ?: Handler(Looper.myLooper()!!))
    }
}

/**
 * The device's old-API camera: Robolectric's hands an empty picture over at once; this one a JPEG,
 * later, and like a device it fails a second takePicture while the first is under way.
 */
@Implements(Camera::class)
class DeviceCamera : ShadowCamera() {
    @RealObject
    private lateinit var camera: Camera
    private var taking = false

    @Implementation
    override fun takePicture(
        shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?
    ) {
        if (taking) throw RuntimeException("takePicture failed")
        taking = true
        Handler(Looper.getMainLooper()).post {
            taking = false
            jpeg?.onPictureTaken(java.io.File(AppTest.SAMPLE, "image/101.jpg").readBytes(), camera)
        }
    }
}
