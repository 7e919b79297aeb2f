/*
 * Robolectric tests of the staff attendance screen and of a parent's attendance history, each
 * logging in from the launcher through the credentials screen against the backend that
 * AppHost.boot resets. boot also fakes a connected Wi-Fi network and leaves the connectivity
 * broadcast sticky, so receivers registered later still get a state. Staff cases go through
 * staff(), which waits for the class spinner and the delayed side menu. load then picks a class
 * and a section, waits until the activity has taken each pick, and fetches the students. Rows are
 * read from the laid-out RecyclerView children, so only attached rows are seen.
 */
package com.oblevan.attendance

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.provider.Settings
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.hbb20.CountryCodePicker
import com.oblevan.attendance.activity.AboutUsActivity
import com.oblevan.attendance.activity.AttendanceActivity
import com.oblevan.attendance.activity.ChangePasswordActivity
import com.oblevan.attendance.activity.ContactUsActivity
import com.oblevan.attendance.activity.LoginWithMobileActivity
import com.oblevan.attendance.activity.ManualAttendanceActivity
import com.oblevan.attendance.activity.ParentMainActivity
import com.oblevan.attendance.model.helper.DataHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Calendar

/** Staff attendance (ManualAttendanceActivity) and a parent's attendance history (AttendanceActivity). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AttendanceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The application's shadow, from which the intents the app started are read and popped.
     */
    private val started get() = shadowOf(app)

    /** Boots the stand-in; the connectivity broadcast is sticky, as Android keeps it. */
    private fun boot() {
        AppHost.boot()
        setOnline(true)
        // Sticky, so a receiver registered later, when a screen starts, still gets the current
        // state at once.
        app.sendStickyBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
    }

    private fun setOnline(online: Boolean) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val state = if (online) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED
        // Offline is a disconnected Wi-Fi NetworkInfo here, where AdminTest sets no active network
        // at all.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state))
    }

    /** Logs in from the launcher through the number + password screen; returns the screen the app opens. */
    private fun login(mobile: String, password: String, beforeNext: () -> Unit = {}): Activity {
        AppHost.launch<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        AppHost.next()!!.findViewById<View>(R.id.txtLoginWithCredentials).performClick()
        val creds = AppHost.next()!!
        creds.findViewById<CountryCodePicker>(R.id.countryCodePickerCredentials).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1) // India
        // The picker supplies 91, so a number given with that prefix loses it: 919900000004
        // becomes 9900000004.
        creds.findViewById<EditText>(R.id.etMobileNumberCredentials).setText(mobile.removePrefix("91"))
        creds.findViewById<EditText>(R.id.edtPassword).setText(password)
        creds.findViewById<View>(R.id.btnLogin).performClick()
        AppHost.waitFor { started.peekNextStartedActivity() != null }
        // Runs after the next screen is started but before it is created, so a test can cut the
        // network before that screen's first requests.
        beforeNext()
        return AppHost.next()!!
    }

    /** Runs the main looper past the screen's 1 s delayed start (the side menu). */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))

    private fun staff(): ManualAttendanceActivity {
        val a = login("919900000004", "staff1") as ManualAttendanceActivity
        // The class spinner gets an adapter only once the class list has arrived.
        AppHost.waitFor { a.findViewById<Spinner>(R.id.classAtt).adapter != null }
        settle()
        return a
    }

    private fun <T : View> ManualAttendanceActivity.v(id: Int) = findViewById<T>(id)
    private fun ManualAttendanceActivity.shown(id: Int) = v<View>(id).visibility == View.VISIBLE

    /** Picks class and section by position, taps Show students and waits for the list. */
    private fun ManualAttendanceActivity.load(cls: Int, sec: Int) {
        v<Spinner>(R.id.classAtt).setSelection(cls)
        // Waits until the activity's className field matches the picked item; the selection
        // callback runs on the looper, so the tap below would otherwise send the previous class.
        AppHost.waitFor { "Class $className" == v<Spinner>(R.id.classAtt).getItemAtPosition(cls) }
        v<Spinner>(R.id.sectionAtt).setSelection(sec)
        AppHost.waitFor { "Section $section" == v<Spinner>(R.id.sectionAtt).getItemAtPosition(sec) }
        v<View>(R.id.submitAtt).performClick()
        AppHost.waitFor { !shown(R.id.progressManualAttendance) }
        // A short extra idle so the fetched rows are laid out before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    private fun items(s: Spinner) = (0 until s.count).map { s.getItemAtPosition(it) }

    /** Each row of a list: name, and the mark it shows ("P" present, "A" absent, "-" none). */
    private fun rows(rv: RecyclerView) = (0 until rv.childCount).map { rv.getChildAt(it) }.map { r ->
        val mark = when {
            r.findViewById<View>(R.id.check).visibility == View.VISIBLE -> "P"
            r.findViewById<View>(R.id.uncheck).visibility == View.VISIBLE -> "A"
            else -> "-"
        }
        r.findViewById<TextView>(R.id.name).text.toString() + ":" + mark
    }

    private fun ManualAttendanceActivity.tap(row: Int) =
        v<RecyclerView>(R.id.manualAttendanceListUndef).getChildAt(row).findViewById<View>(R.id.checkTxt).performClick()

    private fun ManualAttendanceActivity.submit() {
        v<View>(R.id.btnSubmit).performClick()
        AppHost.waitFor { !shown(R.id.progressManualAttendance) }
    }

    @Test
    fun staffHomeNamesTheStaffAndListsTheClassesAndSections() {
        boot()
        val a = staff()
        AppHost.shot(a, "attendance-1-staff-home")
        assertEquals("Lakshmi Iyer", a.v<TextView>(R.id.txtName).text.toString())
        assertEquals(listOf("Class 5", "Class 6", "Class 7"), items(a.v(R.id.classAtt)))
        assertEquals(listOf("Section A", "Section B"), items(a.v(R.id.sectionAtt)))
        // No students are loaded yet, so the empty layout is shown.
        assertEquals(true, a.shown(R.id.emptyLayout))
        // the loading overlay is gone once both replies are in, and stays gone after the delayed start
        assertEquals(false, a.shown(R.id.progressManualAttendance))
    }

    @Test
    fun studentsLoadSplitIntoToMarkAndAutoMarked_submitOnlyWithAccess() {
        boot()
        val a = staff()
        a.load(0, 0) // class 5 A: Sara Khan has no bus; Riya and Kabir were marked by the bus
        AppHost.shot(a, "attendance-2-students")
        // Only students with no bus mark are left to mark; those the bus marked show as present in
        // the other list.
        assertEquals(listOf("Sara Khan:-"), rows(a.v(R.id.manualAttendanceListUndef)))
        assertEquals(listOf("Riya Rao:P", "Kabir Shah:P"), rows(a.v(R.id.manualAttendanceList)))
        assertEquals(true, a.shown(R.id.txtdef))
        assertEquals(true, a.shown(R.id.btnSubmit))
        a.load(1, 0) // class 6 A: no access
        assertEquals(listOf("Arjun Rao:P"), rows(a.v(R.id.manualAttendanceList)))
        assertEquals(false, a.shown(R.id.btnSubmit))
        a.load(1, 1) // class 6 B: access
        assertEquals(true, a.shown(R.id.btnSubmit))
        a.load(2, 0) // class 7 A: access to none of its sections
        assertEquals(false, a.shown(R.id.btnSubmit))
    }

    @Test
    fun markedAttendanceIsStoredAndShownAgain() {
        boot()
        val a = staff()
        a.load(0, 0)
        a.tap(0)
        a.tap(0) // unmarked -> present -> absent
        assertEquals(listOf("Sara Khan:A"), rows(a.v(R.id.manualAttendanceListUndef)))
        a.submit()
        assertEquals("Success", ShadowToast.getTextOfLatestToast())
        assertEquals(false, a.shown(R.id.btnSubmit))
        // Reloading the same class shows that the backend stored the marks, not just the screen.
        a.load(0, 0)
        AppHost.shot(a, "attendance-3-stored")
        assertEquals(listOf("Sara Khan:A"), rows(a.v(R.id.manualAttendanceListUndef)))
        assertEquals(listOf("Riya Rao:P", "Kabir Shah:P"), rows(a.v(R.id.manualAttendanceList)))
        // taken: no Submit, and taps no longer change a mark
        assertEquals(false, a.shown(R.id.btnSubmit))
        a.tap(0)
        assertEquals(listOf("Sara Khan:A"), rows(a.v(R.id.manualAttendanceListUndef)))
    }

    @Test
    fun submitWithAnUnmarkedStudentIsRefusedAndStoresNothing() {
        boot()
        val a = staff()
        a.load(0, 0)
        a.v<View>(R.id.btnSubmit).performClick()
        assertEquals("Mark attendance for all the students", ShadowToast.getTextOfLatestToast())
        assertEquals(true, a.shown(R.id.btnSubmit))
        // The reload still shows the student unmarked, so the refused submit stored nothing.
        a.load(0, 0)
        assertEquals(listOf("Sara Khan:-"), rows(a.v(R.id.manualAttendanceListUndef)))
        assertEquals(true, a.shown(R.id.btnSubmit))
    }

    @Test
    fun drawerOpensItsScreensAndLogsOut() {
        boot()
        val a = staff()
        // Drops intents left over from login, so each check sees only the start caused by its own
        // tap.
        started.clearNextStartedActivities()
        for ((id, screen) in listOf(R.id.txtAbout to AboutUsActivity::class.java, R.id.changePasssword to ChangePasswordActivity::class.java,
                R.id.txtContactUs to ContactUsActivity::class.java)) {
            a.v<View>(id).performClick()
            assertEquals(screen.name, started.nextStartedActivity.component!!.className)
        }
        a.v<View>(R.id.txtDashboard).performClick()
        assertNull(started.nextStartedActivity)
        a.v<View>(R.id.btnLogout).performClick()
        // Logout finishes the screen only after a reply, so the test waits for it.
        AppHost.waitFor { a.isFinishing }
        assertEquals(LoginWithMobileActivity::class.java.name, started.nextStartedActivity.component!!.className)
        assertEquals("", DataHelper.getDefaults(a, "authToken"))
    }

    @Test
    fun offlineShowsTheBanner_logoutWaits_andReconnectLoadsTheProfile() {
        boot()
        // The network is cut after login has started the staff screen but before that screen is
        // created.
        val a = login("919900000004", "staff1") { setOnline(false) } as ManualAttendanceActivity
        settle()
        AppHost.shot(a, "attendance-4-offline")
        assertEquals(true, a.shown(R.id.noNetwork))
        assertEquals("No internet connection!!", a.v<TextView>(R.id.noNetworkMsg).text.toString())
        started.clearNextStartedActivities()
        a.v<View>(R.id.btnLogout).performClick()
        // Half a second of clock for any pending logout step; the screen must still be open and
        // nothing may be started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(false, a.isFinishing)
        assertNull(started.nextStartedActivity)
        setOnline(true)
        // An ordinary broadcast of the restored network, after which the screen loads the profile
        // and the classes.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        AppHost.waitFor { a.v<Spinner>(R.id.classAtt).adapter != null }
        assertEquals(false, a.shown(R.id.noNetwork))
        assertEquals("Lakshmi Iyer", a.v<TextView>(R.id.txtName).text.toString())
    }

    @Test
    fun parentSeesEachChildsDaysForTheChosenDates() {
        boot()
        login("919900000001", "parent1")
        // The parent's login opens a screen that the test leaves alone; ParentMainActivity is
        // launched directly and is later covered by next().
        val parent = AppHost.launch<ParentMainActivity>(Intent(app, ParentMainActivity::class.java))
        settle()
        started.clearNextStartedActivities()
        parent.findViewById<View>(R.id.txtMyAttendance).performClick()
        val a = AppHost.next() as AttendanceActivity
        AppHost.waitFor { a.findViewById<View>(R.id.lytProgressAttendance).visibility == View.GONE }
        // Three days before today becomes the from date.
        val cal = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -3) }
        a.findViewById<View>(R.id.from).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(cal[Calendar.YEAR], cal[Calendar.MONTH], cal[Calendar.DAY_OF_MONTH])
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // One frame of looper time so the picked date is applied before the submit tap.
        AppHost.waitFor { true }
        a.findViewById<View>(R.id.submitAtt).performClick()
        AppHost.waitFor { a.findViewById<View>(R.id.lytProgressAttendance).visibility == View.GONE }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        AppHost.shot(a, "attendance-5-parent")
        // Formats the day back days before now as dd-MM-yyyy with the app's own helper, matching
        // the date text in the rows.
        fun day(back: Int) = DataHelper.convertTimeStampToDate("" + Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -back) }.timeInMillis, "dd-MM-yyyy")
        val blocks = a.findViewById<RecyclerView>(R.id.attendanceListAdap).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }.map { b ->
            val days = b.findViewById<RecyclerView>(R.id.attendanceList)
            b.findViewById<TextView>(R.id.nameAtt).text.toString() to (0 until days.childCount).map { days.getChildAt(it) }.map {
                it.findViewById<TextView>(R.id.date).text.toString() + " " + it.findViewById<TextView>(R.id.status).text
            }
        }
        // One block per child with its days in list order; the expected days count back from
        // today, so the seeded attendance must be dated relative to the current day.
        assertEquals(listOf("Riya Rao" to listOf("${day(2)} Present", "${day(1)} Present"), "Arjun Rao" to listOf("${day(1)} Absent")), blocks)
    }
}
