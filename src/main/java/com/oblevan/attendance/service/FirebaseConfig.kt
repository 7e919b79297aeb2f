/*
 * Keeps Remote Config values as mutable fields of a singleton, so other code reads plain
 * properties and not the Remote Config API. On first access, init gets the Remote Config instance,
 * turns on developer mode, loads defaults from the XML resource and copies values straight into
 * the fields. fetchRemoteConfigValues later asks for fresh values, activates them if the fetch
 * succeeded, and copies all values into the fields again. The fields change only when
 * applyRemoteConfig runs, so they can lag behind the server until a fetch completes.
 */
package com.oblevan.attendance.service

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.oblevan.attendance.R

object FirebaseConfig {

    var make_payment:String?=""
    var offersJson=""
    var payment_url:String?=""
    var analyticsCollectionTime=0L
    var triggerTime=0L
    var vibgyorbaseUrl=""
    var trackingNotAvailable=""
    var trackingMessage=""
    var appVersion:Double=0.0
    var showUpdatePopup=false
    var showMapLayers=false
    var showTrafficLayer=false
    var ratingPopupTime=0L
    var showRatingPopup=false
    var dailyImageUrl=""
    var showDailyImage=false
    var ratingMaxvalue=0L
    var ratingPopupDays=0L
    var ratingPopupMessage=""
    var showOffers=false
    var showAttendance=false
    var showGuardians=false

    /**
     * Nullable, but init sets it before any method can run, and most reads below use !! on that
     * basis.
     */
    private var firebaseRemoteConfig:FirebaseRemoteConfig?=null

    init{
        firebaseRemoteConfig= FirebaseRemoteConfig.getInstance()
        firebaseRemoteConfig?.setConfigSettings(FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(true).build())
        firebaseRemoteConfig?.setDefaults(R.xml.default_config)
        // Fields read before any fetch completes hold the XML defaults or earlier activated
        // values, not the Kotlin initial values above.
        applyRemoteConfig()
    }

    fun fetchRemoteConfigValues() {
        // With 3600 seconds, a call within an hour of the last fetch may be answered from the
        // cache and not the server.
        val cacheExpiration = 3600L // 1 hour in seconds.
        firebaseRemoteConfig?.fetch(cacheExpiration)
            ?.addOnCompleteListener {
                if (it.isSuccessful)
                    firebaseRemoteConfig?.activateFetched()
                // Runs whether or not the fetch succeeded, so on failure the fields are refreshed
                // from the values already active.
                applyRemoteConfig()
            }
    }

    /**
     * Copies every key into its field; a key missing from both the fetched values and the defaults
     * gets the library's static default (empty string, 0 or false).
     */
    fun applyRemoteConfig() {
        // Only this line and the next use safe calls, which is why these two fields are String?
        // and the rest are not.
        payment_url =  firebaseRemoteConfig?.getString("payment_url")
        make_payment =  firebaseRemoteConfig?.getString("make_payment")
        analyticsCollectionTime=firebaseRemoteConfig!!.getLong("analytics_collection_time");
        triggerTime=firebaseRemoteConfig!!.getLong("trigger_time");
        // The field name differs from the key "oblevan_base_url", so renaming either one needs the
        // other kept in step.
        vibgyorbaseUrl=firebaseRemoteConfig!!.getString("oblevan_base_url");
        trackingNotAvailable=firebaseRemoteConfig!!.getString("tracking_not_available");
        trackingMessage=firebaseRemoteConfig!!.getString("tracking_message");
        appVersion=firebaseRemoteConfig!!.getDouble("app_version");
        showUpdatePopup=firebaseRemoteConfig!!.getBoolean("show_update_popup")
        showMapLayers=firebaseRemoteConfig!!.getBoolean("show_map_layers")
        showTrafficLayer=firebaseRemoteConfig!!.getBoolean("show_traffic_layer")
        ratingPopupTime=firebaseRemoteConfig!!.getLong("rating_popup_time");
        ratingPopupMessage=firebaseRemoteConfig!!.getString("rating_popup_message");
        showRatingPopup=firebaseRemoteConfig!!.getBoolean("show_rating_popup")
        dailyImageUrl=firebaseRemoteConfig!!.getString("daily_image_url")
        showDailyImage=firebaseRemoteConfig!!.getBoolean("show_daily_image")
        ratingMaxvalue=firebaseRemoteConfig!!.getLong("rating_max_value")
        ratingPopupDays=firebaseRemoteConfig!!.getLong("rating_popup_days")
        offersJson=firebaseRemoteConfig!!.getString("offers_json")
        showOffers=firebaseRemoteConfig!!.getBoolean("show_offers")
        showAttendance=firebaseRemoteConfig!!.getBoolean("show_attendance")
        showGuardians=firebaseRemoteConfig!!.getBoolean("show_guardians")
    }

}
