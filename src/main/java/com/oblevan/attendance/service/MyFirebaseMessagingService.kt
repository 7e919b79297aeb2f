/*
 * Turns each Firebase Cloud Messaging push into a system notification that opens
 * NotificationActivity. onMessageReceived wraps the message's data map in a JSONObject and passes
 * it, with the message, to sendMyNotification. That method picks the title and text from the data
 * keys first, then from the notification payload, then from fixed defaults. createNotification
 * logs the result through DataHelper, registers a channel on Android O and later, and posts the
 * notification only when a stored authToken is non-empty. Each stage catches and prints exceptions
 * so a malformed message isn't thrown out of the service.
 */
package com.oblevan.attendance.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.provider.Settings
import android.support.v4.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.oblevan.attendance.R
import com.oblevan.attendance.activity.NotificationActivity
import com.oblevan.attendance.model.helper.DataHelper
import org.json.JSONObject

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * The same ID is used both to create the channel and to attach the builder to it, so the two
     * stay in step.
     */
    val NOTIFICATION_CHANNEL_ID = "NeoTrack_PUSH_NOTIFICATION"
    val NOTIFICATION_CHANNEL_NAME = "NeoTrack"

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        try {
            remoteMessage?.let {
                // The data payload is a string-to-string map, so every value read from msgObj
                // later is a string.
                val msgObject= JSONObject(remoteMessage.data)
                sendMyNotification(msgObject, remoteMessage)
            }

        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun sendMyNotification(msgObj: JSONObject, msgData: RemoteMessage) {
        try {
            var title = "NeoTrack notification"
            var msg = "You have received a notification"

            // Fallback order: a non-empty data "title" wins, then the notification payload's
            // title, else the default; e.g. data title "" with payload title "Shift" yields
            // "Shift".
            try {
                if(msgObj.has("title") && msgObj.getString("title").isNotEmpty()) {
                    title = msgObj.getString("title")
                } else if(msgData.notification != null && msgData.notification!!.title != null &&
                    msgData.notification!!.title!!.isNotEmpty()) {
                    title = msgData.notification?.title!!
                }
            }
            catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                if(msgObj.has("msg") && msgObj.getString("msg").isNotEmpty()) {
                    msg = msgObj.getString("msg")
                } else if(msgData.notification != null && msgData.notification!!.body != null
                    && msgData.notification!!.body!!.isNotEmpty()) {
                    msg = msgData.notification?.body!!
                }

            }
            catch (e: Exception) {
                e.printStackTrace()
            }

            // Missing keys become empty strings, which createNotification treats as "no target".
            val userid = if(msgObj.has("userid")) msgObj.getString("userid") else ""
            val vehicleid = if(msgObj.has("vehicleid")) msgObj.getString("vehicleid") else ""
            if(msg.isNotEmpty() && title.isNotEmpty()) {
                createNotification(title, msg, userid, vehicleid)
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun createNotification(title: String, message: String, userid: String, vehicleid: String) {
        try {
            val notificationIntent = Intent(this, NotificationActivity::class.java)
            // Both IDs must be present; if only one arrives, the activity receives neither extra.
            if(userid.isNotEmpty() && vehicleid.isNotEmpty()) {
                notificationIntent.putExtra("userid", userid)
                notificationIntent.putExtra("vehicleid", vehicleid)
            }
            DataHelper.appendLog("NOTIFICATION - msg-"+message+" title-"+title+" userid-"+userid+" vehicleid-"+vehicleid)
            // Starting an activity from a service context, not an activity, requires a new task.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            // Request code 0 with FLAG_UPDATE_CURRENT means all notifications share one
            // PendingIntent, and its extras are replaced by those of the latest message.
            val contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)

            val notificationBuilder = NotificationCompat.Builder(this)
            val icon = BitmapFactory.decodeResource(resources, R.drawable.ic_launcher)
            notificationBuilder.setContentTitle(title)
                .setLargeIcon(icon)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentText(message)
                .setAutoCancel(true)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setContentIntent(contentIntent)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.color = Color.parseColor("#CCCCCC")
            }
            // Priority matters only before Android O; from O on, the channel's IMPORTANCE_HIGH
            // controls how intrusive it is.
            notificationBuilder.priority = NotificationCompat.PRIORITY_MAX
            val notificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel whose ID already exists doesn't reset settings the user changed,
            // so repeating this on every message is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val mChannel = NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
                mChannel.enableLights(true)
                mChannel.lightColor = Color.RED
                notificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID)
                notificationManager.createNotificationChannel(mChannel)
            }

            // Only show the notification while a user is logged in
            if(DataHelper.getDefaults(this@MyFirebaseMessagingService, "authToken").isNotEmpty()) {
                // The fixed ID 0 makes each new notification replace the previous one instead of
                // stacking.
                notificationManager.notify(0, notificationBuilder.build())
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
