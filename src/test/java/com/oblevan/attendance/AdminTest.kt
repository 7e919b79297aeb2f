/*
 * End-to-end tests of the admin dashboard under Robolectric, driven through the Admin helper
 * object, which logs in from the launcher, moves the main looper's clock and reads the screen
 * back. Admin.login boots AppHost, goes from the mobile login screen to the credentials screen and
 * signs in. It then waits in awaitList until a vehicle list is shown with no progress overlay, and
 * every test starts from that point. Server replies come from the backend that AppHost.boot starts
 * and resets, and ParentSession counts its requests and edits seeded school settings. Time moves
 * only through advance, so the dashboard's polling every FirebaseConfig.triggerTime and its
 * delayed steps happen only when a test calls it.
 */
package com.oblevan.attendance

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import com.oblevan.attendance.activity.AboutUsActivity
import com.oblevan.attendance.activity.AdminMainActivity
import com.oblevan.attendance.activity.AdminMapActivity
import com.oblevan.attendance.activity.ChangePasswordActivity
import com.oblevan.attendance.activity.ContactUsActivity
import com.oblevan.attendance.activity.LoginWithCredentialsActivity
import com.oblevan.attendance.activity.LoginWithMobileActivity
import com.oblevan.attendance.activity.NotificationActivity
import com.oblevan.attendance.activity.ProfileActivity
import com.oblevan.attendance.model.Vehicle
import com.oblevan.attendance.model.adapter.VehiclesListAdapter
import com.oblevan.attendance.model.helper.DataHelper
import com.oblevan.attendance.service.FirebaseConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration
import java.util.Locale

/** Drives the admin screens as a user would; shared by AdminTest and AdminMapTest. */
object Admin {
    /**
     * A getter rather than a stored value, so each use asks RuntimeEnvironment for the application
     * of the test that is running.
     */
    val app get() = RuntimeEnvironment.getApplication()

    /**
     * Written as the secure ANDROID_ID by boot; the logout test checks that it is kept under the
     * DeviceId preference while the auth token is cleared.
     */
    const val DEVICE_ID = "a1b2c3d4e5f60718"

    /** AppHost.boot; the device has an id. */
    fun boot() {
        AppHost.boot()
        // Set after AppHost.boot and before any activity is launched, so the login screens read
        // this id.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, DEVICE_ID)
    }

    /** Moves the app's clock on by ms in small steps, letting the stand-in's replies in between. */
    fun advance(ms: Long) {
        // The clock moves at most 250 ms per slice. For ms = 600 the slices are 250, 250 and 100,
        // as left goes 600, 350, 100 and then -150, which ends the loop.
        var left = ms
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(250L, left)))
            left -= 250
            // A wall-clock window of about 60 ms, idling the looper every 10 ms, so replies that
            // background threads post land before the clock moves again.
            val end = System.currentTimeMillis() + 60
            while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        }
    }

    /**
     * Allows a full minute, far above AppHost's 10 s default, because the admin flows wait on
     * network replies.
     */
    fun waitFor(cond: () -> Boolean) = AppHost.waitFor(60000, cond)
    fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    fun shown(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
    fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    fun title(a: Activity, id: Int) = a.findViewById<Toolbar>(id).title.toString()
    /**
     * Pops the intent, so a second call returns the next started activity, or null when none is
     * left.
     */
    fun started() = shadowOf(app).nextStartedActivity

    /** The view of item i, after laying the list out. */
    fun item(rv: RecyclerView, i: Int): View {
        // Holders exist only after a measure and layout pass. The fixed 1080 by 4000 px frame
        // decides which rows are laid out, and a position outside it has no holder, so the !!
        // throws.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * Reads the adapter's arrData, which the filter tabs and the search narrow, rather than
     * laid-out views. With no adapter yet it gives an empty list, which awaitList treats as not
     * loaded.
     */
    fun rows(a: AdminMainActivity): List<Vehicle.VehicleData> =
        (a.findViewById<RecyclerView>(R.id.rvVehicles).adapter as VehiclesListAdapter?)?.arrData ?: listOf()

    fun row(a: AdminMainActivity, i: Int) = item(a.findViewById(R.id.rvVehicles), i)

    /** The texts a row shows. */
    fun rowTexts(a: AdminMainActivity, i: Int): List<String> {
        // Depth-first in child order, skipping anything not shown, including a whole hidden group.
        // The result holds only visible texts in screen order, and tests index it, so texts[0] is
        // the vehicle name.
        fun walk(v: View): List<String> = if (!v.isShown) listOf()
            else if (v is ViewGroup) (0 until v.childCount).flatMap { walk(v.getChildAt(it)) }
            else if (v is TextView) listOf(v.text.toString()) else listOf()
        return walk(row(a, i))
    }

    /** From the launcher: the mobile login screen, "login with credentials", India, the seeded admin. */
    fun login(): AdminMainActivity {
        boot()
        AppHost.launch<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        // The launcher activity starts the mobile login screen itself, and next() launches that
        // screen over it.
        val mobile = AppHost.next()!!
        click(mobile, R.id.txtLoginWithCredentials)
        val cred = AppHost.next() as LoginWithCredentialsActivity
        click(cred, R.id.countryCodePickerCredentials)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1) // India (+91)
        // Only the local digits go here; the country code comes from the picker.
        cred.findViewById<EditText>(R.id.etMobileNumberCredentials).setText("9900000003")
        cred.findViewById<EditText>(R.id.edtPassword).setText("admin1")
        click(cred, R.id.btnLogin)
        // Sign-in ends on a server reply, so the looper runs until the app has started its next
        // screen before next() launches it.
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val a = AppHost.next() as AdminMainActivity
        // Lets the dashboard's first delayed steps and requests run before checking for the list.
        advance(1000)
        awaitList(a)
        return a
    }

    /** Picks the school at pos in the spinner a few seconds after the list came, and waits for its list. */
    fun pickSchool(a: AdminMainActivity, pos: Int, wait: Boolean = true) {
        advance(3000)
        a.findViewById<Spinner>(R.id.spinnerItems).setSelection(pos)
        advance(250)
        // With wait = false the caller sees the screen between the switch and the arrival of the
        // new list.
        if (wait) awaitList(a)
    }

    /**
     * Runs the clock on until a list is shown that no pending step blanks: the spinner reports its
     * pick a frame after it is filled, and a list that came before that pick is blanked till the next poll.
     */
    fun awaitList(a: AdminMainActivity, cond: () -> Boolean = { true }) {
        // Wall-clock limit: after 90 s without a settled list it fails with an AssertionError.
        val end = System.currentTimeMillis() + 90000
        fun done() = rows(a).isNotEmpty() && !shown(a, R.id.lytProgressAdmin) && cond()
        while (true) {
            // done() must hold twice, 100 ms of clock apart, so a list that a pending spinner
            // callback is about to blank is not accepted.
            if (done()) { advance(100); if (done()) return }
            if (System.currentTimeMillis() > end) throw AssertionError("no vehicle list")
            advance(250)
        }
    }

    /** Taps row i and runs the vehicle's map until its first tracking reply is shown. */
    fun openMap(a: AdminMainActivity, i: Int): AdminMapActivity {
        // Taps the row's lytParent, the same view the offline case taps to show that no screen
        // opens.
        row(a, i).findViewById<View>(R.id.lytParent).performClick()
        val m = AppHost.next() as AdminMapActivity
        advance(1000)
        // The map counts as ready once the ETA button has text and its progress overlay is hidden.
        waitFor { text(m, R.id.btnEtaTimeAdmin).isNotEmpty() && !shown(m, R.id.lytProgressAdminMap) }
        return m
    }
}

/**
 * Each case logs in afresh through Admin.login, whose AppHost.boot resets the backend's seed
 * state, so no case depends on changes made by another.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AdminTest {
    /**
     * Counter views in the order all, on trip in progress, on trip completed, off trip; the filter
     * test pairs them with tabs by rotating this list.
     */
    private val counters = listOf(R.id.txtAllVehicles, R.id.txtOnTripInProgress, R.id.txtOnTripCompleted, R.id.txtOffTrip)

    @Test
    fun dashboardShowsProfileAndVehiclesAndPollsThem() {
        val a = Admin.login()
        AppHost.shot(a, "admin-dashboard")
        assertEquals("Greenfield Public School", Admin.title(a, R.id.toolbarAdmin))
        assertEquals("Vikram Menon", Admin.text(a, R.id.txtName))
        assertEquals(2, a.findViewById<Spinner>(R.id.spinnerItems).adapter.count)
        val rows = Admin.rows(a).toList()
        assertEquals(listOf("Bus KA01 AB 1234", "Bus KA01 AB 2345", "Bus KA01 AB 3456"), rows.map { it.name })
        // Counts rows by status as a two-digit string, as the counters show them: status 1 or 3
        // feed in progress, 4 feeds completed and 2 feeds off trip, so two matching rows give
        // "02".
        fun count(vararg s: String) = "%02d".format(rows.count { it.status in s })
        assertEquals(listOf("03", count("1", "3"), count("4"), count("2")), counters.map { Admin.text(a, it) })
        assertTrue(Admin.shown(a, R.id.cardCount))
        assertEquals("01", Admin.text(a, R.id.txtNotificationsCount))
        for (i in rows.indices) {
            val texts = Admin.rowTexts(a, i)
            assertEquals(rows[i].name, texts[0])
            // Expected text comes from the app's own conversion for country IN, so this checks
            // that rows use that conversion, not its arithmetic.
            val km = DataHelper.milesAndKmsConversion("IN", rows[i].distance.toFloat().toString())
            // Status 3 rows are skipped; in countersRowsAndTabsFollowEachStatus such a row shows
            // only its name and the txtYetToStart mark.
            if (rows[i].status != "3") assertTrue(texts.toString(), texts.any { it.endsWith(km) })
            if (rows[i].status == "1") assertTrue(texts.toString(), texts.last().endsWith("%"))
        }
        // polled every trigger_time
        a.findViewById<TextView>(R.id.txtAllVehicles).text = ""
        Admin.advance(FirebaseConfig.triggerTime)
        Admin.waitFor { Admin.text(a, R.id.txtAllVehicles) == "03" }
    }

    /** Dashboard list requests so far. */
    private fun polls() = ParentSession.calls("admin/dashboard/")

    @Test
    fun oneDashboardPollRunsThroughAReconnectAndNoneAfterTheDashboardCloses() {
        val a = Admin.login()
        val cm = a.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetworkInfo
        // Drops the network and broadcasts the change, then restores the same NetworkInfo and
        // broadcasts again, so the dashboard sees a disconnect and a reconnect.
        shadowOf(cm).setActiveNetworkInfo(null)
        Admin.app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        Admin.advance(250)
        shadowOf(cm).setActiveNetworkInfo(network)
        Admin.app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        Admin.advance(250)
        var before = polls()
        // Three trigger periods of clock. Three or four requests allow for one poll falling at an
        // edge of the window, while a second polling loop would roughly double the count.
        Admin.advance(3 * FirebaseConfig.triggerTime)
        // Lets requests already handed to background tasks finish and be counted, without running
        // the main looper on.
        AppHost.quiet()
        assertTrue("${polls() - before} polls", polls() - before in 3..4)
        // Closes the dashboard; closeFinished destroys it and settle drains pending work, so no
        // request may be counted after this.
        a.onBackPressed()
        AppHost.closeFinished()
        AppHost.settle()
        before = polls()
        Admin.advance(2 * FirebaseConfig.triggerTime)
        AppHost.quiet()
        assertEquals(before, polls())
    }

    @Test
    fun profileChangedOnTheServerReloadsProfileAndList() {
        val a = Admin.login()
        val meta = DataHelper.arrUserMeta
        val old = Admin.rows(a)[0]
        // Edits a school setting in the backend's seed, so the next dashboard poll reports a
        // changed profile.
        ParentSession.school("showOffTrip", "false")
        Admin.advance(FirebaseConfig.triggerTime) // the next poll tells the home to refresh
        // Identity check: the meta list must be replaced by a new object, not edited in place.
        Admin.waitFor { DataHelper.arrUserMeta !== meta }
        assertEquals("false", DataHelper.arrUserMeta!![0].schoolDetails.showOffTrip)
        // Waits for a new row object, because the reloaded list holds the same three vehicles.
        Admin.awaitList(a) { Admin.rows(a)[0] !== old }
        assertEquals(3, Admin.rows(a).size)
        assertEquals("03", Admin.text(a, R.id.txtAllVehicles))
    }

    @Test
    fun schoolSwitchEmptiesTheListThenShowsTheOtherSchool() {
        val a = Admin.login()
        Admin.pickSchool(a, 1, wait = false)
        assertEquals("Lakeview Academy", Admin.title(a, R.id.toolbarAdmin))
        // The picked position is also kept in preferences under schoolPosition.
        assertEquals(1, DataHelper.getDefaultsInt(a, "schoolPosition"))
        assertEquals(0, Admin.rows(a).size)
        assertTrue(Admin.shown(a, R.id.txtContext))
        assertEquals("Updating vehicles", Admin.text(a, R.id.txtContext))
        assertEquals(listOf("00", "00", "00", "00"), counters.map { Admin.text(a, it) })
        Admin.awaitList(a)
        AppHost.shot(a, "admin-school2")
        assertEquals(listOf("Bus KA01 AB 4455", "Bus KA01 AB 5566"), Admin.rows(a).map { it.name })
        assertEquals("02", Admin.text(a, R.id.txtAllVehicles))
        assertFalse(Admin.shown(a, R.id.txtContext))
    }

    @Test
    fun filterTabsAndSearchNarrowTheList() {
        val a = Admin.login()
        val tabs = listOf(R.id.lytOnTripProgress, R.id.lytOnTripCompleted, R.id.lytOffTrip, R.id.lytAllVehicles)
        // Pairs each tab with its counter: the counters minus the first, with the first appended,
        // line up as in progress, completed, off trip and then all.
        for ((tab, counter) in tabs.zip(counters.drop(1) + counters[0])) {
            Admin.click(a, tab)
            assertEquals(Admin.text(a, counter).toInt(), Admin.rows(a).size)
            // The context text shows exactly when the filtered list is empty.
            assertEquals(Admin.rows(a).isEmpty(), Admin.shown(a, R.id.txtContext))
        }
        // Lower-case search text still matches the upper-case name, so the match ignores case.
        a.findViewById<EditText>(R.id.etSearch).setText("ab 2345")
        assertEquals(listOf("Bus KA01 AB 2345"), Admin.rows(a).map { it.name })
        a.findViewById<EditText>(R.id.etSearch).setText("van")
        assertEquals(0, Admin.rows(a).size)
        assertTrue(Admin.shown(a, R.id.txtContext))
        assertEquals("No vehicle here", Admin.text(a, R.id.txtContext))
        // Lets the emptied list lay out before the screenshot.
        Admin.advance(100)
        AppHost.shot(a, "admin-search-none")
    }

    /** Counters, row marks and tabs for each status and flag; a tap with no network opens nothing. */
    @Test
    fun countersRowsAndTabsFollowEachStatus() {
        val a = Admin.login()
        // Builds one vehicle's JSON. A null covered writes "eta":null, so that row has no share
        // covered.
        fun v(id: String, status: String, sp: Int, offline: Boolean, stationary: Boolean, covered: String?) =
            """{"clientId":"$id","status":"$status","name":"Bus $id","location":{"lat":12.9,"lon":77.6,"sp":$sp},"distance":"2500",
               "offline":"$offline","stationary":"$stationary","onTripData":{"eta":${covered?.let { """{"covered":"$it","time":"0"}""" }}},"badgeCount":0}"""
        // Feeds a reply straight into the activity's handler, without the backend. Five vehicles
        // cover every status and both the offline and the stationary flag.
        a.vehicleListResponse("""{"status":"success","code":"200","data":[${listOf(v("A", "1", 30, false, false, "45.67"),
            v("B", "1", 0, false, true, "10"), v("C", "2", 0, true, false, null), v("D", "3", 0, false, true, null),
            v("E", "4", 20, false, false, "100")).joinToString(",")}]}""", "")
        // Five in all: in progress counts A, B and D (statuses 1 and 3), completed counts E, and
        // off trip counts C.
        assertEquals(listOf("05", "03", "01", "01"), counters.map { Admin.text(a, it) })
        assertFalse(Admin.shown(a, R.id.cardCount))
        // Speed 30 and distance "2500" read "30 kmph - 2.5 kms". Covered 45.67 shows rounded to
        // one decimal as 45.7%, while the progress bar takes the whole part, 45.
        assertEquals(listOf("Bus A", "30 kmph - 2.5 kms", "45.7%"), Admin.rowTexts(a, 0))
        assertEquals(45, Admin.row(a, 0).findViewById<ProgressBar>(R.id.progressBarTrip).progress)
        // Speed 0 with stationary true shows Stationary in place of a speed, and covered "10"
        // shows as 10% with no decimal.
        assertEquals(listOf("Bus B", "Stationary - 2.5 kms", "10%"), Admin.rowTexts(a, 1))
        assertEquals(listOf("Bus C", "Offline - 2.5 kms"), Admin.rowTexts(a, 2))
        // Status 3 with no eta: only the name is shown as text, together with the yet-to-start
        // mark.
        assertEquals("Bus D", Admin.rowTexts(a, 3)[0])
        assertTrue(Admin.row(a, 3).findViewById<View>(R.id.txtYetToStart).isShown)
        // Status 4 adds a Completed prefix and no share covered, even though covered is 100.
        assertEquals(listOf("Bus E", "Completed - 20 kmph - 2.5 kms"), Admin.rowTexts(a, 4))
        // Expected client ids for each tab, in list order.
        val tabs = mapOf(R.id.lytOnTripProgress to "ABD", R.id.lytOnTripCompleted to "E", R.id.lytOffTrip to "C", R.id.lytAllVehicles to "ABCDE")
        for ((tab, ids) in tabs) {
            Admin.click(a, tab)
            assertEquals(ids, Admin.rows(a).joinToString("") { it.clientId })
        }
        // a device that writes decimals with a comma shows the share covered all the same
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        try {
            a.vehicleListResponse("""{"status":"success","code":"200","data":[${v("A", "1", 30, false, false, "62.34")}]}""", "")
            // Under the German locale, 62.34 still shows as 62.3% and as 62 on the bar, as it does
            // under the default locale.
            assertEquals("62.3%", Admin.rowTexts(a, 0).last())
            assertEquals(62, Admin.row(a, 0).findViewById<ProgressBar>(R.id.progressBarTrip).progress)
        } finally {
            Locale.setDefault(locale)
        }
        // With no active network, tapping a row starts nothing and shows the no-network banner.
        shadowOf(a.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        Admin.row(a, 0).findViewById<View>(R.id.lytParent).performClick()
        assertNull(Admin.started())
        assertTrue(Admin.shown(a, R.id.txtNoNetworkAdmin))
    }

    @Test
    fun drawerOpensItsScreensAndLogoutReturnsToLogin() {
        val a = Admin.login()
        // Each drawer item starts its own screen; started() pops each intent, so each check sees
        // only the start from its own tap.
        for ((item, screen) in listOf(R.id.txtAbout to AboutUsActivity::class.java, R.id.txtNotifications to NotificationActivity::class.java,
                R.id.txtContactUs to ContactUsActivity::class.java, R.id.changePasssword to ChangePasswordActivity::class.java)) {
            Admin.click(a, item)
            assertEquals(screen.name, Admin.started().component!!.className)
        }
        // The dashboard is the current screen, so its item starts nothing.
        Admin.click(a, R.id.txtDashboard)
        assertNull(Admin.started())
        Admin.click(a, R.id.txtMyProfile)
        val profile = Admin.started()
        assertEquals(ProfileActivity::class.java.name, profile.component!!.className)
        // The profile intent carries the admin flag and the vehicle count, here the three seeded
        // vehicles.
        assertTrue(profile.getBooleanExtra("isAdmin", false))
        assertEquals(3, profile.getIntExtra("vehicleCount", 0))
        Admin.click(a, R.id.btnLogout)
        // Logout finishes on a reply, so the test waits until the login screen is started.
        Admin.waitFor { shadowOf(Admin.app).peekNextStartedActivity() != null }
        assertEquals(LoginWithMobileActivity::class.java.name, Admin.started().component!!.className)
        assertTrue(a.isFinishing)
        // Logout clears the token but keeps the device id set in boot.
        assertEquals("", DataHelper.getDefaults(a, "authToken"))
        assertEquals(Admin.DEVICE_ID, DataHelper.getDefaults(a, "DeviceId"))
    }
}
