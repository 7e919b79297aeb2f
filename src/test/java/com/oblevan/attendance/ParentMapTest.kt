/*
 * Robolectric tests of the parent map for bus V1, each starting the home at a chosen minute of the
 * bus's cycle and then checking what the map fragment draws and holds. The fragment's private
 * route list and state are read by reflection. Markers and polylines are looked up on its map.
 * idle(10000) advances to the next poll, so its results can be compared with the tracks
 * DatabaseHelper has cached. Tests that close and reopen the home cover the path where the route
 * is rebuilt from that cache. ParentSession.restore runs after every test, because tests change
 * BackendStandIn.clockShift and school settings.
 */
package com.oblevan.attendance

import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.oblevan.attendance.activity.ParentMainActivity
import com.oblevan.attendance.model.Location
import com.oblevan.attendance.model.Type
import com.oblevan.attendance.model.helper.DataHelper
import com.oblevan.attendance.model.helper.DatabaseHelper
import com.oblevan.attendance.server.BackendStandIn
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ParentMapTest {
    @After fun restore() = ParentSession.restore()

    /**
     * The driven route the fragment holds, oldest first; each Location's ti is compared with the
     * timestamps of the cached tracks.
     */
    private fun route(a: ParentMainActivity) = ParentSession.field<ArrayList<Location>>(ParentSession.frag(a), "drivenTripRoutes")
    /**
     * The fragment's currentState: in these tests it is 1 while the bus is on a trip and 2 once it
     * is off trip.
     */
    private fun state(a: ParentMainActivity) = ParentSession.field<Int>(ParentSession.frag(a), "currentState")

    /** Opens the parent home with bus V1 `min` minutes into its cycle, the bus marker at rest. */
    private fun start(min: Int): ParentMainActivity = with(ParentSession) {
        boot()
        phase("V1", min)
        login()
        open().also { idle(1100) }
    }

    @Test
    fun onTripDrawsRouteBusEtaPanelsAndBadge(): Unit = with(ParentSession) {
        val a = start(6)
        // Six minutes into the cycle the bus is on a trip with seven driven points, and the bus
        // marker stands on the last one with its ETA window open.
        assertEquals(1, state(a))
        val points = route(a)
        assertEquals(7, points.size)
        // The driven route is the solid polyline (no dash pattern) and must carry at least the
        // seven route points; the dashed one is the reference route.
        assertTrue(gmap(a).polylines.any { it.pattern == null && it.points.size >= points.size })
        val bus = marker(a, "bus")!!
        assertEquals(points.last().lat, bus.position.latitude, 1e-6)
        assertTrue(bus.isInfoWindowShown)
        assertEquals("ETA", bus.infoWindow.findViewById<TextView>(R.id.txtInfoEtaLabel).text)
        assertTrue(bus.infoWindow.findViewById<TextView>(R.id.txtInfoEta).text.endsWith(" min"))
        assertEquals(12.9719, marker(a, "homeColor")!!.position.latitude, 1e-6)
        idle(10000) // the next poll (the route spinner's first callback may have emptied the panels)
        assertTrue(shown(a, R.id.lytProgress) && text(a, R.id.txtStartProgressTime).isNotEmpty())
        assertTrue(a.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount > 0)
        assertTrue(shown(a, R.id.cardCount))
        assertEquals("1", text(a, R.id.txtNotificationsCount))
        assertTrue(text(a, R.id.btnEtaTime).contains("is on trip"))
        assertTrue(shown(a, R.id.switchLayout))
        AppHost.shot(a, "parent_map_on_trip")
    }

    @Test
    fun cacheKeepsPointsAndKeyAndTheNextPollGetsOnlyNewerPoints(): Unit = with(ParentSession) {
        val a = start(5)
        // The route on screen must be exactly the cached ON_TRIP tracks, and the cache key must
        // equal the newest of their timestamps.
        val stored = DatabaseHelper.getTracks("V1_C1", Type.ON_TRIP).map { it.ti }
        assertEquals(stored, route(a).map { it.ti })
        assertEquals(stored.last(), DatabaseHelper.getReturnKey("V1_C1_key"))
        // With the backend clock 120000 ms ahead, the next poll adds exactly two points. The route
        // must equal the grown cache with nothing repeated, and the key must move to the new last
        // timestamp.
        BackendStandIn.clockShift = 120000
        idle(10000)
        val now = DatabaseHelper.getTracks("V1_C1", Type.ON_TRIP).map { it.ti }
        assertEquals(stored.size + 2, now.size)
        assertEquals(now, route(a).map { it.ti })
        assertEquals(now.last(), DatabaseHelper.getReturnKey("V1_C1_key"))
    }

    @Test
    fun reopenedTripShowsEachPointOnceAndItsOffTripPointsStayOffTrip(): Unit = with(ParentSession) {
        var a = start(4)
        close(a)
        BackendStandIn.clockShift = 120000
        a = open()
        // After reopening, the route comes from the cache and is then topped up. A list equal to
        // its own distinct() proves that no timestamp appears twice.
        val ti = route(a).map { it.ti }
        assertEquals(ti.distinct(), ti)
        assertEquals(DatabaseHelper.getTracks("V1_C1", Type.ON_TRIP).map { it.ti }, ti)
        BackendStandIn.clockShift = 600000 // the trip ended 2 min ago
        idle(10000)
        // Once the trip is over, the state turns to 2 and the route becomes the OFF_TRIP tracks
        // alone, with no on-trip point mixed in.
        assertEquals(2, state(a))
        val off = DatabaseHelper.getTracks("V1_C1", Type.OFF_TRIP).map { it.ti }
        assertTrue(off.isNotEmpty())
        assertEquals(off, route(a).map { it.ti })
        assertNotNull(marker(a, "bus"))
    }

    @Test
    fun offTripDrawsItsPointsAndHiddenOffTripShowsTrackingNotAvailable(): Unit = with(ParentSession) {
        var a = start(16)
        assertEquals(2, state(a))
        val points = route(a)
        // Sixteen minutes in, the bus is off trip with five points, and the bus marker sits on the
        // last of them.
        assertEquals(5, points.size)
        assertEquals(points.last().lon, marker(a, "bus")!!.position.longitude, 1e-6)
        assertTrue(shown(a, R.id.lytProgressEmpty))
        assertEquals("Bus KA01 AB 1234 is not on a trip now", text(a, R.id.lytProgressEmptyMessage))
        assertTrue(text(a, R.id.btnEtaTime).contains("returning"))
        AppHost.shot(a, "parent_map_off_trip")
        close(a)
        // With showOffTrip false, the reopened home hides the map and the action buttons and says
        // when the next trip starts.
        school("showOffTrip", "false")
        a = open()
        assertTrue(shown(a, R.id.hideMapLayout))
        assertEquals("Tracking is not available now", text(a, R.id.tracking_not_available))
        assertTrue(text(a, R.id.nextTripMsg).startsWith("Next trip starts at"))
        assertFalse(shown(a, R.id.buttonsLayout))
        // The map view lives in the fragment's layout, so it is looked up there. isShown is false
        // when the view or any of its parents is not visible.
        assertFalse(frag(a).view!!.findViewById<View>(R.id.mapView).isShown)
        AppHost.shot(a, "parent_map_hidden")
    }

    @Test
    fun referenceRouteIsFetchedOnceAndDrawnDashedWithEndPins(): Unit = with(ParentSession) {
        val a = start(6)
        // The reference route must be the only dashed polyline. It is 3 px wide, has one vertex
        // per REFERENCE track stored under _R1, and ends at the parking and grey school markers.
        val dashed = gmap(a).polylines.filter { it.pattern != null }
        assertEquals(1, dashed.size)
        assertEquals(3f, dashed[0].width)
        assertEquals(DatabaseHelper.getTracks("_R1", Type.REFERENCE).size, dashed[0].points.size)
        assertEquals(12.985, marker(a, "parking")!!.position.latitude, 1e-6)
        assertEquals(12.961, marker(a, "schoolGrey")!!.position.latitude, 1e-6)
        idle(10000)
        // One poll later the reference endpoint has still been called only once, and no second
        // dashed line has been drawn.
        assertEquals(1, calls("route/reference"))
        assertEquals(1, gmap(a).polylines.count { it.pattern != null })
    }

    @Test
    fun tripViewSwitchShowsEveryPointOfTheOtherViewAndTheBus(): Unit = with(ParentSession) {
        var a = start(6)
        val tripStart = route(a).first().ti
        click(a, R.id.switch_button)
        // The switch sets DataHelper.offTrip and shows the progress layout at once. The next poll
        // hides that layout, sets the state to 2 and loads the day's points.
        assertTrue(DataHelper.offTrip && shown(a, R.id.lytProgressMain))
        idle(10000)
        assertEquals(2, state(a))
        assertFalse(shown(a, R.id.lytProgressMain))
        // Today's midnight in the default time zone, which the first point of the full-day view
        // must carry.
        val midnight = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        assertEquals(midnight.timeInMillis, route(a).first().ti) // the full day
        assertNotNull(marker(a, "bus"))
        click(a, R.id.switch_button)
        idle(10000)
        assertEquals(1, state(a))
        assertEquals(tripStart, route(a).first().ti) // the whole current trip
        assertNotNull(marker(a, "bus"))
        close(a)
        // With show24x7 false, the reopened home offers no trip-view switch at all.
        school("show24x7", "false")
        a = open()
        assertFalse(shown(a, R.id.switchLayout))
    }

    @Test
    fun playbackMovesItsMarkerAlongTheDrivenRoute(): Unit = with(ParentSession) {
        var a = start(8)
        close(a)
        a = open() // reopened: the route comes from the cache
        idle(1100)
        assertTrue(shown(a, R.id.seekbarLayout))
        val points = route(a)
        val bar = a.findViewById<SeekBar>(R.id.seekBarParent)
        // The seek bar has one position per point, so N points give positions 0 to N-1.
        assertEquals(points.size - 1, bar.max)
        click(a, R.id.btnMyLocation)
        assertEquals(16f, gmap(a).cameraPosition.zoom)
        // touch places the event at fraction f of the bar's track, inside its padding. f = 0 is
        // position 0, and f = 1 is the last position, points.size - 1.
        fun touch(action: Int, f: Float) {
            val t = SystemClock.uptimeMillis()
            val x = bar.paddingLeft + f * (bar.width - bar.paddingLeft - bar.paddingRight)
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, bar.height / 2f, 0))
            AppHost.settle()
        }
        touch(MotionEvent.ACTION_DOWN, 0f)
        touch(MotionEvent.ACTION_MOVE, 0.5f)
        touch(MotionEvent.ACTION_MOVE, 1f)
        touch(MotionEvent.ACTION_UP, 1f)
        // The drag ends on the last point. The camera has zoomed out from 16 to the whole route,
        // and the single busLive marker stands on that point with its time shown as hh:mm aa.
        assertTrue("zoomed to the whole route", gmap(a).cameraPosition.zoom < 16f)
        assertEquals(points.last().lat, marker(a, "busLive")!!.position.latitude, 1e-6)
        assertEquals(DataHelper.convertTimeStampToDate(points.last().ti.toString(), "hh:mm aa"), text(a, R.id.seekbar_text).trim())
        assertEquals(1, gmap(a).markers.count { it.title == "busLive" })
    }

    @Test
    fun centreOnBusAndMapLayersAreAppliedAndKept(): Unit = with(ParentSession) {
        var a = start(6)
        click(a, R.id.btnMyLocation)
        // Centring puts the camera on the bus marker at zoom 16.
        assertEquals(marker(a, "bus")!!.position.latitude, gmap(a).cameraPosition.target.latitude, 1e-6)
        assertEquals(16f, gmap(a).cameraPosition.zoom)
        click(a, R.id.layers)
        assertTrue(shown(a, R.id.mapStyles))
        click(a, R.id.satelliteMap)
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, gmap(a).mapType)
        assertTrue(shown(a, R.id.satelliteMapSelect))
        // The chosen layer is stored in the selectedMapLayer preference (3 for satellite, 2 for
        // default, 1 for neotrackMap), and a reopened home applies the stored layer.
        val layer = { app.getSharedPreferences("NeoTrackInstalls", 0).getInt("selectedMapLayer", 0) }
        assertEquals(3, layer())
        click(a, R.id.defaultMap)
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, gmap(a).mapType)
        assertEquals(2, layer())
        click(a, R.id.neotrackMap)
        assertEquals(1, layer())
        click(a, R.id.satelliteMap)
        close(a)
        a = open()
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, gmap(a).mapType)
    }
}
