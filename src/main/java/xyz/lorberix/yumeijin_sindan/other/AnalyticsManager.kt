/*
 * Wraps Firebase Analytics in a singleton that records screen views, select-content events and a
 * beta-user property. setup must run before trackEvent or trackIsBetaUser, because both use the
 * lateinit instance and throw if it is unset. trackScreen replaces that instance with one obtained
 * from the given activity.
 */
package xyz.lorberix.yumeijin_sindan.other

import android.app.Activity
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

import xyz.lorberix.yumeijin_sindan.MyApplication

object AnalyticsManager {
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    fun setup(){
        firebaseAnalytics = FirebaseAnalytics.getInstance(MyApplication.applicationContext)
    }

    fun trackScreen(activity: Activity?, screenName: String){
        // A null activity makes this a no-op.
        activity?.run {
            firebaseAnalytics = FirebaseAnalytics.getInstance(activity)
            firebaseAnalytics.setCurrentScreen(activity, screenName, activity.localClassName)
        }
    }

    fun trackEvent(type: String, id: String){
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id)
        bundle.putString(
            FirebaseAnalytics.Param.CONTENT_TYPE, type)
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
    }

    fun trackIsBetaUser(){
        val isBeta = DataManager.dataManager.isBetaUser
        if(isBeta){
            // Firebase user properties take string values, so the flag is stored as the text true
            // or false.
            firebaseAnalytics.setUserProperty("is_beta_user", "true")
        }else{
            firebaseAnalytics.setUserProperty("is_beta_user", "false")
        }
    }
}
