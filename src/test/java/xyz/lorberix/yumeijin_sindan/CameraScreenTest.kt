/*
 * Drives the two camera screens, the camera2 CameraActivity and the old-API OldCameraActivity, on
 * a Robolectric device built in device(): a back camera "0" and a front camera "1" with different
 * sensor sizes, plus the camera permission and ad consent. A test starts a screen and waits for
 * the persons list of the chosen category and gender to enable the take button. It then hands the
 * screen a surface and face detections by hand, because nothing in Robolectric produces them. Face
 * results reach CameraActivity through the repeating-request callback that DeviceCaptureSession
 * keeps in its companion, so that field is cleared before each test and before any step that must
 * wait for a new session. Checks read the screen's binding, its private fields through reflection,
 * the shared DataManager and the intents the screen started.
 */
package xyz.lorberix.yumeijin_sindan

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.params.Face
import android.media.ImageReader
import android.os.Looper
import android.util.Size
import androidx.appcompat.app.AlertDialog
import host.Host
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.shadows.TotalCaptureResultBuilder
import org.robolectric.util.ReflectionHelpers
import xyz.lorberix.yumeijin_sindan.activity.sindan.CameraActivity
import xyz.lorberix.yumeijin_sindan.activity.sindan.OldCameraActivity
import xyz.lorberix.yumeijin_sindan.activity.sindan.PreviewActivity
import xyz.lorberix.yumeijin_sindan.databinding.ActivityCameraBinding
import xyz.lorberix.yumeijin_sindan.databinding.ActivityOldCameraBinding
import xyz.lorberix.yumeijin_sindan.other.CameraOverlayView
import xyz.lorberix.yumeijin_sindan.other.OldCameraOverlayView

/**
 * The three classes replace Robolectric's camera2 session, camera2 device and old-API camera for
 * every test here. Without DeviceCaptureSession there would be no callback to feed faces into, and
 * without DeviceCameraDevice a session created with no handler would never report back.
 */
@Config(shadows = [DeviceCaptureSession::class, DeviceCameraDevice::class, DeviceCamera::class])
class CameraScreenTest : AppTest() {
    /**
     * The two sensors differ in size, so cameraRect tells which camera is open: 4000x3000 means
     * the front one and 4032x3024 the back one.
     */
    private val frontSensor = Rect(0, 0, 4000, 3000)
    private val backSensor = Rect(0, 0, 4032, 3024)

    @Before
    fun device() {
        // The companion field outlives a test in the same class loader, so a session left from an
        // earlier test would satisfy the waits below at once.
        DeviceCaptureSession.repeating = null
        val cameras = app.getSystemService(CameraManager::class.java)
        // Each camera reports its facing, its active array (the space that face bounds are given
        // in), face detection modes OFF and SIMPLE, and one JPEG output size equal to the sensor
        // size. The screen's ImageReader is expected to take that size.
        for ((id, facing, sensor) in listOf(
            Triple("0", CameraMetadata.LENS_FACING_BACK, backSensor),
            Triple("1", CameraMetadata.LENS_FACING_FRONT, frontSensor))) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).apply {
                set(CameraCharacteristics.LENS_FACING, facing)
                set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, sensor)
                set(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES,
                    intArrayOf(CameraMetadata.STATISTICS_FACE_DETECT_MODE_OFF, CameraMetadata.STATISTICS_FACE_DETECT_MODE_SIMPLE))
                // JPEG sizes are kept under the internal format BLOB.
                set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                    .addOutputSize(0x21, Size(sensor.width(), sensor.height())).build())
            }
            shadowOf(cameras).addCamera(id, characteristics)
        }
        // The old API gets the same ids with the same facings. OldCameraActivity should open 1
        // (front) first and 0 (back) after a switch.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        // Granted up front so that most tests open the camera at once;
        // cameraOpensOnceThePermissionIsGranted denies it again to take the request path.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        consentGiven()
    }

    /**
     * The screen loads its persons from a sample file chosen by these two values. The tests below
     * expect "1" with "man" to read 1_1.json and "4" with "woman" to read 4_2.json.
     */
    private fun choose(category: String, gender: String) {
        data.mSelectedCategoryId = category
        data.mSelectedGender = gender
    }

    /**
     * Gives the TextureView a real SurfaceTexture and calls its listener as the system would once
     * the surface exists, at 320x426. The !! fails the test if the screen has not set a listener
     * yet.
     */
    private fun CameraActivity.surfaceUp() {
        val views: ActivityCameraBinding = binding()
        val texture = SurfaceTexture(0)
        views.textureView.setSurfaceTexture(texture)
        views.textureView.surfaceTextureListener!!.onSurfaceTextureAvailable(texture, 320, 426)
    }

    private fun CameraActivity.surfaceAvailable() {
        surfaceUp()
        // A non-null repeating request means the preview session is running. The width check also
        // waits for layout, since the screen maps sensor face bounds to view pixels.
        waitFor { DeviceCaptureSession.repeating != null && binding<ActivityCameraBinding>().textureView.width > 0 }
    }

    /**
     * Bounds are in the active-array space set in device(). The result goes straight to the
     * callback of the last repeating request, so a session must already be running or the !!
     * fails.
     */
    private fun faceSeen(bounds: Rect) {
        val repeating = DeviceCaptureSession.repeating!!
        val face = Face.Builder().setBounds(bounds).setScore(100).build()
        repeating.callback.onCaptureCompleted(repeating.session, repeating.request,
            TotalCaptureResultBuilder.newBuilder().set(CaptureResult.STATISTICS_FACES, arrayOf(face)).build())
    }

    /**
     * Lists every person id in a sample file, so a test can check that the chosen person came from
     * the right file without depending on which one was picked.
     */
    private fun personIds(file: String) =
        org.json.JSONObject(java.io.File(SAMPLE, file).readText()).getJSONArray("persons")
            .let { persons -> (0 until persons.length()).map { persons.getJSONObject(it).getString("id") } }

    @Test
    fun cameraFindsFaceAndOpensPreviewWithTheCrop() {
        choose("1", "man")
        val camera = Host.start<CameraActivity>(Intent(app, CameraActivity::class.java))
        val views: ActivityCameraBinding = camera.binding()
        // The take button stays disabled until the persons list has loaded and a person has been
        // put in mSelectedPersonJson.
        waitFor { views.buttonCameraTake.isEnabled }
        assertTrue(data.mSelectedPersonJson!!.getString("id") in personIds("1_1.json"))

        camera.surfaceAvailable()
        // With no switch yet, the first camera opened is the front one, whose active array is
        // 4000x3000.
        assertEquals(frontSensor, camera.cameraRect)
        // The session's JPEG reader has a size the camera supports.
        val reader = ReflectionHelpers.getField<ImageReader>(camera, "imageReader")
        assertEquals(Size(frontSensor.width(), frontSensor.height()), Size(reader.width, reader.height))
        // No face has been seen yet, so taking a picture shows the dialog tagged "error" and
        // starts no screen.
        views.buttonCameraTake.performClick()
        dialog(camera, "error").dismiss()
        assertEquals(null, camera.nextScreen())

        // A 1000x1000 box in the middle of the front sensor. It is already square, so its squared
        // copy in mFaceRect must have equal sides too.
        faceSeen(Rect(1500, 1000, 2500, 2000))
        val overlay = views.layoutCameraOverlay.getChildAt(0) as CameraOverlayView
        waitFor { ReflectionHelpers.getField<Rect?>(overlay, "mFacesRect") != null }
        val box = data.mFaceRect!!
        assertEquals(box.width(), box.height())
        // The overlay draws the same box that DataManager keeps for PreviewActivity, in view
        // pixels.
        assertEquals(ReflectionHelpers.getField<Rect>(overlay, "mFacesRect"), box)

        views.buttonCameraTake.performClick()
        assertNotNull(data.faceBitmap)
        // The cropped face bitmap is cut to the box, so their widths match.
        assertEquals(box.width(), data.faceRectBitmap!!.width)
        assertEquals(PreviewActivity::class.java.name, camera.nextScreen()!!.component!!.className)
    }

    @Test
    fun cameraSwitchOpensTheBackCamera() {
        choose("1", "man")
        val camera = Host.start<CameraActivity>(Intent(app, CameraActivity::class.java))
        camera.surfaceAvailable()
        // Cleared before the switch so that the wait below sees the back camera's new session and
        // not the old one.
        DeviceCaptureSession.repeating = null
        camera.binding<ActivityCameraBinding>().buttonCameraChange.performClick()
        waitFor { DeviceCaptureSession.repeating != null }
        assertEquals(backSensor, camera.cameraRect)
    }

    @Test
    fun cameraOpensOnceThePermissionIsGranted() {
        // With the permission denied, the surface becoming available leads to a permission request
        // instead of an open camera. The request is then answered by hand, because Robolectric
        // shows no system dialog.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val camera = Host.start<CameraActivity>(Intent(app, CameraActivity::class.java))
        camera.surfaceUp()
        val request = shadowOf(camera).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        camera.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitFor { DeviceCaptureSession.repeating != null }
    }

    @Test
    fun cameraIsLetGoWhileTheScreenIsAwayAndOpensOnReturn() {
        val screen = Robolectric.buildActivity(CameraActivity::class.java).setup()
        screen.get().surfaceAvailable()
        // The device is kept so the test can check after stop that it has been closed: a closed
        // camera2 device throws IllegalStateException from createCaptureRequest.
        val device = DeviceCaptureSession.repeating!!.session.device
        DeviceCaptureSession.repeating = null
        screen.pause().stop()
        assertThrows(IllegalStateException::class.java) { device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW) }
        // Coming back to the foreground must open the camera again without a new surface, shown by
        // a new repeating request.
        screen.start().resume()
        waitFor { DeviceCaptureSession.repeating != null }
    }

    @Test
    fun personsComeFromTheFileOfCategoryAndGender() {
        choose("4", "woman")
        val camera = Host.start<CameraActivity>(Intent(app, CameraActivity::class.java))
        waitFor { camera.binding<ActivityCameraBinding>().buttonCameraTake.isEnabled }
        assertTrue(data.mSelectedPersonJson!!.getString("id") in personIds("4_2.json"))
    }

    @Test
    fun failedPersonsLoadShowsRetryDialogWhoseOkLoadsAgain() {
        choose("3", "man")
        // With no files served, the persons load fails and the retry dialog appears. The sample
        // files are served again before OK, so the second load succeeds.
        emptyServer()
        val camera = Host.start<CameraActivity>(Intent(app, CameraActivity::class.java))
        val retry = dialog(camera, "RetryDialogFragment") as AlertDialog
        assertEquals(false, camera.binding<ActivityCameraBinding>().buttonCameraTake.isEnabled)
        sampleServer()
        retry.ok()
        waitFor { camera.binding<ActivityCameraBinding>().buttonCameraTake.isEnabled }
        assertTrue(data.mSelectedPersonJson!!.getString("id") in personIds("3_1.json"))
    }

    @Test
    fun oldCameraFindsFaceTakesPictureAndSwitches() {
        choose("1", "woman")
        val camera = Host.start<OldCameraActivity>(Intent(app, OldCameraActivity::class.java))
        val views: ActivityOldCameraBinding = camera.binding()
        waitFor { views.buttonCameraTake.isEnabled }
        assertTrue(data.mSelectedPersonJson!!.getString("id") in personIds("1_2.json"))

        // Robolectric's SurfaceView has a fake holder. Calling its callbacks as the system would
        // is what makes the screen open the camera.
        val holder = shadowOf(views.surfaceCamera).fakeSurfaceHolder
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        views.buttonCameraTake.performClick()
        // As in the camera2 test, a take with no face seen only shows the error dialog.
        dialog(camera, "error").dismiss()

        val device = ReflectionHelpers.getField<Camera>(camera, "mCamera")
        val face = Camera.Face().apply { rect = Rect(-300, -200, 100, 100) }
        // The listener is taken from the camera's private field and called as the driver would.
        // The face is 400 wide and 300 high, so squaring keeps left, top and right and moves the
        // bottom from 100 to 200.
        ReflectionHelpers.getField<Camera.FaceDetectionListener>(device, "mFaceListener")
            .onFaceDetection(arrayOf(face), device)
        // The face box is made square on its longer side.
        assertEquals(Rect(-300, -200, 100, 200), data.mFaceRect)
        val overlay = views.layoutCameraOverlay.getChildAt(0) as OldCameraOverlayView
        assertEquals(face, ReflectionHelpers.getField<Array<Camera.Face>>(overlay, "mFaces")[0])

        // A second tap before the picture arrives takes none.
        views.buttonCameraTake.performClick()
        // DeviceCamera posts the picture later and throws if takePicture is called again before
        // then. This second tap must therefore not reach it, and the single Preview intent below
        // shows that only one picture was handled.
        views.buttonCameraTake.performClick()
        waitFor { data.faceBitmap != null }
        assertEquals(PreviewActivity::class.java.name, camera.nextScreen()!!.component!!.className)
        assertEquals(null, camera.nextScreen())

        // The switch closes the front camera and opens id 0, the back one.
        views.buttonCameraChange.performClick()
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())
    }

    @Test
    fun oldCameraLeftWithinHalfASecondOfOpening() {
        // Leaving at once, with no wait between surface creation and destruction. The test has no
        // assertion: it fails only if work that the screen posted for after opening throws when it
        // runs on the released camera.
        val camera = Host.start<OldCameraActivity>(Intent(app, OldCameraActivity::class.java))
        val holder = shadowOf(camera.binding<ActivityOldCameraBinding>().surfaceCamera).fakeSurfaceHolder
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        holder.callbacks.toList().forEach { it.surfaceDestroyed(holder) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    }

    @Test
    fun previewSizeIsTheCommonSizeNearestTheViewsShapeAndHeight() {
        val device = Camera.open(0)
        // Pairs the arguments into Camera.Size values; the old API builds these through the
        // inner-class constructor of an open camera.
        fun sizes(vararg wh: Int) = wh.toList().chunked(2).map { (w, h) -> device.Size(w, h) }
        for (type in listOf(CameraActivity::class.java, OldCameraActivity::class.java)) {
            // The activity is only constructed, not created, so the two size methods must not need
            // any lifecycle state.
            val activity = Robolectric.buildActivity(type).get()
            val filter = type.getDeclaredMethod("getFilteredPreviewAndPictureSizeList", List::class.java, List::class.java)
            val optimal = type.getDeclaredMethod("getOptimalPreviewSize", List::class.java, Int::class.java, Int::class.java)
            filter.isAccessible = true
            optimal.isAccessible = true

            // Only sizes found in both lists are kept, in preview-list order. Here 1920x1080 and
            // 640x480 are common, while 1280x960 and 800x600 appear in just one list each.
            assertEquals(sizes(1920, 1080, 640, 480),
                filter.invoke(activity, sizes(1920, 1080, 1280, 960, 640, 480), sizes(640, 480, 800, 600, 1920, 1080)))
            // A portrait 1080x1920 view takes the landscape 16:9 size whose height is nearest 1920.
            assertEquals(device.Size(1920, 1080),
                optimal.invoke(activity, sizes(640, 480, 1280, 720, 1920, 1080), 1080, 1920))
            // With no size of that shape, the nearest height wins.
            assertEquals(device.Size(800, 600), optimal.invoke(activity, sizes(640, 480, 800, 600), 1080, 1920))
            // A null list gives null, not an exception.
            assertEquals(null, optimal.invoke(activity, null, 1080, 1920))
        }
    }
}
