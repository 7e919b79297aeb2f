/*
 * Tests of the notifications list, the push-message service and token refresh. Each starts by
 * logging in through LoginWithCredentialsActivity until an authToken is stored. The list is read
 * after forcing a 1080×1920 measure and layout on the RecyclerView so its rows exist as children.
 * Push messages go straight into MyFirebaseMessagingService.onMessageReceived, and the posted
 * notification is read back from the shadow NotificationManager. ParentHomeTest and others reuse
 * login from the companion.
 */
package com.oblevan.attendance

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import com.oblevan.attendance.activity.GuardiansActivity
import com.oblevan.attendance.activity.LoginWithCredentialsActivity
import com.oblevan.attendance.activity.NotificationActivity
import com.oblevan.attendance.model.helper.DataHelper
import com.oblevan.attendance.service.MyFireBaseInstanceIDService
import com.oblevan.attendance.service.MyFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.util.concurrent.CountDownLatch

/** Notifications screen, push messages and token refresh. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NotificationsTest {
    /**
     * A getter, so each use returns the application of the test that is running now.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    companion object {
        /** Logs in through the app's own login call and waits for the session it stores. */
        fun login(mobile: String, password: String, clear: Boolean = true) {
            val login = AppHost.launch<LoginWithCredentialsActivity>(Intent(RuntimeEnvironment.getApplication(), LoginWithCredentialsActivity::class.java))
            login.doLoginWithCredentials(mobile, password)
            // The stored authToken is the sign that the login reply has been handled and a session
            // exists.
            AppHost.waitFor { DataHelper.getDefaults(login, "authToken").isNotEmpty() }
            // By default the home screen that login started is dropped, so later started-activity
            // checks see only what the test itself causes.
            if (clear) shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        }
    }

    private fun openNotifications(intent: Intent = Intent(app, NotificationActivity::class.java)): Activity {
        val a = AppHost.launch<NotificationActivity>(intent)
        // Loading ends in one of two ways: the viewStub becomes visible for the empty or offline
        // message, or the list gets an adapter.
        AppHost.waitFor { a.findViewById<View>(R.id.viewStub).visibility == View.VISIBLE || a.findViewById<RecyclerView>(R.id.rvNotifications).adapter != null }
        return a
    }

    private fun rows(a: Activity): List<TextView> {
        val rv = a.findViewById<RecyclerView>(R.id.rvNotifications)
        // A manual 1080×1920 pass makes the adapter's rows into children; without it childCount
        // can stay zero.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        return (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.txtDesc) }
    }

    private fun emptyText(a: Activity) = a.findViewById<TextView>(R.id.txtContext).text.toString()

    @Test
    fun parentSeesNotificationsNewestFirstWithReadOnesDimmed() {
        AppHost.boot()
        login("919900000001", "parent1")
        val a = openNotifications()
        AppHost.shot(a, "notifications")
        val rows = rows(a)
        assertEquals(listOf("Bus KA01 AB 1234 may run 10 minutes late today", "Parent-teacher meeting on Saturday at 10 AM"), rows.map { it.text.toString() })
        // 0xFF000000 is opaque black for the unread, newest row, and 0x80000000 is the same black
        // at half alpha for the read one.
        assertEquals(listOf(0xFF000000.toInt(), 0x80000000.toInt()), rows.map { it.currentTextColor })
    }

    @Test
    fun aReplyThatCompletesWithAnothersStillReachesItsScreen() {
        AppHost.boot()
        login("919900000001", "parent1")
        // the background thread is busy a moment, so the notifications and guardians replies complete together
        val gate = CountDownLatch(1)
        // AsyncTask.execute runs the runnable on AsyncTask's serial executor, which stays blocked
        // until the latch is counted down below.
        AsyncTask.execute { gate.await() }
        val a = AppHost.launch<NotificationActivity>(Intent(app, NotificationActivity::class.java))
        AppHost.launch<GuardiansActivity>(Intent(app, GuardiansActivity::class.java))
        gate.countDown()
        // Both screens' replies can now run; the check below needs the notifications screen to get
        // its own rows even though the guardians reply arrives at the same time.
        AppHost.quiet()
        AppHost.waitFor { a.findViewById<RecyclerView>(R.id.rvNotifications).adapter != null }
        assertEquals(listOf("Bus KA01 AB 1234 may run 10 minutes late today", "Parent-teacher meeting on Saturday at 10 AM"), rows(a).map { it.text.toString() })
    }

    @Test
    fun emptyListAndNoNetworkShowTheirMessages() {
        AppHost.boot()
        login("919900000004", "staff1")
        // The staff account has no notifications, so the empty message is shown.
        assertEquals("No Notifications yet.", emptyText(openNotifications()))
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network makes the screen show its offline message.
        shadowOf(cm).setActiveNetworkInfo(null)
        val offline = openNotifications()
        AppHost.shot(offline, "notifications-offline")
        assertEquals("No Internet connection!!", emptyText(offline))
    }

    private fun push(data: Map<String, String>, title: String? = null, body: String? = null): Notification? {
        // Each push builds and creates a new service instance. The result is whatever was posted
        // with id 0, or null if nothing was.
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(data, title, body))
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return shadowOf(nm).getNotification(0)
    }

    private fun Notification.texts() = listOf(extras.getString(Notification.EXTRA_TITLE), extras.getString(Notification.EXTRA_TEXT))

    @Test
    fun pushShowsTheMessageAndTappingItOpensTheNotifications() {
        AppHost.boot()
        login("919900000001", "parent1")
        val n = push(mapOf("title" to "Bus update", "msg" to "Bus reached school", "userid" to "C1", "vehicleid" to "V1"))!!
        assertEquals(listOf("Bus update", "Bus reached school"), n.texts())
        // savedIntent is the intent wrapped by the notification's PendingIntent; launching it acts
        // as the user's tap.
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(NotificationActivity::class.java.name, tap.component!!.className)
        val a = openNotifications(tap)
        AppHost.shot(a, "push-tap")
        assertEquals(2, rows(a).size)
    }

    @Test
    fun pushTitleAndTextFallBackAndNeedASession() {
        AppHost.boot()
        login("919900000001", "parent1")
        // An empty title in the data falls back to the title and body of the notification block.
        assertEquals(listOf("Block title", "Block body"), push(mapOf("title" to ""), "Block title", "Block body")!!.texts())
        // With no data and no block text, fixed default texts are shown.
        assertEquals(listOf("NeoTrack notification", "You have received a notification"), push(mapOf())!!.texts())
        // With the token emptied and the earlier notifications cancelled, a null result shows that
        // a push posts nothing without a session.
        DataHelper.setDefaults(app, "authToken", "")
        (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        assertNull(push(mapOf("title" to "T", "msg" to "M")))
    }

    @Test
    fun tokenRefreshStoresHasToken() {
        AppHost.boot()
        val service = Robolectric.buildService(MyFireBaseInstanceIDService::class.java).create().get()
        service.onTokenRefresh()
        // The refresh stores the text "true" under hasToken, not a boolean.
        assertEquals("true", DataHelper.getDefaults(app, "hasToken"))
    }
}
