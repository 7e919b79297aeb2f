/*
 * Tests of the parent home screen, built on ParentSession, a shared object that boots the app,
 * logs in parent 919900000001 and opens ParentMainActivity through an ActivityController. It
 * reaches private fields by reflection. It collects standard output lines starting with [backend]
 * so tests can count requests per path. It edits the Seed in BackendStandIn's private db field to
 * set vehicles' cycle phase, school flags and user data. Seed and remote-config edits must come
 * before open, and close pauses a screen so its polling stops. After each test, restore puts
 * remote config back.
 */
package com.oblevan.attendance

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.Spinner
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.oblevan.attendance.activity.*
import com.oblevan.attendance.fragment.ParentMapViewFragment
import com.oblevan.attendance.model.helper.DataHelper
import com.oblevan.attendance.model.helper.DatabaseHelper
import com.oblevan.attendance.model.helper.RequestManager
import com.oblevan.attendance.server.BackendStandIn
import com.oblevan.attendance.server.Seed
import com.oblevan.attendance.service.FirebaseConfig
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.io.PrintStream
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** The parent tests' session, stand-in state, clock and view lookups. */
object ParentSession {
    val app get() = RuntimeEnvironment.getApplication()
    /** The stand-in's request log ("[backend] POST /user/track/new -> 200"). */
    val log = CopyOnWriteArrayList<String>()

    /**
     * System.out is replaced once, when the object is first used; text passed to print that starts
     * with [backend] is added to log, and all output still reaches the console.
     */
    init {
        System.setOut(object : PrintStream(System.out, true) {
            override fun print(s: String?) { if (s?.startsWith("[backend]") == true) log.add(s); super.print(s) }
        })
    }

    /**
     * A target for RequestManager's reply method named "done". A null response is stored as "", so
     * body becomes non-null as soon as any reply arrives.
     */
    class Reply { var body: String? = null; fun done(r: String?, t: String?) { body = r ?: "" } }

    fun boot() {
        AppHost.boot()
        log.clear()
        // Every test starts from an empty local database, so no child or route choice from an
        // earlier test remains.
        DatabaseHelper.clearDatabase(app)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9a1c0e5b7d3f2468") // a device has one
        // A 360×640 dp screen gives every test the same layout for its views and shots.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp")
    }

    /** Remote config back to the defaults file. */
    fun restore() {
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.default_config)
        FirebaseConfig.applyRemoteConfig()
    }

    /** A remote config value, as activated by an earlier launch. */
    fun remote(key: String, value: String) {
        // Writes straight into the private defaults map and then re-applies, so the app reads the
        // value as if it had been fetched and activated.
        field<MutableMap<String, String>>(FirebaseRemoteConfig.getInstance(), "defaults")[key] = value
        FirebaseConfig.applyRemoteConfig()
    }

    /**
     * Matches a space, a slash and then the path, so "user/track/new" counts lines like "[backend]
     * POST /user/track/new -> 200".
     */
    fun calls(path: String) = log.count { it.contains(" /$path") }

    fun seed() = BackendStandIn::class.java.getDeclaredField("db").apply { isAccessible = true }.get(null) as Seed

    fun set(o: Any, name: String, v: Any?) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(o, v)

    /**
     * Edits the first school's details map in place, so the next request that reads it sees the
     * change.
     */
    @Suppress("UNCHECKED_CAST")
    fun school(key: String, v: Any) { (seed().schools[0].details as MutableMap<String, Any>)[key] = v }

    /** Puts the vehicle `min` minutes into its cycle (0: the trip starts). */
    fun phase(id: String, min: Int) {
        val v = seed().vehicles.first { it.id == id }
        // offsetMin is the current minute, moved by clockShift, minus min, taken modulo the whole
        // cycle of trip, return and park minutes; floorMod keeps it from 0 up to the cycle length
        // minus one. For a 60-minute cycle at minute 1000 with min 6, floorMod(994, 60) gives 34.
        val r = seed().routes.first { it.id == v.route }
        set(v, "offsetMin", Math.floorMod((System.currentTimeMillis() + BackendStandIn.clockShift) / 60000 - min, (r.tripMin + r.returnMin + r.parkMin).toLong()).toInt())
    }

    /** A session of parent 919900000001 through the app's own login call, as the login screen stores it. */
    fun login() {
        val reply = Reply()
        RequestManager.loginWithCredentials(reply, "done", JSONObject().put("mobileNumber", "919900000001").put("password", "parent1").toString())
        AppHost.waitFor { reply.body != null }
        // The token is read from data.token, so a reply without it, like the empty body of a
        // failed call, throws a JSONException here.
        DataHelper.setDefaults(app, "authToken", JSONObject(reply.body).getJSONObject("data").getString("token"))
        DataHelper.setDefaults(app, "isAdmin", "false")
    }

    fun idle(ms: Long) {
        // Moves the main looper's clock forward by ms and runs the delayed tasks that fall due,
        // then settles the work those tasks started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        AppHost.settle()
    }

    /**
     * Holds each opened screen's controller so that close can pause that same screen; close throws
     * if the screen wasn't opened here or was already closed.
     */
    private val screens = HashMap<Activity, ActivityController<*>>()

    /** Opens the parent home by its explicit intent; the profile is asked for 1 s after the start. */
    fun open(): ParentMainActivity {
        val c = Robolectric.buildActivity(ParentMainActivity::class.java, Intent(app, ParentMainActivity::class.java)).setup()
        screens[c.get()] = c
        idle(1000)
        return c.get()
    }

    /** The user leaves the screen: it pauses, and its map stops polling. */
    fun close(a: Activity) { screens.remove(a)!!.pause(); AppHost.settle() }

    /**
     * Searches the object's class and then each superclass, so private fields declared in a base
     * class are found too; throws NoSuchFieldException when none matches.
     */
    fun <T> field(o: Any, name: String): T {
        var c: Class<*>? = o.javaClass
        while (c != null) {
            c.declaredFields.find { it.name == name }?.let { @Suppress("UNCHECKED_CAST") return it.apply { isAccessible = true }.get(o) as T }
            c = c.superclass
        }
        throw NoSuchFieldException(name)
    }

    fun frag(a: ParentMainActivity) = a.supportFragmentManager.fragments.filterIsInstance<ParentMapViewFragment>().first()
    fun gmap(a: ParentMainActivity): GoogleMap = field(frag(a), "googleMap")
    /**
     * When several markers share the title, the one added last is returned.
     */
    fun marker(a: ParentMainActivity, title: String): Marker? = gmap(a).markers.lastOrNull { it.title == title }
    fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    fun shown(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
    fun click(a: Activity, id: Int) = click(a.window.decorView, id)
    fun click(v: View, id: Int) { v.findViewById<View>(id).performClick(); AppHost.settle() }
    /**
     * Takes the next started activity off the queue and returns its class, or null when nothing
     * was started.
     */
    fun started(): Class<*>? = shadowOf(app).nextStartedActivity?.component?.className?.let { Class.forName(it) }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ParentHomeTest {
    @After fun restore() = ParentSession.restore()

    @Test
    fun homeLoadsProfileChildRouteAndVersion(): Unit = with(ParentSession) {
        boot()
        // Goes through the real launcher and credentials screens, choosing India at picker item 1;
        // the login lands on ManualAttendanceActivity, and the parent home is then opened on its
        // own.
        AppHost.launch<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        AppHost.next()!!.findViewById<View>(R.id.txtLoginWithCredentials).performClick()
        val login = AppHost.next()!!
        login.findViewById<View>(R.id.countryCodePickerCredentials).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1) // India
        login.findViewById<EditText>(R.id.etMobileNumberCredentials).setText("9900000001")
        login.findViewById<EditText>(R.id.edtPassword).setText("parent1")
        click(login, R.id.btnLogin)
        assertEquals(ManualAttendanceActivity::class.java, started())
        val a = open()
        assertEquals("Riya Rao", text(a, R.id.txtChildName))
        assertEquals("5 A", text(a, R.id.txtClassStandard))
        assertEquals("Anil Rao", text(a, R.id.txtName))
        // Exactly one photo request for child C1 shows that starting the home fetches the photo
        // only once.
        assertEquals(1, calls("photo/C1"))
        assertEquals(1, a.findViewById<Spinner>(R.id.spinnerBus).adapter.count)
        assertEquals("Route 1 - Indiranagar", text(a, R.id.txtSpinnerTitle))
        assertEquals("Version 6.0", text(a, R.id.txtAppVersion))
        AppHost.shot(a, "parent_home")
    }

    @Test
    fun childPopupAndRouteSpinnerReloadTheMapAndAreKept(): Unit = with(ParentSession) {
        boot()
        (seed().students[0].vehicles as MutableList<String>).add("V3")
        // Adding V3 to the first student gives the route spinner two entries, and putting all
        // three vehicles 6 minutes into their cycles lets the bus marker check below find a
        // position.
        phase("V1", 6); phase("V2", 6); phase("V3", 6)
        login()
        var a = open()
        // currentId joins the vehicle and child ids, as in V1_C1 for vehicle V1 and child C1.
        assertEquals("V1_C1", field(frag(a), "currentId"))
        val spinner = a.findViewById<Spinner>(R.id.spinnerBus)
        assertEquals(2, spinner.adapter.count)
        spinner.setSelection(1)
        AppHost.settle()
        assertEquals("V3_C1", field(frag(a), "currentId"))
        // Picking a route stores its spinner index under routePosition.
        assertEquals(1, DataHelper.getDefaultsInt(app, "routePosition"))
        assertEquals("Route 3 - Ulsoor (drop)", text(a, R.id.txtSpinnerTitle))
        click(a, R.id.lytChildImage)
        val rv = field<PopupWindow>(a, "popupWindow").contentView.findViewById<RecyclerView>(R.id.recyclerViewTrip)
        rv.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), 0); rv.layout(0, 0, 600, 1000)
        // The popup's list is measured and laid out by hand so that the holder at position 1
        // exists and can be clicked.
        rv.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        AppHost.settle()
        assertEquals("Arjun Rao", text(a, R.id.txtChildName))
        assertEquals("V2_C2", field(frag(a), "currentId"))
        assertTrue(marker(a, "bus")!!.position.longitude < 77.636) // on route 2
        assertEquals(1, DataHelper.getDefaultsInt(app, "childPosition"))
        // Choosing another child stores childPosition 1 and resets the route to index 0.
        assertEquals(0, DataHelper.getDefaultsInt(app, "routePosition"))
        close(a)
        // A fresh open restores the stored child and its route from prefs.
        a = open()
        assertEquals("Arjun Rao", text(a, R.id.txtChildName))
        assertEquals("V2_C2", field(frag(a), "currentId"))
    }

    @Test
    fun helpTourShowsOnceAndPopupsFollowFlagsAndTimes(): Unit = with(ParentSession) {
        boot()
        login()
        val installs = app.getSharedPreferences("NeoTrackInstalls", 0)
        // The install time is set four days back; the ratings popup appears later in this test
        // once the update popup is gone.
        installs.edit().putLong("InstallTime", System.currentTimeMillis() - 4 * 86400000L).commit()
        // A remote app_version of 6.1, newer than the shown Version 6.0, brings up the update
        // popup.
        remote("app_version", "6.1")
        var a = open()
        val steps = listOf(R.id.child_layout, R.id.vehicle_layout, R.id.currentLocLayout, R.id.notificationLayout, R.id.moreOptionsLayout)
        // Each help step stays shown until it is clicked, and after the last click none remains.
        for (s in steps) { assertTrue(shown(a, s)); click(a, s) }
        assertTrue(steps.none { shown(a, it) })
        idle(4000)
        assertTrue(field<PopupWindow>(a, "popupWindowUpdate").isShowing)
        idle(5000)
        // After 9 s in total the ratings popup still hasn't been created while the update popup is
        // up.
        assertNull("rating popup over the update popup", field<PopupWindow?>(a, "popupWindowRatings"))
        click(field<PopupWindow>(a, "popupWindowUpdate").contentView, R.id.maybe_later)
        close(a)
        // Restoring the defaults takes the newer version away, so the second open has no update
        // popup, and the help tour, already seen, stays hidden.
        restore()
        a = open()
        assertTrue(steps.none { shown(a, it) })
        idle(10000)
        val rating = field<PopupWindow>(a, "popupWindowRatings")
        rating.contentView.findViewById<android.widget.RatingBar>(R.id.ratingBar).rating = 5f
        click(rating.contentView, R.id.submit_btn)
        // A 5-star rating opens a VIEW intent and records isRatingSubmitted in the installs prefs.
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
        assertTrue(installs.getBoolean("isRatingSubmitted", false))
        close(a)
        // Even with the submission eight days back, a top rating is not asked for again.
        installs.edit().putLong("ratingSubmittedDate", System.currentTimeMillis() - 8 * 86400000L).commit()
        a = open()
        idle(10000)
        assertNull("asked again after a top rating", field<PopupWindow?>(a, "popupWindowRatings"))
    }

    @Test
    fun offlineBannerAndRefreshWhenTheNetworkReturns(): Unit = with(ParentSession) {
        boot()
        phase("V1", 6)
        login()
        val a = open()
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val online = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        // Clearing the network and sending CONNECTIVITY_ACTION reaches the screen's receiver the
        // same way a real change would.
        cm.setActiveNetworkInfo(null)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION)); AppHost.settle()
        assertTrue(shown(a, R.id.txtNoNetwork))
        assertEquals("No internet connection!!", text(a, R.id.txtNoNetworkMsg))
        assertFalse(a.findViewById<View>(R.id.spinnerBus).isEnabled)
        val polls = calls("user/track/new")
        // Over 10 s offline, the poll count of user/track/new must not change.
        idle(10000)
        assertEquals(polls, calls("user/track/new"))
        cm.setActiveNetworkInfo(online)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION)); AppHost.settle()
        assertFalse(shown(a, R.id.txtNoNetwork))
        assertTrue(a.findViewById<View>(R.id.spinnerBus).isEnabled)
        // Reconnecting refreshes once right away, so exactly one more poll is logged.
        assertEquals(polls + 1, calls("user/track/new"))
    }

    @Test
    fun pushPreselectsItsChildAndRoute(): Unit = with(ParentSession) {
        boot()
        login()
        // The ids saved from a push select child C2 and vehicle V2 on open, and the user id pref
        // is emptied afterwards.
        DataHelper.setDefaults(app, "notification_userId", "C2")
        DataHelper.setDefaults(app, "notification_vehicleid", "V2")
        val a = open()
        assertEquals("Arjun Rao", text(a, R.id.txtChildName))
        assertEquals("V2_C2", field(frag(a), "currentId"))
        assertEquals(1, DataHelper.getDefaultsInt(app, "childPosition"))
        assertEquals("", DataHelper.getDefaults(app, "notification_userId"))
    }

    @Test
    fun drawerItemsOpenTheirScreensAndLogout(): Unit = with(ParentSession) {
        boot()
        login()
        var a = open()
        assertFalse(shown(a, R.id.txtOffers)) // not a Qatar account
        assertTrue(shown(a, R.id.txtGuardian))
        for ((id, screen) in listOf(R.id.txtAbout to AboutUsActivity::class.java, R.id.txtMyProfile to ProfileActivity::class.java,
                R.id.txtMyAttendance to AttendanceActivity::class.java, R.id.txtGuardian to GuardiansActivity::class.java,
                R.id.changePasssword to ChangePasswordActivity::class.java, R.id.txtNotifications to NotificationActivity::class.java,
                R.id.notiButton to NotificationActivity::class.java, R.id.txtContactUs to ContactUsActivity::class.java)) {
            click(a, id)
            assertEquals(screen, started())
        }
        // The dashboard item starts no activity.
        click(a, R.id.txtDashboard)
        assertNull(started())
        click(a, R.id.help)
        assertTrue(shown(a, R.id.overlayLayout) && shown(a, R.id.child_layoutHelp))
        // Five taps step through the help overlay and close it.
        repeat(5) { click(a, R.id.overlayLayout) }
        assertFalse(shown(a, R.id.overlayLayout))
        val token = DataHelper.getDefaults(app, "authToken")
        click(a, R.id.btnLogout)
        assertEquals(LoginWithMobileActivity::class.java, started())
        assertEquals("", DataHelper.getDefaults(app, "authToken"))
        val asked = calls("user/profile")
        // The old token is sent after logout, and the logged 401 shows the session was ended on
        // the server as well.
        RequestManager.profile(ParentSession.Reply(), "done", token)
        AppHost.waitFor { calls("user/profile") > asked }
        assertTrue(log.last { it.contains("/user/profile") }.endsWith("401"))
        close(a)
        set(seed().users[0], "countryCode", "QA")
        // With the user's country set to QA and show_guardians false, a new login shows Offers and
        // hides Guardian.
        remote("show_guardians", "false")
        login()
        a = open()
        assertFalse(shown(a, R.id.txtGuardian))
        click(a, R.id.txtOffers)
        assertEquals(OffersActivity::class.java, started())
    }

    @Test
    fun pinBoardingPointButtonFollowsTheSchoolFlag(): Unit = with(ParentSession) {
        boot()
        phase("V1", 6)
        login()
        var a = open()
        assertTrue(shown(a, R.id.btnPinBoardingPoint))
        click(a, R.id.btnPinBoardingPoint)
        assertEquals(PinBoardingPointActivity::class.java, started())
        close(a)
        // With showPinBP false in the school details, the next open hides the pin button.
        school("showPinBP", false)
        a = open()
        assertFalse(shown(a, R.id.btnPinBoardingPoint))
    }
}
