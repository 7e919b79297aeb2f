/*
 * Drives the admin vehicle map under Robolectric: it logs in, opens a vehicle's map, then checks
 * the map's shapes, texts and started intents. map() waits for the GoogleMap through getMapAsync,
 * and openHistory() runs the time-filter round trip by hand, delivering the filter's result back
 * to the map itself. Step order matters: the live draw settles before history clears the map, and
 * results arrive before polylines are awaited. Dates are checked against Calendar.getInstance(),
 * so each test assumes the day does not roll over while it runs.
 */
package com.oblevan.attendance

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.oblevan.attendance.activity.AdminMainActivity
import com.oblevan.attendance.activity.AdminMapActivity
import com.oblevan.attendance.activity.NotificationActivity
import com.oblevan.attendance.activity.TimeFilterActivity
import com.oblevan.attendance.model.helper.DataHelper
import com.oblevan.attendance.server.BackendStandIn
import com.oblevan.attendance.service.FirebaseConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AdminMapTest {
    private fun map(m: AdminMapActivity): GoogleMap {
        // The map arrives through a callback, so it is caught in a local and Admin.waitFor polls
        // until the callback has run.
        var g: GoogleMap? = null
        m.findViewById<MapView>(R.id.mapView).getMapAsync { g = it }
        Admin.waitFor { g != null }
        return g!!
    }

    /** A vehicle on trip: one of the first school's, else (their trips leave a gap) the second school's. */
    private fun openOnTrip(a: AdminMainActivity): AdminMapActivity {
        // The second school, index 1, is picked only when no row of the first school has status
        // "1", so the search below finds an on-trip row.
        if (Admin.rows(a).none { it.status == "1" }) Admin.pickSchool(a, 1)
        return Admin.openMap(a, Admin.rows(a).indexOfFirst { it.status == "1" })
    }

    /**
     * Clicks the row for hour h through the list's own adapter view; hours count from 1, so hour
     * 12 is row 11.
     */
    private fun pickHour(tf: TimeFilterActivity, h: Int) =
        tf.findViewById<ListView>(R.id.lvHours).let { it.performItemClick(it.adapter.getView(h - 1, null, it), h - 1, 0) }

    /** From a vehicle's map, the time filter applied after pick: by default as it opens, today 12:01 AM until 11:59 PM. */
    private fun openHistory(pick: (TimeFilterActivity) -> Unit = {}): AdminMapActivity {
        val m = Admin.openMap(Admin.login(), 0)
        AppHost.settle() // the live trip's last draw is done before the history clears the map
        Admin.click(m, R.id.btnTimeFilter)
        // The filter has to be started for a result with request code 1, and receiveResult below
        // replays that same intent.
        val req = shadowOf(m).nextStartedActivityForResult
        assertEquals(1, req.requestCode)
        val tf = AppHost.launch<TimeFilterActivity>(req.intent)
        AppHost.shot(tf, "admin-time-filter")
        pick(tf)
        Admin.click(tf, R.id.btnApply)
        assertTrue(tf.isFinishing)
        // Robolectric does not pass results between activities, so the filter's code and intent
        // are handed to the map here by hand.
        shadowOf(m).receiveResult(req.intent, shadowOf(tf).resultCode, shadowOf(tf).resultIntent)
        val g = map(m)
        Admin.waitFor { g.polylines.isNotEmpty() }
        return m
    }

    @Test
    fun vehicleMapShowsTheLiveTripAndIsPolled() {
        val m = openOnTrip(Admin.login())
        val g = map(m)
        // Two polylines and the speed text together show that both the reference and the live
        // replies have been drawn.
        Admin.waitFor { g.polylines.size >= 2 && Admin.shown(m, R.id.txtUserMessage) }
        AppHost.shot(m, "admin-map-on-trip")
        assertEquals(DataHelper.vehicleData!!.name, Admin.text(m, R.id.txtVehicleTitle))
        assertEquals("On Trip", Admin.text(m, R.id.txtType))
        assertTrue(Admin.shown(m, R.id.lytOnTrip))
        assertTrue(Admin.text(m, R.id.txtPercentage).matches(Regex("[0-9.]+%")))
        assertTrue(Admin.text(m, R.id.txtETATime).matches(Regex("\\d\\d:\\d\\d [AP]M")))
        assertTrue(Admin.text(m, R.id.btnEtaTimeAdmin).contains(" is on trip, "))
        assertTrue(Admin.text(m, R.id.txtKms).matches(Regex("Total Distance - [0-9.]+ kms")))
        assertTrue(Admin.text(m, R.id.txtUserMessage).matches(Regex("Speed - \\d+ kmph")))
        // A polyline with a dash pattern counts as the reference route, and one without a pattern
        // counts as the live route.
        assertTrue("reference route", g.polylines.any { it.pattern != null })
        assertTrue("live route", g.polylines.any { it.pattern == null })
        assertTrue(g.markers.any { it.title == "bus" })
        // Blanking the ETA text and then advancing the clock by FirebaseConfig.triggerTime shows
        // that a new reply refilled it.
        m.findViewById<TextView>(R.id.btnEtaTimeAdmin).text = ""
        Admin.advance(FirebaseConfig.triggerTime)
        Admin.waitFor { Admin.text(m, R.id.btnEtaTimeAdmin).isNotEmpty() }
    }

    @Test
    fun offlineVehicleMapSaysContactIsLostAndOffersNoCall() {
        val a = Admin.login()
        Admin.pickSchool(a, 1)
        // The second school holds a vehicle whose offline flag is the string "true".
        val m = Admin.openMap(a, Admin.rows(a).indexOfFirst { it.offline == "true" })
        AppHost.shot(m, "admin-map-offline")
        assertTrue(Admin.shown(m, R.id.txtNoNetworkAdminMap))
        assertTrue(Admin.text(m, R.id.txtNoNetworkMsgAdminMap).startsWith("Lost communication with vehicle. last updated "))
        assertFalse(Admin.shown(m, R.id.callBtn))
    }

    @Test
    fun callDriverOpensTheDiallerWithTheDriversNumber() {
        val m = Admin.openMap(Admin.login(), 0)
        assertTrue(Admin.shown(m, R.id.callBtn))
        Admin.click(m, R.id.callBtn)
        val dial = Admin.started()
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The dial URI keeps a space after tel: and carries the number with its plus sign and
        // country code.
        assertEquals("tel: +919811100001", dial.dataString)
    }

    @Test
    fun timeFilterDrawsTheHistoryOfTheWindowAndOfATappedDay() {
        val m = openHistory()
        val g = map(m)
        AppHost.shot(m, "admin-history")
        val today = Calendar.getInstance()
        // The label prints days in English as d MMMM yyyy, and both ends are today because the
        // default window lies inside one day.
        val day = SimpleDateFormat("d MMMM yyyy", Locale.ENGLISH).format(today.time)
        assertEquals("$day - $day", Admin.text(m, R.id.txtCalSelDate))
        assertTrue(Admin.shown(m, R.id.lytCalenderDates))
        val strip = m.findViewById<RecyclerView>(R.id.rvCalenderDates)
        assertEquals(7, strip.adapter!!.itemCount)
        var d = 0f
        // Sums di over every point and formats the total with milesAndKmsConversion for IN, so the
        // label must equal that text exactly.
        m.pathLocation.forEach { d += it.di }
        Admin.waitFor { Admin.text(m, R.id.txtKms) == "Total Distance - " + DataHelper.milesAndKmsConversion("IN", d.toString()) }
        // a padding day does nothing; today draws the whole day
        Admin.item(strip, 0).findViewById<View>(R.id.txtDate).performClick()
        Admin.item(strip, 0)
        assertEquals("$day - $day", Admin.text(m, R.id.txtCalSelDate))
        Admin.item(strip, 3).findViewById<View>(R.id.txtDate).performClick()
        Admin.item(strip, 3)
        // Tapping today narrows the label from a from-to range to a single day.
        assertEquals(day, Admin.text(m, R.id.txtCalSelDate))
        Admin.waitFor { g.polylines.isNotEmpty() }
        // Tomorrow has no points, so setDate ends in the empty-history toast instead of a draw.
        m.setDate((today.clone() as Calendar).apply { add(Calendar.DATE, 1) }.time)
        Admin.waitFor { ShadowToast.getTextOfLatestToast() == "No Data for given time" }
    }

    @Test
    fun timeFilterInTheNoonHourDrawsThatHour() {
        val m = openHistory { tf ->
            BackendStandIn.clockShift = 86_400_000L // for the buses, today is over
            Admin.click(tf, R.id.txtFromTime)
            // PM is clicked once, before the first hour, and the until field keeps it; the from
            // time takes minute 01 and the until time takes minute 59.
            Admin.click(tf, R.id.txtPM)
            pickHour(tf, 12)
            Admin.click(tf, R.id.txtUntilTime)
            pickHour(tf, 12)
            assertEquals(listOf("12:01\tPM", "12:59\tPM"), listOf(Admin.text(tf, R.id.txtFromTime), Admin.text(tf, R.id.txtUntilTime)))
        }
        // The window runs from 12:01:00.000 today to 58 minutes later, 12:59, so every ti must
        // fall within from plus 3,480,000 ms.
        val from = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 12); set(Calendar.MINUTE, 1); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        assertTrue(m.pathLocation.isNotEmpty())
        assertTrue(m.pathLocation.all { it.ti in from..from + 58 * 60_000L })
    }

    @Test
    fun replaySeekBarMovesTheMarkerWithTimeSpeedAndDistance() {
        val m = openHistory()
        val g = map(m)
        val path = m.pathLocation
        val seek = m.findViewById<SeekBar>(R.id.seekBar)
        // The bar's max equals the point count, so a progress value indexes path directly.
        assertEquals(path.size, seek.max)
        val n = path.size / 2
        seek.progress = n
        var d = 0f
        // The distance at progress n sums di for the points before n only; for example, n = 5 adds
        // indices 0 to 4.
        for (j in 0 until n) d += path[j].di
        Admin.waitFor { Admin.text(m, R.id.txtTotalDistance) == DataHelper.milesAndKmsConversion("IN", d.toString()) }
        AppHost.shot(m, "admin-replay")
        val p = path[n]
        assertEquals(DataHelper.convertTimeStampToDate(p.ti.toString(), "hh:mm aa") + " - ", Admin.text(m, R.id.txtDuration))
        assertEquals(if (p.sp < 1) "00" else p.sp.toString(), Admin.text(m, R.id.txtKm))
        // single fails unless there is exactly one busLive marker, so the replay moves one marker
        // instead of adding new ones.
        val bus = g.markers.single { it.title == "busLive" }.position
        assertEquals(p.lat, bus.latitude, 1e-9)
        assertEquals(p.lon, bus.longitude, 1e-9)
    }

    @Test
    fun tripViewToggleCentreOnBusAndNotifications() {
        val a = Admin.login()
        // maxOf falls back to row 0 when no vehicle is on trip, and the switch is then expected to
        // be hidden.
        val i = maxOf(0, Admin.rows(a).indexOfFirst { it.status == "1" })
        val onTrip = Admin.rows(a)[i].status == "1"
        val m = Admin.openMap(a, i)
        assertEquals(onTrip, Admin.shown(m, R.id.switch_button_admin)) // Greenfield tracks round the clock
        Admin.click(m, R.id.switch_button_admin)
        // The switch sets the shared DataHelper.offTrip flag at once, before any reply arrives,
        // while a progress layer reports the change.
        assertTrue(DataHelper.offTrip)
        assertEquals("Please wait.. Switching to OffTrip", Admin.text(m, R.id.txtLoading))
        assertTrue(Admin.shown(m, R.id.lytProgressAdminMap))
        Admin.advance(FirebaseConfig.triggerTime)
        Admin.waitFor { !Admin.shown(m, R.id.lytProgressAdminMap) }
        assertEquals("Off Trip", Admin.text(m, R.id.txtType))
        val g = map(m)
        AppHost.settle() // the replies on their way are drawn; the bus slides to the last point
        Admin.click(m, R.id.btnMyLocationAdmin)
        val bus = m.pathLocation.last()
        assertEquals(bus.lat, g.cameraPosition.target.latitude, 1e-9)
        assertEquals(bus.lon, g.cameraPosition.target.longitude, 1e-9)
        assertTrue(Admin.shown(m, R.id.notiColorAdmin))
        Admin.click(m, R.id.notiButtonAdmin)
        assertEquals(NotificationActivity::class.java.name, Admin.started().component!!.className)
        assertFalse(Admin.shown(m, R.id.notiColorAdmin))
    }

    @Test
    fun timeFilterKeepsTheTappedFieldsTimeAndYearAndWantsTheStartFirst() {
        Admin.boot()
        val tf = AppHost.launch<TimeFilterActivity>(Intent(Admin.app, TimeFilterActivity::class.java))
        val month = Admin.text(tf, R.id.calendar_date_display)
        Admin.click(tf, R.id.txtUntilTime)
        // No half is clicked before the until hour, yet hour 10 reads as 10:59 PM.
        pickHour(tf, 10)
        assertEquals("10:59\tPM", Admin.text(tf, R.id.txtUntilTime))
        Admin.click(tf, R.id.txtFromTime)
        Admin.click(tf, R.id.txtPM)
        pickHour(tf, 11)
        assertEquals("11:01\tPM", Admin.text(tf, R.id.txtFromTime))
        // An 11:01 PM start after a 10:59 PM end on the same day is refused with a toast, and the
        // filter stays open.
        Admin.click(tf, R.id.btnApply)
        assertEquals("End date should be after start date!!!", ShadowToast.getTextOfLatestToast())
        assertFalse(tf.isFinishing)
        // Twelve forward clicks move the shown month a year ahead, and tapping the from field
        // brings the calendar back to the start's month and year.
        repeat(12) { Admin.click(tf, R.id.calendar_next_button) }
        Admin.click(tf, R.id.txtFromDate)
        assertEquals(month, Admin.text(tf, R.id.calendar_date_display))
    }
}
