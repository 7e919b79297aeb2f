/*
 * Drives the app's session paths against the BackendStandIn backend: logging in through the
 * credentials screen, logging out from each home, and being sent back to login when a stored token
 * is rejected. The Session helpers share the app's "NeoTrack" preferences and the activity starts
 * Robolectric records. Because of that, boot must run first in every test, to empty those
 * preferences and give the device its ANDROID_ID. Logout checks read the token before tapping, ask
 * the backend afterwards whether it still accepts it, and compare the whole preference map.
 */
package com.oblevan.attendance

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import com.oblevan.attendance.activity.AdminMainActivity
import com.oblevan.attendance.activity.LoginWithCredentialsActivity
import com.oblevan.attendance.activity.LoginWithMobileActivity
import com.oblevan.attendance.activity.ManualAttendanceActivity
import com.oblevan.attendance.activity.ParentMainActivity
import com.oblevan.attendance.server.BackendStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** Helpers shared by the start, login and session tests. */
internal object Session {
    val app get() = RuntimeEnvironment.getApplication()
    /**
     * The preferences file the app keeps its session and device id in; tests compare its whole
     * content, so any extra key left there fails those checks.
     */
    fun prefs() = app.getSharedPreferences("NeoTrack", Context.MODE_PRIVATE)
    const val ANDROID_ID = "a1b2c3d4e5f60718"

    /** Boots the stand-in with no session stored; the device gets an ANDROID_ID, as every device has one. */
    fun boot() {
        AppHost.boot()
        // Emptied on every boot, including each round of the loop in
        // expiredSessionOpensLoginFromStaffAndAdminHomes, so no token or isAdmin value carries
        // over between rounds.
        prefs().edit().clear().commit()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, ANDROID_ID)
    }

    /**
     * Opens the package's launcher activity; extras lets a test add intent extras first, as
     * StartTest does with push fields.
     */
    fun launcher(extras: Intent.() -> Unit = {}): Activity =
        AppHost.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!.apply(extras))

    /** Waits until the app starts an activity of cls, and returns its intent. */
    fun started(cls: Class<*>): Intent {
        var hit: Intent? = null
        AppHost.waitFor {
            // Drains every start Robolectric has recorded and keeps the last one for cls; the
            // others are consumed, so later nextStartedActivity calls won't see them. The wait
            // repeats until a match appears.
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { if (it.component?.className == cls.name) hit = it }
            hit != null
        }
        return hit!!
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()
    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets replies in flight arrive for ms of real time. */
    fun settle(ms: Long) = runCatching { AppHost.waitFor(ms) { false } }
    fun offline() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

    /** Taps the country picker and chooses the list's entry (0 DE, 1 IN, 2 MY, 3 PH, 4 QA, 5 SG, 6 US). */
    fun chooseCountry(ccp: View, index: Int) {
        ccp.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index)
    }

    /** Logs in by the credentials screen's own call; returns the home intent it starts. */
    fun login(mobile: String, password: String): Intent {
        val a = AppHost.launch<LoginWithCredentialsActivity>(Intent(app, LoginWithCredentialsActivity::class.java))
        // Calls the screen's login method directly, skipping the input fields; waiting for the
        // screen to finish makes sure the home intent it starts is recorded before it is read.
        a.doLoginWithCredentials(mobile, password)
        AppHost.waitFor { a.isFinishing }
        return shadowOf(app).nextStartedActivity
    }

    /** Whether the stand-in still accepts the token. */
    fun accepted(token: String): Boolean {
        val c = URL(BackendStandIn.url("user/profile")).openConnection() as HttpURLConnection
        c.setRequestProperty("Authorization", token)
        // Only 401 counts as rejection, so any other code, an error included, reads as accepted.
        return c.responseCode != 401
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SessionTest {

    private fun logoutFrom(home: Activity, name: String) {
        // Read before logout, which leaves this key holding an empty string.
        val token = Session.prefs().getString("authToken", "")!!
        assertTrue(Session.accepted(token))
        Session.idle(1000) // the homes wire their drawer a second after start
        // Gives the home's first backend calls real time to answer before the screenshot and the
        // logout.
        Session.settle(1500)
        Session.idle(100) // lays out what the replies brought
        AppHost.shot(home, "logout-$name")
        home.findViewById<View>(R.id.btnLogout).performClick()
        Session.started(LoginWithMobileActivity::class.java)
        assertTrue(home.isFinishing)
        assertFalse(Session.accepted(token))
        assertEquals(mapOf("DeviceId" to Session.ANDROID_ID, "authToken" to ""), Session.prefs().all)
        // Logout must delete the database file; the admin and staff tests make sure it exists
        // beforehand, the staff one by creating an empty file.
        assertFalse(Session.app.getDatabasePath("neo.sqlite").exists())
    }

    @Test
    fun logoutFromAdminHome() {
        Session.boot()
        val home = AppHost.launch<AdminMainActivity>(Session.login("919900000003", "admin1"))
        assertTrue(Session.app.getDatabasePath("neo.sqlite").exists())
        logoutFrom(home, "admin")
    }

    @Test
    fun logoutFromStaffHome() {
        Session.boot()
        val home = AppHost.launch<ManualAttendanceActivity>(Session.login("919900000004", "staff1"))
        Session.app.openOrCreateDatabase("neo.sqlite", Context.MODE_PRIVATE, null).close()
        logoutFrom(home, "staff")
    }

    @Test
    fun logoutFromParentHome() {
        Session.boot()
        Session.login("919900000001", "parent1")
        // The intent login returns is not used here; the parent home is opened with a fresh one.
        val home = AppHost.launch<ParentMainActivity>(Intent(Session.app, ParentMainActivity::class.java))
        logoutFrom(home, "parent")
    }

    /** A stored session the backend no longer knows: the homes' first calls get code 401. */
    @Test
    fun expiredSessionOpensLoginFromStaffAndAdminHomes() {
        for (admin in listOf("false", "true")) {
            Session.boot()
            // isAdmin is stored as the string "true" or "false", and it picks which home the
            // launcher opens.
            Session.prefs().edit().putString("authToken", "expired-token").putString("isAdmin", admin).commit()
            Session.launcher()
            val cls = if (admin == "true") AdminMainActivity::class.java else ManualAttendanceActivity::class.java
            val home = AppHost.launch<Activity>(Session.started(cls))
            Session.app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION)) // network reported
            Session.idle(1000)
            Session.started(LoginWithMobileActivity::class.java)
            assertEquals("Please login again!!", Session.toast())
            // Unlike logout, this leaves no authToken key at all, only DeviceId.
            assertEquals(mapOf("DeviceId" to Session.ANDROID_ID), Session.prefs().all)
            AppHost.shot(home, "expired-$admin")
        }
    }
}
