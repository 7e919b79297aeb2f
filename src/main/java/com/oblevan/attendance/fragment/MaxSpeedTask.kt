/*
 * Goes through a list of route points once. It sums di into distance, keeps the largest sp as max
 * and the last sp as the current speed, then posts all three as strings to AdminMapActivity on its
 * UI thread. For example, sp values 30, 50, 20 give max 50 and current 20, and an empty list gives
 * 0, 0.0, 0.
 */
package com.oblevan.attendance.fragment

import android.util.Log
import com.crashlytics.android.Crashlytics
import com.oblevan.attendance.activity.AdminMapActivity
import com.oblevan.attendance.model.Location
import com.oblevan.attendance.model.helper.Constants
import java.util.ArrayList

internal class MaxSpeedTask(private val fragment: BaseMapFragment, private val routes: ArrayList<Location>) : Runnable {

    override fun run() {
        try {
            var max = 0
            var distance = 0f
            var currentSpeed = 0
            for (location in routes) {
                distance += location.di
                max = if (max < location.sp) location.sp else max
                currentSpeed = location.sp
            }
            if (fragment.context != null) {
                (fragment.context as AdminMapActivity).runOnUiThread {
                    // The context is checked again inside the posted block, because the fragment
                    // can lose it before the block runs.
                    if (fragment.context != null) {
                        (fragment.context as AdminMapActivity).setMaxSpeedAndDistance(max.toString(), distance.toString(), currentSpeed.toString())
                    }
                }
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
            Log.d(Constants.TAG, "Exception on getMaxSpeedData - $e")
        }

    }
}
