/*
 * Watches connectivity for one Activity and reports drops and returns by calling
 * networkStatus(false) or networkStatus(true) on it. init() registers a receiver for
 * CONNECTIVITY_ACTION broadcasts, and each broadcast leads to showAlert or dismissAlert. Pair
 * init() with destroyReceiver() on the same activity so the receiver gets unregistered. Only four
 * activity types are notified, and other activities get no callback. Exceptions are printed and
 * swallowed throughout.
 */
package com.oblevan.attendance.model.helper

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import com.oblevan.attendance.activity.AdminMainActivity
import com.oblevan.attendance.activity.AdminMapActivity
import com.oblevan.attendance.activity.ManualAttendanceActivity
import com.oblevan.attendance.activity.ParentMainActivity

class NetworkManager(context: Activity) {
    /**
     * This activity is both the callback target and the Context used to register and unregister
     * the receiver.
     */
    var context: Activity

    init {
        this.context = context
    }

    /**
     * Reads the state again on each broadcast. If the connectivity service is not a
     * ConnectivityManager, the state is treated as offline.
     */
    private var networkReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
            if (connectivityManager is ConnectivityManager) {
                val networkInfo = connectivityManager.activeNetworkInfo
                // Here only a fully connected network counts, whereas isNetworkConnected also
                // accepts one that is still connecting.
                val isConnected = networkInfo != null && networkInfo.isConnected
                if (!isConnected) {
                    showAlert()
                } else {
                    dismissAlert()
                }
            } else {
                showAlert()
            }
        }
    }

    fun init() {
        try {
            isNetworkConnected()
            val intentFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            context.registerReceiver(networkReceiver, intentFilter)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Unregistering a receiver that was never registered throws, and here that only prints a stack
     * trace.
     */
    fun destroyReceiver() {
        try {
            context.unregisterReceiver(networkReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Checks whether a network connection is available or being established
     */
    private fun isNetworkConnected(): Boolean {
        // Stays false if the service lookup or the cast throws.
        var isConnected = false // Initial Value
        try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetworkInfo
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting) isConnected = true
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return isConnected
    }

    /**
     * These are separate ifs rather than else-if, and an activity matching none of the four types
     * gets no notification.
     */
    fun showAlert() {
        try {
            val activity = context
            if (activity is ParentMainActivity) {
                activity.networkStatus(false)
            }
            if (activity is AdminMapActivity) {
                activity.networkStatus(false)
            }
            if (activity is AdminMainActivity) {
                activity.networkStatus(false)
            }
            if (activity is ManualAttendanceActivity) {
                activity.networkStatus(false)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun dismissAlert() {
        try {
            // Notification goes out only when windowManager is non-null, a check that showAlert
            // does not make.
            if (context.windowManager != null) {
                val activity = context
                if (activity is ParentMainActivity) {
                    activity.networkStatus(true)
                }
                if (activity is AdminMapActivity) {
                    activity.networkStatus(true)
                }
                if (activity is AdminMainActivity) {
                    activity.networkStatus(true)
                }
                if (activity is ManualAttendanceActivity) {
                    activity.networkStatus(true)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
