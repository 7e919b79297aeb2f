/*
 * Robolectric tests of pinning a parent's boarding point on a route map, reached from the parent
 * home after a number-and-password login. openPin taps the home's pin button and waits for the
 * screen's map, which is read by reflection from PinBoardingViewFragment. loadRoute chooses the
 * morning or evening route and waits for its polyline and an address. drag sends a finger gesture
 * to the MapView so the pin moves and snaps. Positions are compared in metres with
 * Location.distanceBetween, and saved points are checked in DataHelper.arrUserMeta after the home
 * reloads the profile.
 */
package com.oblevan.attendance

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.oblevan.attendance.activity.ParentMainActivity
import com.oblevan.attendance.activity.PinBoardingPointActivity
import com.oblevan.attendance.fragment.PinBoardingViewFragment
import com.oblevan.attendance.model.helper.DataHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PinBoardingPointTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The address text until an address arrives; loadRoute waits for it to be replaced.
     */
    private val hint = "Move the map to place the pin at your stop"

    /** Parent 1 logs in (number and password), the parent home opens by its intent and loads the profile. */
    private fun parentHome(): ParentMainActivity {
        AppHost.launch<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        AppHost.next()!!.findViewById<View>(R.id.txtLoginWithCredentials).performClick()
        val cred = AppHost.next()!!
        cred.findViewById<View>(R.id.countryCodePickerCredentials).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1) // India
        cred.findViewById<EditText>(R.id.etMobileNumberCredentials).setText("9900000001")
        cred.findViewById<EditText>(R.id.edtPassword).setText("parent1")
        cred.findViewById<View>(R.id.btnLogin).performClick()
        AppHost.waitFor { shadowOf(app).nextStartedActivity != null } // the code's own home for non-admins
        return openHome()
    }

    private fun openHome(): ParentMainActivity {
        // Clearing the profile first lets the wait below tell this home's load from any earlier
        // one.
        DataHelper.arrUserMeta = null
        val home = AppHost.launch<ParentMainActivity>(Intent(app, ParentMainActivity::class.java))
        AppHost.waitFor { DataHelper.arrUserMeta != null }
        return home
    }

    /** The home's pin button, then the screen it starts, with its map ready. */
    private fun openPin(home: ParentMainActivity): PinBoardingPointActivity {
        home.findViewById<View>(R.id.btnPinBoardingPoint).performClick()
        val pin = AppHost.next() as PinBoardingPointActivity
        AppHost.waitFor { map(pin) != null }
        return pin
    }

    private fun map(a: PinBoardingPointActivity): GoogleMap? {
        // Null until the container holds the fragment. After that, the result stays null until the
        // fragment's private googleMap field is set, which openPin waits for.
        val f = a.supportFragmentManager.findFragmentById(R.id.lytBoardingMapContainer) ?: return null
        return PinBoardingViewFragment::class.java.getDeclaredField("googleMap").apply { isAccessible = true }.get(f) as GoogleMap?
    }

    private fun pin(a: PinBoardingPointActivity) = map(a)!!.markers.single { it.title == "Boarding Point" }.position
    private fun address(a: PinBoardingPointActivity) = a.findViewById<TextView>(R.id.txtAddress).text.toString()

    /** Chooses the route and taps OK; waits for the route, the pin and its address. */
    private fun loadRoute(a: PinBoardingPointActivity, route: Int) {
        a.findViewById<View>(route).performClick()
        a.findViewById<View>(R.id.ok).performClick()
        AppHost.waitFor { map(a)!!.polylines.isNotEmpty() && address(a) != hint }
    }

    /** A finger drag on the map by (dx, dy) pixels; waits until the pin has settled. */
    private fun drag(a: PinBoardingPointActivity, dx: Float, dy: Float) {
        val mv = a.findViewById<MapView>(R.id.mapView)
        val t = SystemClock.uptimeMillis()
        // The gesture starts at the map's centre and moves to half and then the full offset at 10
        // ms steps, lifting at 30 ms. Moving the finger down by dy drags the map down, so the
        // point under the fixed centre lies further north.
        val x = mv.width / 2f
        val y = mv.height / 2f
        for ((i, f) in listOf(0f, 0.5f, 1f).withIndex()) {
            val action = if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE
            mv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, x + dx * f, y + dy * f, 0))
        }
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x + dx, y + dy, 0))
        // The waits on either side of the pause give pending main-thread work its turn before and
        // after the address replies.
        AppHost.waitFor { true }
        Thread.sleep(300) // address replies
        AppHost.waitFor { true }
    }

    private fun metres(a: LatLng, lat: Double, lon: Double): Float {
        // distanceBetween writes the distance in metres to r[0]; one slot is enough because no
        // bearings are asked for.
        val r = FloatArray(1)
        Location.distanceBetween(a.latitude, a.longitude, lat, lon, r)
        return r[0]
    }

    @Test
    fun pinsTheBoardingPointFromTheParentHome() {
        AppHost.boot()
        val a = openPin(parentHome())
        loadRoute(a, R.id.evening)
        // Once a route is loaded, the route chooser is hidden.
        assertEquals(View.GONE, a.findViewById<View>(R.id.routeSelectionLayout).visibility)
        val m = map(a)!!
        val route = m.polylines.single().points
        val home = m.markers.single { it.title == "homeGrey" }.position
        val school = m.markers.single { it.title == "schoolGrey" }.position
        // The grey home and school markers must sit on the first and last vertex of the route
        // polyline, each within a metre of the expected coordinates.
        assertTrue(metres(home, 12.985, 77.64) < 1 && home == route.first())
        assertTrue(metres(school, 12.961, 77.6387) < 1 && school == route.last())
        // the saved point (by 100 Feet Road), snapped to the nearest stop of the route
        assertTrue(metres(pin(a), 12.9719, 77.6412) < 60 && pin(a) in route)
        assertEquals("100 Feet Road, Indiranagar, Bengaluru 560038", address(a)) // the geocoder's first, most precise result
        AppHost.shot(a, "pin_loaded")

        drag(a, 0f, 150f) // about 700 m north along the route, by HAL 2nd Stage
        val moved = pin(a)
        assertTrue(moved in route && metres(moved, 12.9784, 77.6408) < 150)
        assertEquals("HAL 2nd Stage, Indiranagar, Bengaluru 560008", address(a))
        // Saving sends the moved pin, and the test goes on only after the confirming toast.
        a.findViewById<View>(R.id.btnSave).performClick()
        AppHost.waitFor { ShadowToast.getTextOfLatestToast() == "Boarding point saved" }
        AppHost.shot(a, "pin_saved")
        // back on the home, its next poll finds the profile changed, and the home reloads it on its own
        val meta = DataHelper.arrUserMeta
        a.findViewById<View>(R.id.btnBackPinPoint).performClick()
        val h = AppHost.back() as ParentMainActivity
        AppHost.waitFor { DataHelper.arrUserMeta !== meta }
        // the stop itself is saved, to the last decimal the route gave
        assertEquals(moved.latitude, DataHelper.arrUserMeta!![0].boardingPoints[1].lat.toDouble(), 0.0)
        assertEquals(moved.longitude, DataHelper.arrUserMeta!![0].boardingPoints[1].lon.toDouble(), 0.0)
        // the morning trip's pin stands at the morning point, not at the evening one just saved
        val b = openPin(h)
        loadRoute(b, R.id.morning)
        assertTrue(metres(pin(b), 12.9719, 77.6412) < 60)
    }

    @Test
    fun okWithNoRouteAsksForOneAndSaveBeforeARouteSendsNothing() {
        AppHost.boot()
        val a = openPin(parentHome())
        // Save is tapped while the route chooser is still open, then OK with no route chosen. The
        // single toast counted is the request for a route, so Save showed none.
        a.findViewById<View>(R.id.btnSave).performClick()
        a.findViewById<View>(R.id.ok).performClick()
        AppHost.waitFor { true }
        assertEquals("Please select a route!", ShadowToast.getTextOfLatestToast())
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.routeSelectionLayout).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.lytBoarding).visibility)
        // Without a route, no pin and no end markers are placed on the map.
        assertTrue(map(a)!!.markers.isEmpty())
    }

    @Test
    fun aPinMovedBeyond500mOfTheRouteGoesBackToTheLastPoint() {
        AppHost.boot()
        val a = openPin(parentHome())
        loadRoute(a, R.id.morning)
        val last = pin(a)
        drag(a, 0f, 60f) // under 500 m along the route: snaps to another stop
        val snapped = pin(a)
        assertTrue(snapped != last && snapped in map(a)!!.polylines.single().points)
        drag(a, -200f, 0f) // about 900 m east, off the route
        // After the move off the route, the pin is back within a metre of the stop it last snapped
        // to.
        assertTrue(metres(pin(a), snapped.latitude, snapped.longitude) < 1)
        AppHost.shot(a, "pin_back")
    }
}
