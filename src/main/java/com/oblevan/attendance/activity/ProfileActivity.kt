/*
 * Shows the user's profile from the shared DataHelper.arrUserMeta array, in one of two layouts: an
 * admin layout with school name and vehicle count, or a parent layout with a child list. onCreate
 * reads the isAdmin extra, fills the views in initData and then snapshots the array into
 * arrMainData. The edit button opens EditProfileActivity only when online. On return, result code
 * 1 triggers RequestManager.profile, whose reply is parsed in profileResponse and written back
 * through copyData; any other result restores the snapshot. Offline and slow-server states show a
 * banner, and the slow case retries after five seconds.
 */
package com.oblevan.attendance.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.view.Window
import android.view.animation.CycleInterpolator
import android.view.animation.TranslateAnimation
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.crashlytics.android.Crashlytics
import com.google.gson.GsonBuilder
import com.oblevan.attendance.R
import com.oblevan.attendance.model.UserMeta
import com.oblevan.attendance.model.adapter.ChildListAdapter
import com.oblevan.attendance.model.helper.Constants
import com.oblevan.attendance.model.helper.DataHelper
import com.oblevan.attendance.model.helper.RequestManager

class ProfileActivity : AppCompatActivity() {
    /**
     * Becomes the same array object as DataHelper.arrUserMeta in initData, so index writes in
     * copyData also change the shared array; it is null until then.
     */
    private var arrUserMeta: Array<UserMeta.UserMetaDetails>? = null
    /**
     * Read from the isAdmin extra and false when absent; it picks the layout in initData and is
     * forwarded to EditProfileActivity.
     */
    private var isAdmin: Boolean = false
    /**
     * Snapshot list filled by cloneData; copyData writes it back when an edit returns any result
     * other than 1.
     */
    private var arrMainData: ArrayList<UserMeta.UserMetaDetails>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_profile)
        (findViewById<View>(R.id.txtNoNetworkProfile) as CardView).visibility = View.GONE
        (findViewById<View>(R.id.lytProgressProfile) as RelativeLayout).visibility = View.GONE
        // initData runs before cloneData below, so the snapshot is taken of the array just loaded;
        // an exception here is only logged, leaving the screen partly filled.
        try {
            if (intent.hasExtra("isAdmin")) {
                isAdmin = intent.getBooleanExtra("isAdmin", false)
            }
            initData()
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }

        findViewById<View>(R.id.btnBackProfile).setOnClickListener { finish() }
        // If arrUserMeta is still null, the !! inside cloneData throws, and its catch leaves
        // arrMainData as an empty list.
        cloneData()
        findViewById<View>(R.id.btnEditProfile).setOnClickListener {
            // Editing needs a connection; when offline, the no-network banner shakes instead.
            // Request code 1 is passed, but onActivityResult checks only the result code.
            if (DataHelper.checkInternetConnection(this)) {
                val intent = Intent(this, EditProfileActivity::class.java)
                intent.putExtra("isAdmin", isAdmin)
                startActivityForResult(intent, 1)
            } else {
                doAnimation()
            }
        }
    }

    // Keeps a copy of the profile data to restore when editing is cancelled
    private fun cloneData() {
        try {
            arrMainData = ArrayList()
            for (i in arrUserMeta!!.indices) {
                arrMainData?.add(arrUserMeta!![i])
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
            e.printStackTrace()
        }

    }

    /**
     * Shakes the no-network banner with a 20-pixel horizontal translate; CycleInterpolator(7f)
     * makes it swing back and forth seven times within 750 ms. The banner is hidden again 2000 ms
     * after it is shown.
     */
    private fun doAnimation() {
        try {
            val banner = findViewById<View>(R.id.txtNoNetworkProfile) as CardView
            val translate = TranslateAnimation(0f, 20f, 0f, 0f)
            translate.duration = 750
            translate.interpolator = CycleInterpolator(7f)
            // The message text is rewritten only when the device is really offline; otherwise the
            // banner keeps whatever text it last had.
            if (!DataHelper.checkInternetConnection(this)) {
                (findViewById<View>(R.id.txtNoNetworkMsgProfile) as TextView).text = "No internet connection!!"
            }
            (findViewById<View>(R.id.txtNoNetworkProfile) as CardView).visibility = View.VISIBLE
            banner.startAnimation(translate)
            Handler().postDelayed(
                    {
                        val targetView1 = findViewById<View>(R.id.txtNoNetworkProfile) as CardView
                        targetView1.visibility = View.GONE
                    }, 2000)
        } catch (e: Exception) {
            Crashlytics.logException(e)
            e.printStackTrace()
        }

    }


    /**
     * Reached when the server times out or is unavailable. Shows the banner with a padded
     * slow-connection message, and 5000 ms later either requests the profile again or switches to
     * the offline text. The banner stays until a successful response hides it.
     */
    private fun setInternetSlowMessage() {
        try {
            val targetView = findViewById<View>(R.id.txtNoNetworkProfile) as CardView
            targetView.visibility = View.VISIBLE
            (findViewById<View>(R.id.txtNoNetworkMsgProfile) as TextView).text = "Slow connection. Fetching data from server... Last updated few mins ago"
            (findViewById<View>(R.id.txtNoNetworkMsgProfile) as TextView).setPadding(toDip(10f), 0, toDip(10f), 0)
            Handler().postDelayed(
                    {
                        if (DataHelper.checkInternetConnection(this)) {
                            // The string matches the name of profileResponse below, which handles
                            // the reply; the token is the stored authToken default.
                            RequestManager.profile(this, "profileResponse", DataHelper.getDefaults(this, "authToken"))
                        } else {
                            (findViewById<View>(R.id.txtNoNetworkMsgProfile) as TextView).text = "No internet connection!!"
                        }
                    }, 5000)
        } catch (e: Exception) {
            Crashlytics.logException(e)
            e.printStackTrace()
        }

    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel: at density 2.0, 10f gives 10*2+0.5 =
     * 20.5, truncated to 20; at density 1.5 it gives 15.5, truncated to 15.
     */
    fun toDip(valueDips: Float): Int {
        val scale = resources.displayMetrics.density
        return (valueDips * scale + 0.5f).toInt()
    }

    private fun initData() {
        arrUserMeta = DataHelper.arrUserMeta
        // Index of the selected school; it is used by the admin branch and for choosing the entry
        // shown at the bottom.
        val position = DataHelper.getDefaultsInt(this, "schoolPosition")
        if (isAdmin) {
            (findViewById<View>(R.id.rvChildList) as RecyclerView).visibility = View.GONE
            (findViewById<View>(R.id.btnEditProfile) as ImageButton).visibility = View.GONE
            (findViewById<View>(R.id.lytChild) as RelativeLayout).visibility = View.GONE
            (findViewById<View>(R.id.lytSchoolName) as LinearLayout).visibility = View.VISIBLE
            (findViewById<View>(R.id.lytTotalVehicles) as LinearLayout).visibility = View.VISIBLE
            (findViewById<View>(R.id.txtTotalVehicles) as TextView).text = intent.getIntExtra("vehicleCount", 0).toString()
            (findViewById<View>(R.id.txtSchoolName) as TextView).text = arrUserMeta!![position].schoolDetails.name
        } else {

            (findViewById<View>(R.id.lytSchoolName) as LinearLayout).visibility = View.GONE
            (findViewById<View>(R.id.lytTotalVehicles) as LinearLayout).visibility = View.GONE
            (findViewById<View>(R.id.rvChildList) as RecyclerView).setHasFixedSize(true)
            val mLayoutManager = LinearLayoutManager(applicationContext)
            (findViewById<View>(R.id.rvChildList) as RecyclerView).layoutManager = mLayoutManager
            (findViewById<View>(R.id.rvChildList) as RecyclerView).isNestedScrollingEnabled = false
            // The parent list is given the whole array, one row per entry.
            val mAdapter = ChildListAdapter(this, arrUserMeta!!, false)
            (findViewById<View>(R.id.rvChildList) as RecyclerView).adapter = mAdapter
        }
        // Admins read the entry at the stored school position, for example arrUserMeta[2] when
        // schoolPosition is 2; parents always read the first entry.
        val userMeta = if (arrUserMeta != null) arrUserMeta!![if (isAdmin) position else 0] else null
        if (userMeta != null) {
            (findViewById<View>(R.id.txtMobileNumber) as TextView).text = userMeta.userProfile.phone
            (findViewById<View>(R.id.txtAddress) as TextView).text = userMeta.userProfile.address
            (findViewById<View>(R.id.txtName) as TextView).text = if (isAdmin) userMeta.userProfile.name else userMeta.userProfile.parentName
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only result code 1 refetches the profile; any other result, including a cancelled edit,
        // falls to the restore branch.
        if (resultCode == 1) {
            if (DataHelper.checkInternetConnection(this)) {
                (findViewById<View>(R.id.lytProgressProfile) as RelativeLayout).visibility = View.VISIBLE
                RequestManager.profile(this, "profileResponse", DataHelper.getDefaults(this, "authToken"))
            } else {
                (findViewById<View>(R.id.txtNoNetworkProfile) as CardView).visibility = View.VISIBLE
                (findViewById<View>(R.id.txtNoNetworkMsgProfile) as TextView).text = "No internet connection!!"
            }
        } else {
            // Passing null as the first argument makes copyData restore from the snapshot without
            // retaking it.
            copyData(null, arrMainData)
        }
    }

    fun profileResponse(response: String, type: String) {
        (findViewById<View>(R.id.lytProgressProfile) as RelativeLayout).visibility = View.GONE
        // Timeout and Service Unavailable replies are matched by their text and never parsed; they
        // lead to the delayed retry.
        if (response == "Request Timeout" || response.contains("Service Unavailable")) {
            setInternetSlowMessage()
        } else {
            try {
                val gson = GsonBuilder().create()
                val userMetaData = gson.fromJson(response, UserMeta::class.java)
                // Only a status of success updates the data. A failed status with a message shows
                // that message as a toast, and a reply with neither is ignored.
                if (userMetaData.status != null && userMetaData.status == "success") {
                    (findViewById<View>(R.id.txtNoNetworkProfile) as CardView).visibility = View.GONE
                    val userMetaDataMain = userMetaData.data
                    // New entries overwrite arrUserMeta and refresh the snapshot, then initData
                    // redraws the views from the updated array.
                    copyData(userMetaDataMain.userMetaDetails, null)
                    initData()
                } else if (userMetaData.message != null) {
                    Toast.makeText(this, userMetaData.message, Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                // Malformed JSON or missing fields end up here and are only logged.
                Crashlytics.logException(e)
                Log.d(Constants.TAG, "Error on profile load in profile page")
            }

        }
    }

    /**
     * Writes entries into arrUserMeta by index from 0 and republishes it to DataHelper. With arr,
     * fresh server data is written and the snapshot is retaken; with arrData, the snapshot is
     * restored without rerunning cloneData. A null or empty argument is skipped, so two nulls
     * change nothing.
     */
    private fun copyData(arr: Array<UserMeta.UserMetaDetails>?, arrData: ArrayList<UserMeta.UserMetaDetails>?) {
        try {
            if (arr != null && !arr.isEmpty()) {
                for (i in arr.indices) {
                    arrUserMeta!![i] = arr[i]
                }
                DataHelper.arrUserMeta = arrUserMeta
                cloneData()
            }

            if (arrData != null && !arrData.isEmpty()) {
                for (i in arrData.indices) {
                    arrUserMeta!![i] = arrData[i]
                }
                DataHelper.arrUserMeta = arrUserMeta
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
            e.printStackTrace()
        }

    }
}
