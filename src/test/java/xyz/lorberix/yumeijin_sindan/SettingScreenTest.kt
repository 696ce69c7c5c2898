/*
 * Drives the diagnosis setting screen under Robolectric: each test starts SindanSettingActivity
 * through Host.start, clicks its buttons and list dialogs, then checks the shared data object, the
 * permission request and the next started intent. The private helpers wrap the repeated steps:
 * open runs consentGiven and categoriesLoaded before starting the screen, categoryList and
 * chooseGender open the list dialogs and pick entries, and reviewDialog finds the review prompt.
 * The review tests call open several times, because whether the prompt appears depends on how
 * often the screen has been opened.
 */
package xyz.lorberix.yumeijin_sindan

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import xyz.lorberix.yumeijin_sindan.activity.sindan.CameraActivity
import xyz.lorberix.yumeijin_sindan.activity.sindan.SindanSettingActivity
import xyz.lorberix.yumeijin_sindan.databinding.ActivitySindanSettingBinding
import xyz.lorberix.yumeijin_sindan.databinding.DialogReviewBinding
import xyz.lorberix.yumeijin_sindan.other.ReviewDialogFragment

class SettingScreenTest : AppTest() {
    /**
     * backAd only sets the need_show_interstitial extra; the category step must run first, since
     * without it the screen finishes during setup (see settingScreenWithoutCategoriesCloses).
     */
    private fun open(backAd: Boolean = false): SindanSettingActivity {
        consentGiven()
        categoriesLoaded()
        return Host.start(Intent(app, SindanSettingActivity::class.java).putExtra("need_show_interstitial", backAd))
    }

    private val SindanSettingActivity.views: ActivitySindanSettingBinding get() = binding()

    private fun SindanSettingActivity.categoryList(): AlertDialog {
        views.buttonCategory.performClick()
        // The category list is looked up under the GenderListFragment tag, the same tag
        // chooseGender uses for the gender list.
        return dialog(this, "GenderListFragment") as AlertDialog
    }

    private fun SindanSettingActivity.chooseGender(position: Int) {
        views.buttonGender.performClick()
        (dialog(this, "GenderListFragment") as AlertDialog).pick(position)
        // Waits until the gender dialog's fragment is gone, so a following categoryList lookup
        // under the same tag cannot return the closing gender dialog.
        waitFor { supportFragmentManager.findFragmentByTag("GenderListFragment") == null }
    }

    /**
     * Null when no ReviewDialogFragment is attached; tests use this to tell that the prompt was
     * never shown or has closed.
     */
    private fun SindanSettingActivity.reviewDialog() =
        supportFragmentManager.fragments.filterIsInstance<ReviewDialogFragment>().firstOrNull()

    @Test
    fun settingScreenShowsChoicesAndStartOpensCameraOncePermitted() {
        val setting = open(backAd = true)
        assertEquals("男性", setting.views.buttonGender.text)
        assertEquals("俳優", setting.views.buttonCategory.text)

        setting.views.buttonStart.performClick()
        val request = shadowOf(setting).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // Until the permission result arrives, Start launches nothing.
        assertEquals(null, setting.nextScreen())

        // The grant is set in the shadow and the result is then delivered by hand, since
        // Robolectric does not answer a permission request by itself.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        setting.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(CameraActivity::class.java.name, setting.nextScreen()!!.component!!.className)
    }

    @Test
    fun settingScreenWithoutCategoriesCloses() {
        // Only consent is given here, with no categories loaded, so the activity finishes during
        // setup.
        consentGiven()
        val setting = Host.start<SindanSettingActivity>(Intent(app, SindanSettingActivity::class.java))
        assertTrue(setting.isFinishing)
    }

    @Test
    fun categoriesAreFilteredByTheGendersLimit() {
        val setting = open()
        val forMen = setting.categoryList()
        // For men the third entry is 男性アイドル; the women's list below swaps it for 女性アイドル and keeps
        // the other entries.
        assertEquals(listOf("俳優", "歌手", "男性アイドル", "？？？"), forMen.items())
        forMen.dismiss()

        setting.chooseGender(1)
        // Position 1 of the gender list stores "woman" and relabels the button 女性.
        assertEquals("woman", data.mSelectedGender)
        assertEquals("女性", setting.views.buttonGender.text)
        val forWomen = setting.categoryList()
        assertEquals(listOf("俳優", "歌手", "女性アイドル", "？？？"), forWomen.items())
        forWomen.pick(2)
        // Ids are not list positions: position 2 of the women's list is category id "4".
        assertEquals("4", data.mSelectedCategoryId)
        assertEquals("女性アイドル", setting.views.buttonCategory.text)

        // Changing the gender starts again from the first category.
        setting.chooseGender(0)
        // Going back to position 0 resets the id to "1", the first entry's id.
        assertEquals("1", data.mSelectedCategoryId)
        assertEquals(listOf("俳優", "歌手", "男性アイドル", "？？？"), setting.categoryList().items())
    }

    @Test
    fun lockedEntryShowsMessageAndKeepsSelection() {
        val setting = open()
        // Position 3 (？？？) is locked: it opens the BOOK_CANCEL message instead of selecting, so
        // the id stays at the default "1".
        setting.categoryList().pick(3)
        val locked = dialog(setting, "BOOK_CANCEL") as AlertDialog
        assertEquals("図鑑を集めましょう！\n5人集めるとこのカテゴリが開放されます。", locked.message())
        assertEquals("1", data.mSelectedCategoryId)
    }

    @Test
    fun reviewModeAllowsOnlyTheFirstEntryUntilReviewed() {
        val setting = open()
        // Set after open, so review mode is applied when an entry is picked: position 1 is refused
        // and the id stays "1".
        data.needReviewMode = true
        setting.categoryList().pick(1)
        assertEquals("1", data.mSelectedCategoryId)

        // Once reviewed, the same pick selects id "2".
        data.setReviewed(setting, true)
        setting.categoryList().pick(1)
        assertEquals("2", data.mSelectedCategoryId)
    }

    @Test
    fun reviewDialogShowsOnEveryThirdOpenUntilReviewed() {
        // Opens 1 and 2 show no prompt; open 3 shows it, but only after the looper runs, hence the
        // waitFor.
        repeat(2) { assertEquals(null, open().reviewDialog()) }
        val third = open()
        waitFor { third.reviewDialog()?.dialog?.isShowing == true }

        data.setReviewed(third, true)
        // After the review, opens 4 to 6 show no prompt, yet the open count still rises to 6.
        repeat(3) { assertEquals(null, open().reviewDialog()) }
        assertEquals(6, data.getSettingOpenCount(third))
    }

    @Test
    fun reviewButtonSavesFlagAndOpensStorePage() {
        repeat(2) { open() }
        val setting = open()
        waitFor { setting.reviewDialog()?.dialog?.isShowing == true }
        val review = setting.reviewDialog()!!
        // The review button saves the flag, starts an ACTION_VIEW intent for the store page of the
        // app's package, and the dialog closes.
        review.binding<DialogReviewBinding>().buttonReview.performClick()
        assertTrue(data.isReviewed(setting))
        val store = shadowOf(setting).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(Uri.parse("market://details?id=xyz.lorberix.yumeijin_sindan"), store.data)
        waitFor { setting.reviewDialog() == null }
    }

    @Test
    fun reviewWithoutStoreAppSavesFlagAndCloses() {
        // checkActivities(true) makes startActivity throw when no activity resolves the intent, so
        // no store app is found; the flag is still saved and the dialog still closes.
        shadowOf(app).checkActivities(true)
        repeat(2) { open() }
        val setting = open()
        waitFor { setting.reviewDialog()?.dialog?.isShowing == true }
        setting.reviewDialog()!!.binding<DialogReviewBinding>().buttonReview.performClick()
        assertTrue(data.isReviewed(setting))
        waitFor { setting.reviewDialog() == null }
    }

    @Test
    fun reviewCancelClosesWithoutSaving() {
        repeat(2) { open() }
        val setting = open()
        waitFor { setting.reviewDialog()?.dialog?.isShowing == true }
        // Cancel only closes the prompt; isReviewed stays false.
        setting.reviewDialog()!!.binding<DialogReviewBinding>().buttonCancel.performClick()
        waitFor { setting.reviewDialog() == null }
        assertFalse(data.isReviewed(setting))
    }
}
