/*
 * Calls the app's public helpers directly, outside any screen flow: analytics tracking, the
 * privacy options form, PushButton's pressed scaling, and how both face overlays draw what they
 * are given. Analytics is checked through the lines that logs under its tag in Robolectric. The
 * overlays are checked by laying them out at 1000x2000 and catching the rectangle they draw on a
 * recording Canvas.
 */
package xyz.lorberix.yumeijin_sindan

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.Camera
import android.view.View
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLog
import xyz.lorberix.yumeijin_sindan.other.AnalyticsManager
import xyz.lorberix.yumeijin_sindan.other.CameraOverlayView
import xyz.lorberix.yumeijin_sindan.other.OldCameraOverlayView
import xyz.lorberix.yumeijin_sindan.other.PrivacyConsent
import xyz.lorberix.yumeijin_sindan.other.PushButton

class PublicCallsTest : AppTest() {
    private fun analytics() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

    @Test
    fun analyticsAndPrivacyOptionsReachTheirServices() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AnalyticsManager.trackEvent("タップ", "共有ボタン")
        data.isBetaUser = true
        AnalyticsManager.trackIsBetaUser()
        AnalyticsManager.trackScreen(activity, "トップ画面")
        AnalyticsManager.trackScreen(null, "なし")
        // The event is logged as select_content, with the label as item_id and the category as
        // content_type.
        val event = analytics().single { it.startsWith("event ") }
        assertTrue(event.startsWith("event select_content") && "item_id=共有ボタン" in event && "content_type=タップ" in event)
        assertTrue("user property is_beta_user=true" in analytics())
        // trackScreen with a null activity logs nothing, so only one screen line exists. It names
        // the activity's local class name.
        assertEquals(listOf("screen トップ画面 (${activity.localClassName})"), analytics().filter { it.startsWith("screen") })

        PrivacyConsent().showPrivacyOptionForm(activity)
        // Runs the host loop for 50 ms only to let the form's asynchronous work go; the test fails
        // only if that work throws.
        Host.runUntil({ false }, 50)
    }

    @Test
    fun pushButtonShrinksWhilePressed() {
        val button = PushButton(app)
        button.isPressed = true
        // While pressed, the button shrinks more in height than in width. Releasing it restores
        // both scales to 1.
        assertEquals(0.96f, button.scaleX)
        assertEquals(0.92f, button.scaleY)
        button.isPressed = false
        assertEquals(1f, button.scaleX)
        assertEquals(1f, button.scaleY)
    }

    /** The box a view draws, in a 1000 x 2000 view. */
    private fun drawnBox(view: View): RectF? {
        var box: RectF? = null
        view.layout(0, 0, 1000, 2000)
        view.draw(object : Canvas() {
            override fun drawRect(rect: RectF, paint: Paint) {
                // Only the RectF overload is caught, so a box drawn in any other way would read as
                // null. The last box drawn wins.
                box = RectF(rect)
            }
        })
        return box
    }

    @Test
    fun overlaysTurnCameraFacesIntoSquareBoxes() {
        val face = Camera.Face().apply { rect = Rect(-500, -300, 100, 300) }
        // Turned a quarter: top 900, bottom 1500, left 350, right 650; then squared on its height
        // (600) around the same centre, and for the back camera mirrored top to bottom.
        val front = RectF(200f, 900f, 800f, 1500f)
        val back = RectF(200f, 500f, 800f, 1100f)
        for (overlay in listOf(CameraOverlayView(app), OldCameraOverlayView(app))) {
            // With no faces set, nothing is drawn.
            assertEquals(null, drawnBox(overlay))
            val faces = overlay.javaClass.getMethod("setFaces", Array<Camera.Face>::class.java)
            val frontMode = overlay.javaClass.getMethod("setFrontCameraMode", Boolean::class.java)
            // The null entry in the array is skipped, so only the real face is drawn.
            faces.invoke(overlay, arrayOf(null, face))
            frontMode.invoke(overlay, true)
            assertEquals(front, drawnBox(overlay))
            frontMode.invoke(overlay, false)
            assertEquals(back, drawnBox(overlay))
        }
        // The camera2 screen hands over a box already in view pixels, drawn as it is.
        val overlay = CameraOverlayView(app)
        overlay.setFaceRect(Rect(10, 20, 110, 120))
        assertEquals(RectF(10f, 20f, 110f, 120f), drawnBox(overlay))
        val old = OldCameraOverlayView(app)
        old.setFaceRect(Rect(10, 20, 110, 120))
        // The old-API overlay draws nothing from setFaceRect; it draws only the faces set through
        // setFaces.
        assertEquals(null, drawnBox(old))
    }
}
