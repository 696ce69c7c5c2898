/*
 * Holds app-wide state in one shared instance: the selected category, person and gender, face
 * images, and beta and review-mode flags. A reviewed flag and two open counters live in the
 * private sindan SharedPreferences and are written with synchronous commit. Each bitmap property
 * recycles the bitmap it held before storing a new one, so callers must not keep drawing a bitmap
 * after replacing it.
 */
package xyz.lorberix.yumeijin_sindan.other

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Rect

import org.json.JSONObject

class DataManager {
    companion object{
        /**
         * AdManager, AnalyticsManager and ReviewDialogFragment all go through this instance. The
         * constructor is still public, so any other instance would not share this state.
         */
        val dataManager: DataManager = DataManager()
    }
    var mCategoryJson: JSONObject? = null
    var mSelectedCategoryId: String? = null
    var mSelectedCategoryName: String? = null
    var isBetaUser: Boolean = false
    var needReviewMode: Boolean = false
    var betaUserInterstitialAdInterval = 2L
    var mSelectedPersonJson: JSONObject? = null
    var mSelectedGender: String? = null
    var faceBitmap: Bitmap? = null
        set(bitmap) {
            if (field != null) {
                field!!.recycle()
                field = null
            }
            field = bitmap
        }
    var mNeedTopInterstitialAd: Boolean = false
    var faceRectBitmap: Bitmap? = null
        set(bitmap) {
            if (field != null) {
                field!!.recycle()
                field = null
            }
            field = bitmap
        }
    var measurementActivityBitmap: Bitmap? = null
        set(bitmap) {
            if (field != null) {
                field!!.recycle()
                field = null
            }
            field = bitmap
        }
    var mFaceRect: Rect? = null
    fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences("sindan", Context.MODE_PRIVATE)
    }
    fun isReviewed(context: Context): Boolean{
        val pref = getPreferences(context)
        return pref.getBoolean("is_reviewed", false)
    }
    fun setReviewed(context: Context, isReviewed: Boolean?){
        val pref = getPreferences(context)
        // isReviewed is non-null asserted, so passing null throws before anything is written.
        pref.edit().putBoolean("is_reviewed", isReviewed!!).commit()
    }

    fun getSettingOpenCount(context: Context): Int{
        val pref = getPreferences(context)
        return pref.getInt("setting_open_count", 0)
    }

    fun addSettingOpenCount(context: Context){
        val pref = getPreferences(context)
        pref.edit().putInt("setting_open_count", getSettingOpenCount(context) + 1).commit()
    }

    fun getMeasurementOpenCount(context: Context): Int{
        val pref = getPreferences(context)
        return pref.getInt("measurement_open_count", 0)
    }

    fun addMeasurementOpenCount(context: Context){
        val pref = getPreferences(context)
        pref.edit().putInt("measurement_open_count", getMeasurementOpenCount(context) + 1).commit()
    }

    fun needMeasurementAdOpen(context: Context): Boolean{

        // True when the count is a multiple of the interval. With the default 2, counts 0, 2 and 4
        // pass and 1 and 3 do not. An interval of 0 makes the modulo throw ArithmeticException.
        return (getMeasurementOpenCount(context) % betaUserInterstitialAdInterval.toInt()) == 0
    }





}
