/*
 * Routes the app from its splash screen to the next screen. onCreate checks the network-state
 * permission first: if it is already granted, navigate runs at once; if not, the system request is
 * made and onRequestPermissionsResult calls navigate whatever the answer. navigate stores the
 * screen size, a log file name, the device id and any notification extras through DataHelper. It
 * then opens the admin or attendance screen when an auth token is stored, or the mobile login
 * screen when none is, and finishes itself.
 */
package com.oblevan.attendance.activity

import android.Manifest
import android.accounts.AccountManager
import android.accounts.AccountManagerCallback
import android.accounts.AccountManagerFuture
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.Toast
import com.crashlytics.android.Crashlytics
import com.oblevan.attendance.R
import com.oblevan.attendance.model.helper.DataHelper
import java.util.Date

class SplashActivity : AppCompatActivity() {
    /**
     * This single entry is all that checkPermissions checks and requests, so
     * onRequestPermissionsResult only needs to read the first grant result.
     */
    private val permissions = arrayOf(Manifest.permission.ACCESS_NETWORK_STATE)

    private inner class TokenRefreshCallback : AccountManagerCallback<Bundle> {
        override fun run(result: AccountManagerFuture<Bundle>) {
            try {
                val bundle = result.result!!
                Log.d("riverdale", bundle.getString(AccountManager.KEY_AUTHTOKEN))
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // When checkPermissions starts a request, navigation waits for onRequestPermissionsResult
        // instead of running here.
        if (checkPermissions()) {
            navigate()
        }
    }

    private fun navigate() {
        DataHelper.setDefaults(this, "initLog", "false")
        try {
            // If reading the display size throws, the error goes to Crashlytics and the sizes
            // already held in DataHelper stay as they were.
            val display = windowManager.defaultDisplay
            val size = Point()
            display.getSize(size)
            val width = size.x
            val height = size.y
            DataHelper.screenWidth = width
            DataHelper.screenHeight = height
        } catch (ex: java.lang.Exception) {
            Crashlytics.logException(ex)
        }

        val launchTime =
            Date().toString()
        DataHelper.logFileName = "log$launchTime.txt"
        val authToken = DataHelper.getDefaults(this,
            "authToken")
        val isAdmin = DataHelper.getDefaults(this, "isAdmin")

        try {
            val deviceId = DataHelper.getDefaults(this, "DeviceId")
            // An id that is already stored is kept, and ANDROID_ID is read only when the stored
            // value is empty.
            if (deviceId == "") {
                val androidId = Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
                DataHelper.setDefaults(this, "DeviceId", androidId)
            }
        } catch (ex: java.lang.Exception) {
            Crashlytics.logException(ex)

            DataHelper.setDefaults(
                this,
                "DeviceId", "livetest")
        }


        var userId: String? = null
        var vehicleId: String? = null
        // Store the notification extras passed on launch
        if (intent.extras != null) {
            userId = intent.extras.getString("userid")
            vehicleId = intent.extras.getString("vehicleid")
            // Both extras must be present; if either is missing, nothing from the notification is
            // stored.
            if (vehicleId != null && userId != null) {
                DataHelper.setDefaults(this, "notification_userId", userId)
                DataHelper.setDefaults(this, "notification_vehicleid", vehicleId)
            }
        }

        // A non-empty stored token skips login. isAdmin must equal the exact string true to open
        // the admin screen, and any other value opens manual attendance.
        if (authToken.isNotEmpty()) {
            val intent = if (isAdmin == "true") Intent(this@SplashActivity, AdminMainActivity::class.java) else Intent(this@SplashActivity, ManualAttendanceActivity::class.java)
            startActivity(intent)
            // Finishing removes the splash from the back stack, so pressing Back on the next
            // screen does not return here.
            finish()
        } else {
            startActivity(Intent(this, LoginWithMobileActivity::class.java))
            finish()
        }
    }

    /**
     * Returns true only when every listed permission is already granted. Otherwise it requests the
     * missing ones under code 100 and returns false, which leaves navigation to the result
     * callback.
     */
    private fun checkPermissions(): Boolean {
        val permissionsToRequest = ArrayList<String>()
        for (permission in permissions) {
            val permissionResult = ContextCompat.checkSelfPermission(this, permission)
            if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                //add
                permissionsToRequest.add(permission)
            }
        }

        if (!permissionsToRequest.isEmpty()) {
            //request
            ActivityCompat.requestPermissions(
                this,
                permissionsToRequest.toTypedArray(),
                100
            )
            return false
        }
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            // A denied or cancelled request, which gives an empty result array, takes the else
            // branch: it shows a Toast and still navigates. Request codes other than 100 are
            // ignored.
            100 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                navigate()
            } else {
                Toast.makeText(this, "The app was not allow permission.", Toast.LENGTH_LONG)
                    .show()
                navigate()
            }
        }

    }
}
