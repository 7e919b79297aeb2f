/*
 * Writes every event and user property to Logcat at info level under one tag, printing the Bundle
 * through its toString. Nothing is sent anywhere or stored.
 */
package com.oblevan.attendance.service

import android.app.Application
import android.os.Bundle
import android.util.Log

/**
 * The app's Application. The screens report events and user properties through it; there is no
 * analytics service here, so they are written to Logcat.
 */
class AnalyticsApplication : Application() {

    fun logEvent(name: String, params: Bundle) {
        Log.i(TAG, "event $name $params")
    }

    fun setUserProperty(name: String, value: String?) {
        Log.i(TAG, "user property $name=$value")
    }

    companion object {
        private const val TAG = "Analytics"
    }
}
