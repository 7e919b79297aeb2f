/*
 * Shows a vehicle's routes and live position on a Google map in a fragment that other map screens
 * extend. getMapData sends a tracking request, and onUserTrackingDataReady, which is empty here,
 * is the hook a subclass overrides to handle the reply. Reference routes come back through
 * getReferenceRoutes and referenceRoutes. Each batch of points goes through MapDrawTask: on a
 * background thread it merges the batch into a shared list and saves it, then on the main thread
 * it draws a polyline, updates the zoom bounds and calls addMarker. The flags mapReady, appInFg,
 * isLoaded and isRefRouteLoading decide when a request may be sent, and mapType picks between
 * ParentMainActivity and AdminMapActivity behaviour.
 */
package com.oblevan.attendance.fragment

import android.animation.ValueAnimator
import android.app.Activity
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.crashlytics.android.Crashlytics
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Dash
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.PatternItem
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.GsonBuilder
import com.oblevan.attendance.R
import com.oblevan.attendance.activity.AdminMapActivity
import com.oblevan.attendance.activity.ParentMainActivity
import com.oblevan.attendance.model.InfoWindow
import com.oblevan.attendance.model.Location
import com.oblevan.attendance.model.Markers
import com.oblevan.attendance.model.RouteRef
import com.oblevan.attendance.model.Type
import com.oblevan.attendance.model.helper.Constants.TAG
import com.oblevan.attendance.model.helper.DataHelper
import com.oblevan.attendance.model.helper.DatabaseHelper
import com.oblevan.attendance.model.helper.LatLngInterpolator
import com.oblevan.attendance.model.helper.RequestManager
import com.oblevan.attendance.service.CustomInfoWindowGoogleMap
import com.oblevan.attendance.service.FirebaseConfig

import java.sql.Timestamp
import java.util.ArrayList
import java.util.Arrays
import java.util.Calendar
import java.util.Collections
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Hosts a MapView and forwards every fragment lifecycle call to it. Branches for "parent" cast the
 * context to ParentMainActivity and branches for "admin" cast it to AdminMapActivity, so each
 * branch works only with that host. A subclass can override loadData, getMapData, addMarker,
 * removeAllMarkers and onUserTrackingDataReady.
 */
open class BaseMapFragment : Fragment(), OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    /**
     * Activity passed to loadData. getMapData falls back to it when context is null, as it is
     * while the fragment is detached.
     */
    private var hostActivity: Activity? = null

    /**
     * The embedded MapView. The onCreateView, save-state and lifecycle overrides forward their
     * calls to it, as a MapView needs from its host.
     */
    private var mMap: MapView? = null

    /**
     * Both are lateinit, and the traffic toggle reads them without a guard during an ON_TRIP or
     * OFF_TRIP route, so they must be assigned before that button is used. The toggle rebuilds
     * arrDataTotal as drivenTripRoutes followed by arrCurrentData.
     */
    lateinit var arrDataTotal : ArrayList<Location>
    lateinit var arrCurrentData: Array<Location>

    /**
     * Last vehicle heading in degrees, set by the ON_TRIP branch of addMarker. setEtaOverBusAngle
     * combines it with the camera bearing to place the ETA window.
     */
    var angle = 0.0f
    /**
     * Type of the batch that MapDrawTask.onPreExecute started most recently. The traffic toggle
     * rebuilds the route line only when it is ON_TRIP or OFF_TRIP.
     */
    var routeType: Type? = null
    /**
     * Camera bearing seen by the previous setEtaOverBusAngle call.
     */
    var prevCameraAngle = 0.0f

    /**
     * Bus marker at the newest point of the driven trip. addMarker replaces it for every live or
     * history batch, and removeAllMarkers sets it to null.
     */
    var drivenTripMarkerEnd: Marker? = null
    private var drivenTripMarkerStart: Marker? = null

    /**
     * Start and end markers of the reference route, replaced by each REFERENCE call to addMarker.
     */
    private var refRouteMarkerEnd: Marker? = null
    private var refRouteMarkerStart: Marker? = null

    /**
     * Copied from the drawRoute flag of the latest draw task. When it is false, the traffic toggle
     * changes the line options but adds no polyline.
     */
    var drawRouteMap = false

    /**
     * Bounds of the last route passed to zoomRoute. zoomToFullRoute fits the camera to them and
     * does nothing while they are null.
     */
    var latLngBounds: LatLngBounds? = null

    /**
     * polyline is the line added while traffic is on and polylineDef the one added while it is
     * off. Each toggle removes the other line before adding its own.
     */
    var polyline: Polyline? = null
    var polylineDef: Polyline? = null

    /**
     * Dash style for reference routes: a 7 px gap followed by a 25 px dash, repeated along the
     * line.
     */
    private var PATTERN_POLYLINE_DASH: List<PatternItem> = Arrays.asList(Gap(7f), Dash(25f))

    /**
     * Passed to MapDrawTask as its changed flag. When true, the task shows the loading text before
     * drawing.
     */
    internal var isChanged = false

    /**
     * In-memory points of the reference route, the driven trip and the history trip. MapDrawTask
     * appends to them on a background thread, so every clear or fill takes the list's own lock.
     */
    internal var refTripRoutes = ArrayList<Location>()
    internal var drivenTripRoutes = ArrayList<Location>()
    internal var historyRoutes = ArrayList<Location>()

    /**
     * Position shown as an OFF_TRIP bus marker in onMapReady when no driven-trip points are
     * present yet.
     */
    internal var initialLocation: Location? = null

    /**
     * loadData stores routeId with the user id appended. getMapData overwrites it with whatever id
     * it is called with.
     */
    internal var routeId = ""
    internal var userId = ""
    internal var userMessage = ""
    internal var etaMessage = ""
    internal var lastContactTime: Long = 0
    /**
     * The value 1 picks a parking-to-school set of reference icons and a home icon for the history
     * start. Any other value picks the reverse set.
     */
    internal var tripType = 1

    /**
     * Id polled by the timer in parent mode, used in place of routeId.
     */
    internal var currentId = ""
    /**
     * The code checks it against "parent" and "admin". Any other value skips both sets of
     * host-specific calls.
     */
    internal var mapType = ""

    /**
     * Set by every camera movement the listener reports and by goToMyLocation. Once it is true,
     * addMarker stops fitting the camera to the whole route.
     */
    var zoomLevelChanged = false

    internal var googleMap: GoogleMap? = null

    /**
     * Upper zoom limit, applied through setMaxZoomPreference in onMapReady.
     */
    private var maxZoomLevel = 19.5f
    /**
     * Latest bus position, kept for goToMyLocation. The OFF_TRIP, ON_TRIP and HISTORY branches of
     * addMarker assign it.
     */
    private lateinit var dest: LatLng

    /**
     * Bus position from the previous moveCameraToPosition call, used to detect the moment the bus
     * leaves the view.
     */
    private lateinit var prevPosition: LatLng
    /**
     * Fallback used when the camera zoom is 10 or lower. Each recentering updates it to the zoom
     * it used.
     */
    private var zoomLevel = 16.0f

    /**
     * Set at the end of onMapReady. getMapData sends nothing until it is true.
     */
    internal var mapReady = false

    /**
     * Collects every ON_TRIP and OFF_TRIP point drawn since the last clearMap, so that zoomRoute
     * fits the whole driven trip and not just one batch.
     */
    var lineOptionsOld: PolylineOptions? = PolylineOptions().geodesic(true)
    /**
     * Line options that the traffic toggle rebuilds each time it is pressed.
     */
    var lineOptionsTraffic: PolylineOptions? =
        PolylineOptions().geodesic(true)

    /**
     * Passes the bundle to the MapView as well, so the map's own state is saved with the fragment.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        mMap?.onSaveInstanceState(outState)
    }

    /**
     * Empties the route lists and makes a new Handler on the main thread, so runnables posted by
     * startTimer run there. getMapAsync later calls onMapReady. drivenTripLocation starts empty,
     * which lets onMapReady show initialLocation.
     */
    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View? = inflater?.inflate(R.layout.fragment_map, container, false)

        clearRoutes()

        handler = Handler()

        mMap = view?.findViewById<View>(R.id.mapView) as MapView
        mMap?.onCreate(savedInstanceState)
        mMap?.getMapAsync(this)

        drivenTripLocation = arrayOf()

        return view
    }

    /**
     * Runs once the map is loaded. It wires the listeners, restores the saved layer in parent mode
     * and places the initial marker. It then calls appComesForeground, which sends the first
     * tracking request because mapReady is now true.
     */
    override fun onMapReady(map: GoogleMap?) {

        googleMap = map
        if (mMap == null) {
            Toast.makeText(context, "Sorry! unable to create map", Toast.LENGTH_SHORT).show()
        } else {

            if (mapType == "parent") {
                googleMap?.setOnMapClickListener(object : GoogleMap.OnMapClickListener {
                    override fun onMapClick(latLng: LatLng) {

                        (context as ParentMainActivity).closeSidePanel()
                    }

                })

                // In parent mode the map fills its parent except for 90 dp at the bottom, which
                // DataHelper.toDip converts to pixels.
                val lp = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                // leave 90dp free at the bottom of the map
                lp.setMargins(0, 0, 0, DataHelper.toDip(requireContext(), 90f).toInt())
                // assign the layout parameters to the map view
                val mapView = requireView().findViewById<MapView>(R.id.mapView)
                mapView.setLayoutParams(lp)

            }
            // Marker taps go to onMarkerClick below. Info window contents come from
            // CustomInfoWindowGoogleMap.
            googleMap!!.setOnMarkerClickListener(this)

            val customInfoWindow = CustomInfoWindowGoogleMap(requireContext())
            googleMap?.setInfoWindowAdapter(customInfoWindow)

            // The layer choice persists across launches: 1 for neotrackLayerSelect, 2 for
            // normalLayerSelect and 3 for satelliteLayerSelect, read back further down.
            val layerPrefs =
                requireContext().getSharedPreferences("NeoTrackInstalls", Activity.MODE_PRIVATE)
            val editor = layerPrefs.edit()

            if (mapType == "parent") {
                (context as ParentMainActivity).findViewById<ImageView>(R.id.satelliteMap)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(p0: View?) {
                            satelliteLayerSelect()
                            editor.putInt("selectedMapLayer", 3)
                            editor.apply()
                        }

                    })

                (context as ParentMainActivity).findViewById<ImageView>(R.id.defaultMap)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(p0: View?) {
                            normalLayerSelect()
                            editor.putInt("selectedMapLayer", 2)
                            editor.apply()
                        }

                    })

                (context as ParentMainActivity).findViewById<ImageView>(R.id.neotrackMap)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(p0: View?) {
                            neotrackLayerSelect()
                            editor.putInt("selectedMapLayer", 1)
                            editor.apply()
                        }

                    })

                (context as ParentMainActivity).findViewById<ImageView>(R.id.trafficMap)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(p0: View?) {
                            // A null map counts as traffic on, so the tap takes the turn-off
                            // branch. Turning traffic off stores routeColorChange as false and
                            // greys the traffic label. For live routes it also recolours the line
                            // options in colorPrimary.
                            if (googleMap?.isTrafficEnabled ?: true) {
                                routeColorChange = false
                                googleMap?.setTrafficEnabled(false)

                                (context as ParentMainActivity).findViewById<ImageView>(R.id.trafficMapSelect)
                                    .setVisibility(View.GONE)
                                (context as ParentMainActivity).findViewById<TextView>(R.id.trafficMapText)
                                    .setTextColor(resources.getColor(R.color.textColorGrey3))

                                if (routeType == Type.OFF_TRIP || routeType == Type.ON_TRIP) {
                                    lineOptionsTraffic?.width(6f)
                                    lineOptionsTraffic?.color(
                                        ContextCompat.getColor(
                                            context!!,
                                            R.color.colorPrimary
                                        )
                                    )

                                    // The totals list is rebuilt from the driven trip plus the
                                    // current batch. In this branch, only the points of
                                    // arrCurrentData go back into the line options.
                                    arrDataTotal.clear()
                                    lineOptionsTraffic?.points?.clear()
                                    arrDataTotal.addAll(drivenTripRoutes)
                                    arrDataTotal.addAll(arrCurrentData.toCollection(ArrayList()))

                                    for (loc in arrCurrentData)
                                        lineOptionsTraffic?.add(LatLng(loc.lat, loc.lon))
                                }

                                // The traffic-on line is swapped for a new default line only when
                                // the last draw task asked for the route to be drawn.
                                if (drawRouteMap) {
                                    polyline?.remove()
                                    polylineDef = googleMap?.addPolyline(lineOptionsTraffic)
                                }
                            } else {
                                // Turning traffic on sets routeColorChange to true and turns the
                                // label blue. The line is rebuilt from all of arrDataTotal in
                                // progressColorPrimary and replaces polylineDef.
                                routeColorChange = true
                                googleMap?.setTrafficEnabled(true)

                                (context as ParentMainActivity).findViewById<ImageView>(R.id.trafficMapSelect)
                                    .setVisibility(View.VISIBLE)
                                (context as ParentMainActivity).findViewById<TextView>(R.id.trafficMapText)
                                    .setTextColor(resources.getColor(R.color.colorBlue))

                                if (routeType == Type.ON_TRIP || routeType == Type.OFF_TRIP) {
                                    lineOptionsTraffic?.width(6f)
                                    lineOptionsTraffic?.color(
                                        ContextCompat.getColor(
                                            context!!,
                                            R.color.progressColorPrimary
                                        )
                                    )

                                    arrDataTotal.clear()
                                    lineOptionsTraffic?.points?.clear()
                                    arrDataTotal.addAll(drivenTripRoutes)
                                    arrDataTotal.addAll(arrCurrentData.toCollection(ArrayList()))

                                    for (loc in arrDataTotal)
                                        lineOptionsTraffic?.add(LatLng(loc.lat, loc.lon))
                                }

                                if (drawRouteMap) {
                                    polylineDef?.remove()
                                    polyline = googleMap?.addPolyline(lineOptionsTraffic)
                                }
                            }
                        }

                    })
            }

            // Fires while the camera moves. In currentState 1 it re-anchors the ETA window, so the
            // window stays on the side of the bus icon that matches its heading while the map
            // rotates.
            googleMap?.setOnCameraMoveListener(object : GoogleMap.OnCameraMoveListener {
                override fun onCameraMove() {

                    zoomLevelChanged = true
                    if (currentState == 1)
                        setEtaOverBusAngle()
                }

            })

            // The padding is in pixels and keeps markers and fitted bounds 75 px from each side
            // and 125 px from the top.
            googleMap?.setMaxZoomPreference(maxZoomLevel)
            googleMap?.setPadding(75, 125, 75, 0)

            // The initial marker is placed only while driven points have not arrived. Start,
            // destination and previous point are all the same, so any animation has no distance to
            // cover. A negative co skips the animation.
            try {
                if (initialLocation != null && drivenTripLocation != null &&
                    drivenTripLocation!!.isEmpty()
                ) {
                    val startLocation = LatLng(initialLocation!!.lat, initialLocation!!.lon)

                    initCameraPosition(startLocation)

                    addMarker(
                        false, startLocation,
                        startLocation,
                        startLocation,
                        initialLocation!!.co, Type.OFF_TRIP
                    )

                }
            } catch (ex: Exception) {
                Crashlytics.logException(ex)
            }

            // The map toolbar is turned off, so tapping a marker does not bring up the toolbar's
            // shortcut buttons.
            googleMap?.uiSettings!!.isZoomGesturesEnabled = true
            googleMap?.uiSettings!!.isMyLocationButtonEnabled = true
            googleMap?.uiSettings!!.isMapToolbarEnabled = false

            // Applies the default style before any saved layer is restored. In admin mode this
            // style stays.
            val style = MapStyleOptions.loadRawResourceStyle(context, R.raw.neotrack_map)
            googleMap?.setMapStyle(style)

            // A stored value other than 1, 2 or 3 leaves the style set above unchanged.
            if (mapType == "parent") {

                val selectedMapLayer = layerPrefs.getInt("selectedMapLayer", 1)
                if (selectedMapLayer == 1) {
                    neotrackLayerSelect()
                } else if (selectedMapLayer == 2) {
                    normalLayerSelect()
                } else if (selectedMapLayer == 3) {
                    satelliteLayerSelect()
                }
            }

            // mapReady has to be true before appComesForeground runs, because getMapData checks
            // it.
            mapReady = true
            appComesForeground(appInFgd = true)

        }
    }

    /**
     * Moves the bus marker's info window anchor to the edge of the icon that faces the vehicle
     * heading, as seen on the rotated map. It uses angle and the camera bearing. Any failure, such
     * as there being no bus marker yet, is swallowed.
     */
    fun setEtaOverBusAngle() {

        try {
            val cameraPosition = googleMap!!.cameraPosition

            val cameraBearing = cameraPosition!!.bearing

            var angleMap = 0f
            // The two branches differ by exactly 360 degrees, so sin and cos, and so the anchor,
            // come out the same either way. prevCameraAngle only picks the branch.
            angleMap =
                if (prevCameraAngle < cameraBearing)
                    angle - cameraBearing
                else
                    angle + (360 - cameraBearing)

            // Stored here so the next call compares against this bearing.
            prevCameraAngle = cameraBearing
            val radians = (-angleMap * Math.PI) / 180


            // The anchor is a fraction of the icon, with (0,0) at the top left. Example: angle 90,
            // bearing 30 gives angleMap 60 and radians of -60°. Then x = 0.5 + 0.5·sin(-60°) ≈ 0.067
            // and y = 0.5 - 0.5·cos(-60°) = 0.25. An angleMap of 0 gives (0.5, 0), top centre.
            val x = (0.5 +
                    0.5 * Math.sin(radians)).toFloat()
            val y = (-(0.5 * Math.cos(radians) -
                    0.5)).toFloat()

            drivenTripMarkerEnd!!.setInfoWindowAnchor(x, y)
        } catch (ex: Exception) {
            //don't send crashlytics
        }
    }

    /**
     * Jumps to the point at zoom 16 without animation.
     */
    private fun initCameraPosition(latLng: LatLng) {
        googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16f))
    }

    /**
     * Starts tracking a new route. It stores the host and ids, clears the map and routes, creates
     * the location table for routeId, resets currentState to -1 and empties refRouteId. Example:
     * routeId "R7" with userId "u1" is stored as "R7_u1". A fetch starts only when both loadData
     * and isLoaded are true; getMapData sets isLoaded to false when it sends a request.
     */
    open fun loadData(
        activity: Activity, userId: String, routeId: String, tripType: Int,
        loadData: Boolean
    ) {

        hostActivity = activity
        this.userId = userId
        this.routeId = "${routeId}_${userId}"

        clearMap()
        isStart = true

        DatabaseHelper.createTableLocation(routeId)
        currentState = -1

        refRouteId = ""
        if (loadData && isLoaded) {
            // Passes the raw routeId, which getMapData then stores in place of the combined one.
            getMapData(userId, routeId)
        }
    }

    /**
     * Switches to satellite imagery with traffic off and marks only the satellite choice in the
     * panel. The casts mean all three layer methods work only when ParentMainActivity is the host.
     * The style is left as it was.
     */
    fun satelliteLayerSelect() {

        googleMap?.setMapType(GoogleMap.MAP_TYPE_SATELLITE)

        googleMap?.setTrafficEnabled(false)
        (context as ParentMainActivity).findViewById<ImageView>(R.id.neotrackMapSelect)
            .setVisibility(View.GONE)
        (context as ParentMainActivity).findViewById<ImageView>(R.id.defaultMapSelect)
            .setVisibility(View.GONE)
        (context as ParentMainActivity).findViewById<ImageView>(R.id.trafficMapSelect)
            .setVisibility(View.GONE)
        (context as ParentMainActivity).findViewById<ImageView>(R.id.satelliteMapSelect)
            .setVisibility(View.VISIBLE)

        (context as ParentMainActivity).findViewById<TextView>(R.id.neotrackMapText)
            .setTextColor(resources.getColor(R.color.textColorGrey3))
        (context as ParentMainActivity).findViewById<TextView>(R.id.defaultMapText)
            .setTextColor(resources.getColor(R.color.textColorGrey3))
        (context as ParentMainActivity).findViewById<TextView>(R.id.satelliteMapText)
            .setTextColor(resources.getColor(R.color.colorBlue))
        (context as ParentMainActivity).findViewById<TextView>(R.id.trafficMapText)
            .setTextColor(resources.getColor(R.color.textColorGrey3))


    }

    /**
     * Switches to the normal map type with the default_map raw style and traffic off, and
     * highlights only the default choice.
     */
    fun normalLayerSelect() {

        googleMap?.setTrafficEnabled(false)
        val style = MapStyleOptions.loadRawResourceStyle(context, R.raw.default_map)
        googleMap?.setMapStyle(style)
        googleMap?.setMapType(GoogleMap.MAP_TYPE_NORMAL)

        (context as ParentMainActivity).findViewById<ImageView>(R.id.neotrackMapSelect)
            .setVisibility(View.GONE)
        (context as ParentMainActivity).findViewById<ImageView>(R.id.defaultMapSelect)
            .setVisibility(View.VISIBLE)
        (context as ParentMainActivity).findViewById<ImageView>(R.id.trafficMapSelect)
            .setVisibility(View.GONE)
        (context as ParentMainActivity).findViewById<ImageView>(R.id.satelliteMapSelect)
            .setVisibility(View.GONE)

        (context as ParentMainActivity).findViewById<TextView>(R.id.neotrackMapText)
            .setTextColor(resources.getColor(R.color.textColorGrey3))
        (context as ParentMainActivity).findViewById<TextView>(R.id.defaultMapText)
            .setTextColor(resources.getColor(R.color.colorBlue))
        (context as ParentMainActivity).findViewById<TextView>(R.id.satelliteMapText)
            .setTextColor(resources.getColor(R.color.textColorGrey3))
        (context as ParentMainActivity).findViewById<TextView>(R.id.trafficMapText)
            .setTextColor(resources.getColor(R.color.textColorGrey3))
    }

    /**
     * Switches to the normal map type with the neotrack_map style, the same style onMapReady
     * applies first, and highlights only that choice.
     */
    fun neotrackLayerSelect() {

        googleMap?.setTrafficEnabled(false)
        googleMap?.setMapType(GoogleMap.MAP_TYPE_NORMAL)

        val style = MapStyleOptions.loadRawResourceStyle(context, R.raw.neotrack_map)
        googleMap?.setMapStyle(style)

        (context as ParentMainActivity).findViewById<ImageView>(R.id.neotrackMapSelect)
            .setVisibility(View.VISIBLE)
        (context as ParentMainActivity).findViewById<ImageView>(R.id.defaultMapSelect)
            .setVisibility(View.GONE)
        (context as ParentMainActivity).findViewById<ImageView>(R.id.trafficMapSelect)
            .setVisibility(View.GONE)
        (context as ParentMainActivity).findViewById<ImageView>(R.id.satelliteMapSelect)
            .setVisibility(View.GONE)

        (context as ParentMainActivity).findViewById<TextView>(R.id.neotrackMapText)
            .setTextColor(resources.getColor(R.color.colorBlue))
        (context as ParentMainActivity).findViewById<TextView>(R.id.defaultMapText)
            .setTextColor(resources.getColor(R.color.textColorGrey3))
        (context as ParentMainActivity).findViewById<TextView>(R.id.satelliteMapText)
            .setTextColor(resources.getColor(R.color.textColorGrey3))
        (context as ParentMainActivity).findViewById<TextView>(R.id.trafficMapText)
            .setTextColor(resources.getColor(R.color.textColorGrey3))
    }

    /**
     * Fills the shared InfoWindow holder from the tapped marker's title, then shows the window.
     * The same holder becomes the tag of every tapped marker, so a window shows whatever eta and
     * etaTxt were written last. A title not listed keeps the previous eta, with etaTxt left empty.
     */
    override fun onMarkerClick(marker: Marker?): Boolean {

        try {
            // Closes the bus window before another marker's window opens, so only one is shown at
            // a time.
            if (drivenTripMarkerEnd?.isInfoWindowShown == true) {
                drivenTripMarkerEnd!!.hideInfoWindow()
            }

            InfoWindow.etaTxt = ""

            when (marker!!.title) {

                "parkingGrey" -> {
                    InfoWindow.eta = "Parking"

                }
                "parking" -> {
                    InfoWindow.eta = "Parking"

                }
                "homeGrey" -> {
                    InfoWindow.eta = "Boarding Point"

                }
                "schoolGrey" -> {
                    InfoWindow.eta = "Institution"

                }
                "busStop" -> {
                    InfoWindow.eta = "Boarding Point"

                }
                "schoolColor" -> {
                    InfoWindow.eta = "Institution"

                }
                "homeColor" -> {
                    InfoWindow.eta = "Boarding Point"

                }

            }

            // For the bus, the ETA message replaces the generic label, but only when a message
            // exists.
            if (marker.title.equals("bus") && etaMessage.length > 0) {
                InfoWindow.etaTxt = "ETA"
                InfoWindow.eta = etaMessage

            }

            marker.tag = InfoWindow
            marker.showInfoWindow()


            // A busLive marker never keeps a window, and the bus keeps none without an ETA, so the
            // window opened just above is closed again.
            if (marker.title.equals("busLive") || (marker.title.equals("bus") && etaMessage.length == 0))
                marker.hideInfoWindow()
        } catch (ex: Exception) {

        }

        // Returns true even after an exception, so the map never runs its default marker-tap
        // behaviour of centring and opening a window.
        return true
    }

    /**
     * Returns midnight at the start of today in the default time zone, as epoch milliseconds in
     * decimal text. Example: at 14:35:12.345 local time it returns the milliseconds for
     * 00:00:00.000 of the same day.
     */
    val startingTime: String get() {

        val timestamp = Timestamp(System.currentTimeMillis())
        val calendar = Calendar.getInstance()
        calendar.time = timestamp
        calendar.set(
            Calendar.HOUR_OF_DAY,
            0
        )
        calendar.set(
            Calendar.MINUTE,
            0
        )
        calendar.set(
            Calendar.SECOND,
            0
        )
        calendar.set(
            Calendar.MILLISECOND,
            0
        )

        return calendar.timeInMillis.toString()
    }

    /**
     * True while the traffic layer is on, as set by the traffic toggle.
     */
    var routeColorChange = false

    /**
     * True from getReferenceRoutes until the reference route has been drawn or has failed. The
     * timer skips polling while it is set, and MapDrawTask clearing it is what starts the waiting
     * driven-trip draw.
     */
    internal var isRefRouteLoading = false

    /**
     * Records whether the app is in the foreground; getMapData sends nothing while appInFg is
     * false. Coming to the foreground with both ids known and the fragment attached fetches at
     * once.
     */
    fun appComesForeground(appInFgd: Boolean) {

        appInFg = appInFgd

        if (appInFg && userId != "" && routeId != "" && context != null) {
            getMapData(userId, routeId)
        }
    }

    private var isStart = true

    /**
     * Builds and sends the tracking request. The request goes out only when the app is in the
     * foreground, the map is ready, some context exists and the network is up; otherwise the call
     * does nothing. The body holds timeZone, deviceId and trackingRequests, which contains one
     * entry with userid and a single vehicleIds entry.
     */
    open fun getMapData(userID: String, routeId: String) {

        try {
            userId = userID
            this.routeId = routeId

            // context is null while the fragment is detached, and the Activity from loadData
            // stands in then.
            val contextTemp = if (context != null) context else hostActivity

            if (appInFg && mapReady && contextTemp != null && DataHelper.checkInternetConnection(
                    contextTemp
                )
            ) {

                val jsonObj = JSONObject()
                val timeZone: TimeZone? = TimeZone.getDefault()
                if (timeZone != null)
                    jsonObj.put("timeZone", timeZone.id)
                else
                    jsonObj.put("timeZone", "Asia/India")

                val instanceID = FirebaseInstanceId.getInstance()
                // A missing token is sent as an empty deviceId.
                val deviceToken = instanceID.token ?: ""
                jsonObj.put("deviceId", deviceToken)

                val arrTrackingRequests = JSONArray()

                val objTrackingRequest = JSONObject()
                objTrackingRequest.put("userid", userID)

                val arrVehicleIds = JSONArray()

                val objVehicleId = JSONObject()

                // Removes the "_userID" suffix to get the vehicle id. Example: routeId "R7_u1"
                // with userID "u1" gives "R7", and the return key is looked up under "R7_u1_key".
                // A raw "R7" gives the same two values.
                objVehicleId.put("vehicleId", routeId.replace("_${userID}", ""))
                objVehicleId.put("appType", "2")

                val rKey =
                    DatabaseHelper.getReturnKey("${routeId.replace("_${userID}", "")}_${userID}_key")
                // Only a stored key above 0 is sent. A key of 0 or less means there is none.
                if (rKey > 0)
                    objVehicleId.put("returnBackKey", rKey)

                objVehicleId.put("offTrip", DataHelper.offTrip)

                arrVehicleIds.put(objVehicleId)

                objTrackingRequest.put("vehicleIds", arrVehicleIds)
                arrTrackingRequests.put(objTrackingRequest)

                jsonObj.put("trackingRequests", arrTrackingRequests)

                val authToken =
                    DataHelper.getDefaults(
                        contextTemp!!,
                        "authToken"
                    )

                // Cleared before the request so that the timer and loadData start no other fetch.
                // RequestManager is given this fragment and the name of the
                // onUserTrackingDataReady method declared below.
                isLoaded = false
                RequestManager.userTracking(
                    this@BaseMapFragment, "onUserTrackingDataReady",
                    jsonObj.toString(), authToken
                )
            }
        } catch (ex: Exception) {
            Crashlytics.logException(ex)
            Log.d(TAG, "Exception in getMapData - $ex")
        }
    }

    /**
     * Reads the stored points of one type for trackId inside a database transaction.
     */
    fun checkOldTracks(trackId: String, type: Type): ArrayList<Location> {

        DatabaseHelper.startDBTransaction()
        val arr = DatabaseHelper.getTracks(trackId, type)
        DatabaseHelper.endDBTransaction()
        return arr
    }

    /**
     * handler is created in onCreateView on the main thread, so before that startTimer posts
     * nothing.
     */
    var handler: Handler? = null
    var runnable: Runnable? = null
    private var timeInterval: Long = 0

    /**
     * Schedules one poll after FirebaseConfig.triggerTime milliseconds. The runnable does not post
     * itself again, so each further poll needs another startTimer call. The poll is skipped while
     * a request is pending, while detached, without network or while a reference route is loading,
     * and onResume removes a pending poll.
     */
    fun startTimer() {

        try {
            FirebaseConfig.fetchRemoteConfigValues()
            timeInterval = FirebaseConfig.triggerTime
            runnable = Runnable {
                if (isLoaded && context != null) {
                    if (DataHelper.checkInternetConnection((requireContext()))
                        && !isRefRouteLoading
                    ) {
                        // Parent mode polls currentId; every other mode polls routeId.
                        getMapData(userId, if (mapType == "parent") currentId else routeId)
                    }
                }
            }
            handler?.postDelayed(runnable, timeInterval)

        } catch (exp: Exception) {
            exp.printStackTrace()
        }
    }

    /**
     * Id of the reference route. loadData resets it to empty, and referenceRoutes draws nothing
     * while it is empty.
     */
    internal var refRouteId = ""
    /**
     * Return key and name saved by getReferenceRoutes. They are held until the reference route is
     * drawn, then passed to the ON_TRIP draw, after which rKey goes back to -1.
     */
    var rKey: Long = -1
    var rKeyName = ""

    /**
     * Requests reference route refId and shows the loading text, plus the progress view in admin
     * mode. isRefRouteLoading becomes true and pauses polling until referenceRoutes or MapDrawTask
     * clears it. requireView throws if the fragment has no view.
     */
    @Throws(JSONException::class)
    fun getReferenceRoutes(refId: String, returnBackKey: Long, returnBackKeyName: String) {

        rKey = returnBackKey
        rKeyName = returnBackKeyName
        val jsonObj = JSONObject()
        jsonObj.put("routeId", refId)
        jsonObj.put("appType", "2")

        val authToken = DataHelper.getDefaults(context, "authToken")

        isRefRouteLoading = true

        val loadingText = requireView().findViewById<TextView>(R.id.txtLoading)
        if (loadingText != null)
            loadingText.visibility = View.VISIBLE

        if (mapType == "admin") {
            (context as AdminMapActivity).showProgress()
        }

        // The reply is routed by the name "referenceRoutes", which matches the method declared
        // below.
        RequestManager.routeReference(
            this@BaseMapFragment,
            "referenceRoutes",
            jsonObj.toString(),
            authToken
        )

    }

    /**
     * Removes the four tracked markers and sets their fields to null, so later ?. calls on them do
     * nothing until addMarker sets them again.
     */
    open fun removeAllMarkers() {

        try {
            drivenTripMarkerStart?.remove()
            drivenTripMarkerEnd?.remove()
            drivenTripMarkerEnd = null
            drivenTripMarkerStart = null
            refRouteMarkerEnd?.remove()
            refRouteMarkerStart?.remove()
            refRouteMarkerEnd = null
            refRouteMarkerStart = null
        } catch (ex: Exception) {
            Crashlytics.logException(ex)
            Log.d(TAG, "Exception on removeAllMarkers-" + ex.toString())
        }
    }

    /**
     * Handles the reference-route reply, parsed by Gson into RouteRef. On status "success" it
     * stores boarding markers (admin mode only), empties refTripRoutes and starts a REFERENCE
     * MapDrawTask. The two id prefixes differ: with refRouteId "42", boarding points are stored
     * under "__42" and the track under "_42", so getBoardingMarkers must be given "__42".
     */
    fun referenceRoutes(response: String, type: String) {

        val loadingText = requireView().findViewById<TextView>(R.id.txtLoading)
        if (loadingText != null)
            loadingText.visibility = View.GONE

        val gson = GsonBuilder().create()

        val routeReferences = gson.fromJson(response, RouteRef::class.java)

        if (routeReferences != null) {

            try {
                if (routeReferences.status.equals("success")) {

                    if (mapType == "admin")
                        setBoardingMarkers(routeReferences.data, "__" + refRouteId)

                    val jsonArrayLocations = routeReferences.data.refRouteDetails
                    DataHelper.appendLog("Reference route data from call - " + jsonArrayLocations.size)

                    // Emptied first because the draw task below runs with loadOldData false, so
                    // the list ends up holding only this reply's points.
                    synchronized(refTripRoutes) { refTripRoutes.clear() }

                    if (refRouteId.isNotEmpty())
                        MapDrawTask(
                            "_${refRouteId}", refTripRoutes, jsonArrayLocations, routeId,
                            Type.REFERENCE, isChanged, false, true, -1, ""
                        ).execute()
                }

            } catch (ex: Exception) {
                Crashlytics.logException(ex)
                Log.d(TAG, "Route Track Exception $ex")
                // A failure while handling the reply still clears the flag, so polling resumes.
                isRefRouteLoading = false
            }
        }

        // Nothing is drawn, so no draw task ends the loading: polling resumes and the admin
        // progress goes here.
        if (routeReferences?.status != "success" || refRouteId.isEmpty()) {
            isRefRouteLoading = false
            (context as? AdminMapActivity)?.hideProgress()
        }
    }

    /**
     * Saves each boarding point as a USER_BOARD location under refId and adds a busStop marker for
     * it. Points are shown only when showBP is on. showBP stays true when no user metadata is
     * loaded, but an entry at schoolPosition without the flag counts as false.
     */
    private fun setBoardingMarkers(routeRefData: RouteRef.RouteRefData, refId: String) {

        try {
            var showBP = true
            if (DataHelper.arrUserMeta != null) {
                try {
                    var schoolPosition = DataHelper.getDefaultsInt(context, "schoolPosition")
                    showBP = DataHelper.arrUserMeta?.get(schoolPosition)?.schoolDetails?.showBP
                        ?: false
                } catch (ex: Exception) {

                    Crashlytics.logException(ex)
                }
            }

            if (showBP && routeRefData.userBoardings != null) {
                val arr = routeRefData.userBoardings

                val markers = ArrayList<Marker>()
                for (userBoarding in arr) {

                    val busPoint =
                        LatLng(userBoarding.lat, userBoarding.lon)

                    val boardingLocation = Location()
                    boardingLocation.lat = busPoint.latitude
                    boardingLocation.lon = busPoint.longitude
                    boardingLocation.type = Type.USER_BOARD

                    DatabaseHelper.addMarkerLocationToDb(boardingLocation, refId)

                    val marker = googleMap?.addMarker(Markers.getMarker("busStop", busPoint))
                    marker?.let {
                        markers.add(it)
                    }
                }
            }
        } catch (ex: Exception) {
            Crashlytics.logException(ex)
            Log.d(TAG, "Exception on set boarding markers - $ex")
        }
    }

    /**
     * Redraws busStop markers from the USER_BOARD points that setBoardingMarkers stored under
     * refId. It does not check showBP.
     */
    fun getBoardingMarkers(refId: String) {

        try {
            val arr = DatabaseHelper.getTracks(refId, Type.USER_BOARD)
            val markers = ArrayList<Marker>()
            for (location in arr) {

                val busPoint =
                    LatLng(location.lat, location.lon)

                val marker = googleMap?.addMarker(Markers.getMarker("busStop", busPoint))
                marker?.let {
                    markers.add(it)
                }
            }
        } catch (ex: Exception) {
            Crashlytics.logException(ex)
            Log.d(TAG, "Exception on set boarding markers - $ex")
        }
    }

    /**
     * Driven-trip points waiting to be drawn after the reference route. The array is empty after
     * onCreateView and null before it. onMapReady shows initialLocation only while it is empty,
     * and a non-empty array is drawn as ON_TRIP when a reference draw finishes.
     */
    var drivenTripLocation: Array<Location>? = null

    //Clear the routes and all data stored about it
    fun vanishTripData(trackId: String, refRouteId: String) {

        try {
            clearMap()
            // Runs after clearMap. If it throws, deleteOntripDataFromDb is skipped and the
            // exception is logged.
            DatabaseHelper.deleteData(trackId)
            deleteOntripDataFromDb(trackId, refRouteId)
        } catch (ex: Exception) {

            Crashlytics.logException(ex)
            Log.d(TAG, "Exception on vanish trip data - $ex")
        }

    }

    /**
     * Deletes stored REFERENCE tracks for refRouteId and ON_TRIP tracks for trackId, skipping any
     * empty id. It then empties the in-memory reference and driven lists under their locks and
     * leaves history points alone.
     */
    fun deleteOntripDataFromDb(trackId: String, refRouteId: String) {

        try {
            //remove all stored data from reference routes
            if (refRouteId.isNotEmpty()) {
                DatabaseHelper.deleteTracks(refRouteId, Type.REFERENCE.value)
            }

            if (trackId.isNotEmpty()) {
                //remove all stored data from on-trip for current route
                DatabaseHelper.deleteTracks(trackId, Type.ON_TRIP.value)
            }

            synchronized(refTripRoutes) { refTripRoutes.clear() }
            synchronized(drivenTripRoutes) { drivenTripRoutes.clear() }
        } catch (ex: Exception) {
            Crashlytics.logException(ex)
            Log.d(TAG, "Exception on deleteOntripDataFromDb - $ex")

        }
    }

    // This method clears map of all the routes and markers
    fun clearMap() {

        try {
            // googleMap.clear removes every marker and polyline. Emptying lineOptionsOld makes the
            // bounds of the next trip start fresh, and removeAllMarkers sets the marker fields to
            // null.
            googleMap?.clear()
            lineOptionsOld?.points?.clear()

            clearRoutes()
            removeAllMarkers()
        } catch (ex: Exception) {
            Crashlytics.logException(ex)
            Log.d(TAG, "Exception on clear map-$ex")
        }
    }

    /**
     * Places markers for the newest batch according to type: origin is the first point, dest the
     * last and endPrevPoint the one before it. A bearing of 0 or more animates the bus from
     * endPrevPoint to dest; a negative one leaves it where it was placed. Types other than the
     * four handled do nothing.
     */
    open fun addMarker(
        startMarkerEnabled: Boolean,
        origin: LatLng,
        dest: LatLng,
        endPrevPoint: LatLng,
        bearing: Int,
        type: Type
    ) {

        try {
            when (type) {

                Type.REFERENCE -> {

                    refRouteMarkerStart?.remove()
                    refRouteMarkerEnd?.remove()

                    // With tripType 1, parking marks the start and a greyed school the end.
                    // Otherwise a coloured school marks the start and greyed parking the end.
                    refRouteMarkerStart =
                        googleMap?.addMarker(
                            Markers.getMarker(
                                if (tripType == 1) "parking" else "schoolColor", origin
                            )
                        )
                    refRouteMarkerEnd =
                        googleMap?.addMarker(
                            Markers.getMarker(
                                if (tripType == 1) "schoolGrey" else "parkingGrey", dest
                            )
                        )
                }
                Type.OFF_TRIP -> {

                    this.dest = dest

                    drivenTripMarkerEnd?.remove()
                    drivenTripMarkerStart?.remove()
                    // A start marker needs the history flag and at least three driven points.
                    if (startMarkerEnabled && drivenTripRoutes.size > 2) {
                        drivenTripMarkerStart = googleMap?.addMarker(Markers.getMarker("parking", origin))
                    }
                    val marker = Markers.getMarker("bus", dest)

                    // The bus is added at dest and then animated from endPrevPoint over one
                    // second.
                    drivenTripMarkerEnd = googleMap?.addMarker(marker)
                    if (drivenTripMarkerEnd != null && bearing >= 0) {
                        animateMarker(drivenTripMarkerEnd!!, dest, endPrevPoint, bearing)
                    }

                    // Recentres only when the bus has just left the view, then fits the full route
                    // unless the camera has moved since.
                    moveCameraToPosition(dest)
                    if (!zoomLevelChanged) {
                        zoomToFullRoute()
                    }
                }
                Type.ON_TRIP -> {

                    this.dest = dest

                    drivenTripMarkerEnd?.remove()

                    drivenTripMarkerStart?.remove()

                    val marker = Markers.getMarker("bus", dest)

                    drivenTripMarkerEnd = googleMap?.addMarker(marker)

                    // Replaces the map click listener, including the side-panel one set in parent
                    // mode, with one that shows or hides the ETA window on the bus marker.
                    googleMap?.setOnMapClickListener(object : GoogleMap.OnMapClickListener {
                        override fun onMapClick(p0: LatLng) {
                            if (etaMessage.length != 0) {
                                InfoWindow.eta = etaMessage
                                InfoWindow.etaTxt = "ETA"

                                drivenTripMarkerEnd?.tag = InfoWindow
                                drivenTripMarkerEnd?.showInfoWindow()
                            } else {

                                drivenTripMarkerEnd?.hideInfoWindow()
                            }
                        }
                    })

                    // The heading is stored before setEtaOverBusAngle anchors the window that is
                    // shown just below.
                    angle = bearing.toFloat()
                    bearingVar = angle
                    setEtaOverBusAngle()

                    if (etaMessage.length != 0) {
                        InfoWindow.eta = etaMessage
                        InfoWindow.etaTxt = "ETA"

                        drivenTripMarkerEnd?.tag = InfoWindow
                        drivenTripMarkerEnd?.showInfoWindow()
                    } else if (etaMessage.length == 0) {
                        drivenTripMarkerEnd?.hideInfoWindow()

                    }

                    if (drivenTripMarkerEnd != null && bearing >= 0) {
                        animateMarker(drivenTripMarkerEnd!!, dest, endPrevPoint, bearing)
                    }

                    moveCameraToPosition(dest)
                    if (!zoomLevelChanged) {
                        zoomToFullRoute()
                    }
                }

                Type.HISTORY -> {

                    this.dest = dest

                    drivenTripMarkerEnd?.remove()
                    drivenTripMarkerStart?.remove()

                    // The history start shows home when tripType is 1 and school otherwise. This
                    // branch does not animate the bus.
                    drivenTripMarkerStart = googleMap?.addMarker(
                        Markers.getMarker(
                            if (tripType == 1) "homeColor" else "schoolColor", origin
                        )
                    )
                    val marker = Markers.getMarker("bus", dest)

                    drivenTripMarkerEnd = googleMap?.addMarker(
                        marker
                    )

                    moveCameraToPosition(dest)
                    if (!zoomLevelChanged)
                        zoomToFullRoute()

                }
                else -> {
                }
            }
        } catch (ex: Exception) {
            Crashlytics.logException(ex)
            Log.d(TAG, "Exception on add marker method - $ex")
        }
    }

    /**
     * Starts at 0 and is set to -1 by loadData. In state 1, camera moves re-anchor the ETA window.
     */
    internal var currentState = 0

    /**
     * Runs a one-second linear ValueAnimator from 0 to 1. MarkerAnimatorListener, built with the
     * LinearFixed interpolator, the start and end points, the marker and the bearing, is called on
     * every frame.
     */
    private fun animateMarker(marker: Marker, destination: LatLng, start: LatLng, bearing: Int) {

        try {
            val endPosition = LatLng(destination.latitude, destination.longitude)

            val latLngInterpolator = LatLngInterpolator.LinearFixed()

            val valueAnimator = ValueAnimator.ofFloat(0f, 1f)

            valueAnimator.duration = 1000 // duration 1 second
            valueAnimator.interpolator = LinearInterpolator()
            valueAnimator.addUpdateListener(
                MarkerAnimatorListener(
                    latLngInterpolator,
                    start,
                    endPosition,
                    marker,
                    bearing
                )
            )
            valueAnimator.start()
        } catch (ex: Exception) {

            Crashlytics.logException(ex)
            ex.printStackTrace()
        }

    }

    /**
     * Copy of angle, set by the ON_TRIP branch of addMarker.
     */
    var bearingVar = 0.0f
    /**
     * Animates to the latest bus position at zoom 16 and sets zoomLevelChanged, so later batches
     * no longer refit the whole route. Before addMarker has assigned dest, reading the lateinit
     * field throws and the catch logs the exception.
     */
    fun goToMyLocation() {

        try {
            if (dest != null) {

                val builder = CameraPosition.Builder()
                val position = builder.target(dest).zoom(16f).build()
                googleMap?.animateCamera(CameraUpdateFactory.newCameraPosition(position))
                zoomLevelChanged = true
            }
        } catch (ex: Exception) {

            Crashlytics.logException(ex)
            Log.d(TAG, "Exception on go to my location - $ex")
        }

    }

    //Move camera position once the bus reaches certain boundary
    private fun moveCameraToPosition(latLongForMove: LatLng) {

        try {

            // A zoom of 10 or less falls back to the stored zoomLevel, which is 16 at first.
            // Example: at camera zoom 8 the map recentres at 16; at zoom 17 it recentres at 17 and
            // stores 17.
            var zoomLevel = googleMap?.cameraPosition?.zoom!!
            if (zoomLevel <= 10)
                zoomLevel = this.zoomLevel

            val bounds = googleMap?.projection?.visibleRegion?.latLngBounds

            // Recentres only when the bus has just crossed out of view, that is, the new point is
            // outside the view and the previous one was inside. If the previous point is off
            // screen too, as after the user pans away, the camera stays where it is.
            if (!bounds!!.contains(latLongForMove) &&
                bounds.contains(prevPosition)
            ) {
                val position = CameraPosition.Builder().target(
                    LatLng(
                        latLongForMove.latitude, latLongForMove.longitude
                    )
                )
                    .zoom(zoomLevel).build()

                googleMap?.animateCamera(CameraUpdateFactory.newCameraPosition(position))

                this.zoomLevel = zoomLevel
            }

            // Stored on every call that gets this far, whether or not the camera moved.
            prevPosition = latLongForMove
        } catch (ex: Exception) {
            Crashlytics.logException(ex)
            Log.d(TAG, "Exception on move camera to position - $ex")
        }
    }

    private fun clearRoutes() {

        try {
            // Under each list's lock, which the draw task holds while it fills the list.
            synchronized(refTripRoutes) { refTripRoutes.clear() }

            synchronized(drivenTripRoutes) { drivenTripRoutes.clear() }

            // History points are cleared only in admin mode.
            if (mapType == "admin") {
                synchronized(historyRoutes) { historyRoutes.clear() }
            }
        } catch (ex: Exception) {
            Crashlytics.logException(ex)
            Log.d(TAG, "Exception on clearRoutes - $ex")
        }
    }

    /**
     * Set to false by getMapData when it sends a request. loadData and the timer fetch only while
     * it is true. appInFg is set by appComesForeground.
     */
    internal var isLoaded = true
    var appInFg = true

    // Support 28's Fragment has no requireView()
    fun requireView(): View = view!!

    /**
     * Hook for the tracking reply. It is empty here, so a subclass must override it to use the
     * data.
     */
    open fun onUserTrackingDataReady(response: String, type: String) {

    }

    /**
     * Runs MaxSpeedTask for the given list on AsyncTask's serial executor. It is called from the
     * background thread of the draw task.
     */
    fun getMaxSpeedData(routes: ArrayList<Location>) {

        AsyncTask.execute(MaxSpeedTask(this, routes))
    }

    /**
     * Stores the bounds of all the given points in latLngBounds without moving the camera;
     * zoomToFullRoute applies them. A null map or a null or empty list leaves the previous bounds
     * in place.
     */
    fun zoomRoute(googleMap: GoogleMap?, lstLatLngRoute: List<LatLng>?) {

        try {
            if (googleMap == null || lstLatLngRoute == null || lstLatLngRoute.isEmpty()) return

            val boundsBuilder = LatLngBounds.Builder()
            for (latLngPoint in lstLatLngRoute)
                boundsBuilder.include(latLngPoint)

            latLngBounds = boundsBuilder.build()
        } catch (ex: Exception) {
            Crashlytics.logException(ex)
        }

    }

    /**
     * Fits the stored bounds with 50 px of padding in one step, without animation.
     */
    fun zoomToFullRoute() {
        if (latLngBounds != null)
            googleMap?.moveCamera(
                CameraUpdateFactory.newLatLngBounds(
                    latLngBounds, 50
                )
            )
    }

    /**
     * Draws one batch of route points. In the background it merges the points, saves new ones and
     * builds the polyline options. On the main thread it draws the line, updates the zoom bounds
     * and places markers. mainArrayLocation is one of the fragment's shared lists and is appended
     * to from the background thread, under the list's lock.
     */
    inner class MapDrawTask(
        private val refRouteId: String, private val mainArrayLocation: java.util.ArrayList<Location>,
        private val jsonArrayLocations: Array<Location>?, private val drawRouteId: String,
        private val type: Type, private val changed: Boolean, val loadOldData: Boolean,
        val drawRoute: Boolean, val returnBackKey: Long, val returnBackKeyName: String
    ) : AsyncTask<Void, Void, String>() {
        /**
         * Line options for this batch. onPostExecute may replace them with options that hold only
         * the last point.
         */
        private var lineOptions: PolylineOptions? = PolylineOptions().geodesic(true)

        /**
         * Points this batch draws: the new points, preceded either by the previous end point or by
         * all the old points.
         */
        private var arrCurrentMovingData = arrayListOf<Location>()

        /**
         * Runs on the main thread before the background work. It sets routeType and drawRouteMap,
         * which the traffic toggle reads later.
         */
        override fun onPreExecute() {
            super.onPreExecute()

            if (changed) {

                val loadingText = requireView().findViewById<TextView>(R.id.txtLoading)
                loadingText.visibility = View.VISIBLE
            }

            routeType = type
            drawRouteMap = drawRoute
        }

        /**
         * Runs on the main thread. It draws the line, updates the zoom bounds, places markers and
         * hides loading indicators. After a reference draw it also starts the waiting driven-trip
         * draw.
         */
        override fun onPostExecute(res: String?) {
            super.onPostExecute(res)

            try {
                Log.d(
                    "LOADDATA",
                    type.toString() + " - " + arrCurrentMovingData.size.toString()
                )

                var showTravelHistory = true
                // In parent mode, a route that is not the current one is neither drawn nor checked
                // for the history setting. The zoom bounds and markers below are still updated.
                if (!(mapType == "admin") && !drawRoute) {
                    Log.d(
                        TAG,
                        "Dont draw route it is not current route $routeId $drawRouteId"
                    )
                    showTravelHistory = true
                } else {

                    // The flag comes from the user metadata entry at schoolPosition in admin mode,
                    // or childPosition otherwise. It counts as on only for the string "true", and
                    // it stays true when there is no metadata.
                    if (DataHelper.arrUserMeta != null) {
                        try {
                            var userMetaPosition = DataHelper.getDefaultsInt(
                                context,
                                if (mapType == "admin") "schoolPosition" else "childPosition"
                            )
                            showTravelHistory =
                                (DataHelper.arrUserMeta?.get(userMetaPosition)?.schoolDetails?.showTravelHistory
                                        == "true")
                        } catch (ex: Exception) {
                            Crashlytics.logException(ex)
                        }
                    }

                    setSliderVisibility(showTravelHistory)

                    // With history off, the live line shrinks to its newest point. An empty batch
                    // makes the index lookup throw, and the catch leaves the new, empty options in
                    // place.
                    if (!showTravelHistory && type != Type.REFERENCE) {

                        try {
                            lineOptions = PolylineOptions().geodesic(true)

                            lineOptions?.add(
                                LatLng(
                                    arrCurrentMovingData[arrCurrentMovingData.lastIndex].lat,
                                    arrCurrentMovingData[arrCurrentMovingData.lastIndex].lon
                                )
                            )
                        } catch (ex: Exception) {
                            Crashlytics.logException(ex)
                        }
                    } else
                        showTravelHistory = true

                    if (drawRoute)
                        googleMap?.addPolyline(lineOptions)
                }

                // Reference and history batches are whole routes, so their own points give the
                // bounds. Live batches are added to lineOptionsOld so that the bounds cover the
                // whole trip.
                if (type == Type.REFERENCE || type == Type.HISTORY)
                    zoomRoute(googleMap, lineOptions?.points)
                else if (type == Type.OFF_TRIP || type == Type.ON_TRIP) {

                    lineOptionsOld?.addAll(lineOptions?.points)
                    zoomRoute(
                        googleMap,
                        lineOptionsOld?.points
                    )
                }

                try {
                    // Markers are placed from the shared list, not just this batch. Example:
                    // points A, B, C give origin A, dest C, previous point B, and C's co as the
                    // bearing. A single point A gives A for all three.
                    if (mainArrayLocation.size > 0) {

                        var bearing = 0
                        if (mainArrayLocation.size > 0) {
                            bearing = mainArrayLocation[mainArrayLocation.size - 1].co
                        }

                        addMarker(
                            showTravelHistory,
                            LatLng(
                                mainArrayLocation[0].lat,
                                mainArrayLocation[0].lon
                            ),
                            LatLng(
                                mainArrayLocation[mainArrayLocation.size - 1].lat,
                                mainArrayLocation[mainArrayLocation.size - 1].lon
                            ),
                            LatLng(
                                mainArrayLocation[if (mainArrayLocation.size == 1)
                                    mainArrayLocation.size - 1
                                else mainArrayLocation.size - 2].lat,
                                mainArrayLocation[if (mainArrayLocation.size == 1)
                                    mainArrayLocation.size - 1
                                else mainArrayLocation.size - 2].lon
                            ),
                            bearing,
                            type
                        )
                    }
                } catch (ex: Exception) {
                    Crashlytics.logException(ex)
                    Log.d(TAG, "Exception on add marker")
                }

                if (context != null && mapType == "admin") {
                    (context as AdminMapActivity).setUpSeekBar()
                    (context as AdminMapActivity).hideProgress()
                }

                if (view?.findViewById<TextView>(R.id.txtLoading) != null) {
                    val loadingText = requireView().findViewById<TextView>(R.id.txtLoading)
                    loadingText.visibility = View.GONE
                }

                // The reference route is drawn first. Only then is the waiting driven trip drawn
                // on top of it as ON_TRIP, reloading the old points and carrying the stored return
                // key; rKey is reset afterwards.
                if (type == Type.REFERENCE) {
                    if (isRefRouteLoading) {
                        isRefRouteLoading = false

                        if (drivenTripLocation?.isNotEmpty() == true) {
                            MapDrawTask(
                                "", drivenTripRoutes, drivenTripLocation, drawRouteId,
                                Type.ON_TRIP, isChanged, true, drawRoute, rKey, rKeyName
                            ).execute()
                        }

                        rKey = -1
                    }
                }

                if (mapType == "parent" && context != null) {
                    (context as ParentMainActivity).setUpSeekbar()
                    (context as ParentMainActivity).hideProgressMain()
                }
            } catch (ex: java.lang.Exception) {
                Crashlytics.logException(ex)
                Log.d(TAG, "Exception on onPostExecute")
            }
        }

        /**
         * Merges the batch into the shared list, saves it and builds the polyline options.
         * Example: with loadOldData false, drawRoute true, list [A, B] and batch [C, D], the batch
         * is drawn as [B, C, D] so it joins the old end of the line, and the list becomes [A, B,
         * C, D].
         */
        override fun doInBackground(vararg params: Void?): String? {

            // The shared list is read and changed under its own lock, which the main thread
            // takes too when it clears or fills it.
            synchronized<Unit>(mainArrayLocation) {
                // With loadOldData, the whole stored list is redrawn together with the batch.
                if (loadOldData)
                    arrCurrentMovingData.addAll(mainArrayLocation)

                if (jsonArrayLocations != null) {

                    // Reference points are saved under refRouteId and other types under
                    // drawRouteId, each with the return key and its name.
                    DatabaseHelper.addLocationDataToDb(
                        jsonArrayLocations,
                        if (type == Type.REFERENCE) refRouteId else drawRouteId, type,
                        returnBackKey, returnBackKeyName
                    )

                    val temp = arrayListOf<Location>()
                    temp.addAll(jsonArrayLocations)

                    // The batch is queued only if it shares no point with the points already
                    // queued, as judged by Location's equals.
                    if (Collections.disjoint(
                            arrCurrentMovingData,
                            temp
                        )
                    ) {
                        arrCurrentMovingData.addAll(jsonArrayLocations)
                    }

                    if (mainArrayLocation.size > 0) {

                        // Skipped when the list starts and ends at the same point.
                        if (!loadOldData && drawRoute && mainArrayLocation[0] !=
                            mainArrayLocation[mainArrayLocation.lastIndex]
                            && arrCurrentMovingData.size >= 0
                        )
                            arrCurrentMovingData.add(
                                0,
                                mainArrayLocation[mainArrayLocation.lastIndex]
                            )
                    }

                    mainArrayLocation.addAll(jsonArrayLocations)
                } else {

                    // With no new points, the whole stored list is redrawn unless loadOldData has
                    // already queued it.
                    if (!loadOldData)
                        arrCurrentMovingData.addAll(mainArrayLocation)
                }
            }

            try {
                for (i in arrCurrentMovingData.indices) {

                    val pos =
                        LatLng(arrCurrentMovingData[i].lat, arrCurrentMovingData[i].lon)
                    lineOptions?.add(pos)
                }
                // context!! throws once the fragment is detached. The catch below then leaves the
                // line without its colour.
                lineOptions?.width(6f)
                lineOptions?.color(
                    ContextCompat.getColor(
                        context!!,
                        R.color.colorPrimary
                    )
                )
                // Reference routes become thin dashed black lines. Live routes outside parent
                // mode, and all history routes, start the max-speed task over drivenTripRoutes or
                // historyRoutes.
                when (type) {
                    Type.REFERENCE -> {

                        lineOptions?.pattern(PATTERN_POLYLINE_DASH)

                        lineOptions?.width(3f)
                        lineOptions?.color(
                            ContextCompat.getColor(
                                context!!,
                                R.color.textColorBlack1
                            )
                        )
                    }
                    Type.ON_TRIP, Type.OFF_TRIP -> {
                        if (mapType == "parent")
                            lineOptions?.color(
                                ContextCompat.getColor(
                                    context!!,
                                    R.color.colorPrimary
                                )
                            )
                        else {
                            getMaxSpeedData(drivenTripRoutes)
                        }
                    }
                    Type.HISTORY -> {
                        getMaxSpeedData(historyRoutes)
                    }

                    else -> {
                        if (mapType == "parent")
                            lineOptions?.color(
                                ContextCompat.getColor(
                                    context!!,
                                    R.color.colorPrimary
                                )
                            )
                    }
                }
            } catch (ex: java.lang.Exception) {
                Crashlytics.logException(ex)
                Log.e("Error drawing route :", ex.toString())
            }
            return null
        }
    }

    /**
     * Only the admin host has a history slider to show or hide.
     */
    private fun setSliderVisibility(showTravelHistory: Boolean) {

        if (context != null && mapType == "admin")
            (context as AdminMapActivity).setSliderVisibility(showTravelHistory)
    }

    /**
     * Removes a poll that startTimer has posted and not yet run, then resumes the map.
     */
    override fun onResume() {

        handler?.removeCallbacks(runnable)

        super.onResume()
        mMap?.onResume()
    }

    override fun onPause() {
        super.onPause()
        mMap?.onPause()
    }

    override fun onStart() {
        super.onStart()
        mMap?.onStart()
    }

    override fun onStop() {
        super.onStop()
        mMap?.onStop()
    }

    /**
     * Empties the in-memory route lists after the MapView is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        mMap?.onDestroy()
        clearRoutes()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mMap?.onLowMemory()
    }

}
