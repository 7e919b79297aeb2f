/*
 * Checks where the launcher activity sends the user. With no stored token it goes to the mobile
 * login and saves the device's ANDROID_ID as DeviceId, unless one is already kept. With a token it
 * goes to the admin or staff home, chosen by the stored isAdmin string. Push extras userid and
 * vehicleid are saved only when both arrive together.
 */
package com.oblevan.attendance

import com.oblevan.attendance.activity.AdminMainActivity
import com.oblevan.attendance.activity.LoginWithMobileActivity
import com.oblevan.attendance.activity.ManualAttendanceActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    private fun prefs() = Session.prefs()

    @Test
    fun splashWithNoSessionOpensTheMobileLoginAndKeepsADeviceId() {
        Session.boot()
        Session.launcher()
        val login = AppHost.launch<LoginWithMobileActivity>(Session.started(LoginWithMobileActivity::class.java))
        AppHost.shot(login, "start-login")
        assertEquals(Session.ANDROID_ID, prefs().getString("DeviceId", ""))

        // A DeviceId already stored survives a new start rather than being replaced by ANDROID_ID.
        prefs().edit().putString("DeviceId", "kept-id").commit()
        Session.launcher()
        Session.started(LoginWithMobileActivity::class.java)
        assertEquals("kept-id", prefs().getString("DeviceId", ""))
    }

    @Test
    fun splashWithAStoredSessionOpensTheAdminOrStaffHome() {
        Session.boot()
        for ((isAdmin, home) in listOf("true" to AdminMainActivity::class.java, "false" to ManualAttendanceActivity::class.java)) {
            // No boot between rounds; each round overwrites both keys.
            prefs().edit().putString("authToken", "some-token").putString("isAdmin", isAdmin).commit()
            val splash = Session.launcher()
            // Only the next recorded start is read, so the home must be the first activity
            // launched since the previous round.
            assertEquals(home.name, shadowOf(splash).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun splashStoresPushExtrasOnlyAsAPair() {
        Session.boot()
        // A lone extra, either one, leaves no key behind.
        Session.launcher { putExtra("userid", "P1") }
        assertFalse(prefs().contains("notification_userId"))
        Session.launcher { putExtra("vehicleid", "V1") }
        assertFalse(prefs().contains("notification_vehicleid"))
        Session.launcher { putExtra("userid", "P1"); putExtra("vehicleid", "V1") }
        assertEquals("P1", prefs().getString("notification_userId", ""))
        assertEquals("V1", prefs().getString("notification_vehicleid", ""))
    }
}
