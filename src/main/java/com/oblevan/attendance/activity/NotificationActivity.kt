/*
 * Shows the user's notifications in a vertical list, or a message in a view stub when there are
 * none. onCreate reads the stored auth token. If the device is online, it asks RequestManager for
 * notifications. The reply arrives in notificationResponse as JSON, which Gson parses. On success
 * the items are reversed and bound through NotificationsAdapter. Every path, including offline,
 * parse failure and non-success status, ends in checkEmptyView, which chooses between the list and
 * the stub from the item count.
 */
package com.oblevan.attendance.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.View
import android.widget.Toast

import com.crashlytics.android.Crashlytics
import com.google.gson.GsonBuilder
import com.oblevan.attendance.R
import com.oblevan.attendance.model.Notifications
import com.oblevan.attendance.model.adapter.NotificationsAdapter
import com.oblevan.attendance.model.helper.Constants
import com.oblevan.attendance.model.helper.DataHelper
import com.oblevan.attendance.model.helper.RequestManager
import kotlinx.android.synthetic.main.activity_notification.*

class NotificationActivity : AppCompatActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
                super.onCreate(savedInstanceState)

                setContentView(R.layout.activity_notification)

                var layoutmanager  = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
                rvNotifications.layoutManager = layoutmanager
                rvNotifications.setHasFixedSize(true)

                var token    = DataHelper.getDefaults(this, "authToken")

                if(DataHelper.checkInternetConnection(this)!!)
                        // The second argument matches the name of notificationResponse below, so
                        // the two must stay in step.
                        RequestManager.getNotifications(this, "notificationResponse", token)
                else
                        checkEmptyView(0, "No Internet connection!!")


                btnBackNotification.setOnClickListener { finish() }
        }

        fun notificationResponse(response: String, type:String) {

                // Starts empty so that each early exit passes size 0 to checkEmptyView and shows
                // the empty message.
                var data : Array<Notifications.NotificationsData> = arrayOf()

                try {
                        val gson           = GsonBuilder().create()
                        val notifications  = gson.fromJson<Notifications>(response, Notifications::class.java!!)

                        // Only a status exactly equal to "success" counts; a null or any other
                        // status goes to the else branch.
                        if(notifications.status != null && notifications.status!!.equals("success"))
                                 data     = notifications.data!!
                        else {
                                if(notifications.message != null)
                                        Toast.makeText(this, notifications.message, Toast.LENGTH_LONG).show()

                                // data is still empty here, so the empty view always shows after
                                // any server message.
                                checkEmptyView(data.size, "No Notifications yet.")
                                return
                        }

                }catch (e: Exception){
                        Crashlytics.logException(e)
                        Log.d(Constants.TAG, "exception on noti act - " + e.toString())

                        checkEmptyView(data.size, "No Notifications yet.")
                        return
                }

                try {

                        // Reverses in place, so the last element received is shown first; for
                        // example [a, b, c] becomes [c, b, a].
                        data.reverse()
                        var adapter     = NotificationsAdapter(data)
                        rvNotifications.adapter       = adapter

                        // Runs after the adapter is set; a non-zero size hides the stub and shows
                        // the list.
                        checkEmptyView(data.size, "No Notifications yet.")

                }catch (e: Exception){
                        Crashlytics.logException(e)
                        Log.d(Constants.TAG, "exception on noti act - " + e.toString())

                        checkEmptyView(data.size, "No Notifications yet.")
                        return
                }
        }

    // A size of 0 shows the stub and hides the list; any other size does the reverse. msg is
    // written to txtContext either way. Nothing changes unless viewStub is non-null.
    private fun checkEmptyView(size: Int, msg: String) {

        try {
            if (viewStub != null)  {
                viewStub?.setVisibility(if (size == 0) View.VISIBLE else View.GONE)
                rvNotifications?.setVisibility(if (size == 0) View.GONE else View.VISIBLE)
                txtContext?.setText(msg)
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
            Log.d(Constants.TAG, "Error on check ewmpty view")
        }
    }

}
