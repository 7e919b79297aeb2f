/*
 * Lets a user pick a boarding point on a route map and save it. Once the map is ready, the user
 * picks morning or evening and presses OK, which requests the route. The reply handler draws the
 * stops as a grey line, marks the first and last stops, and places a pin at the middle stop or at
 * a stored boarding point. The pin follows the camera; when the camera stops, the pin snaps to the
 * nearest stop or the camera returns to the last one. The public saveLocation sends that stop only
 * after a route has fully loaded, and server replies return through methods named by string.
 */
package com.oblevan.attendance.fragment

import android.location.Location
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.maps.android.PolyUtil
import com.oblevan.attendance.R
import com.oblevan.attendance.activity.PinBoardingPointActivity
import com.oblevan.attendance.model.Markers
import com.oblevan.attendance.model.helper.DataHelper
import com.oblevan.attendance.model.helper.DecodeAddressTask
import com.oblevan.attendance.model.helper.RequestManager
import org.json.JSONArray
import org.json.JSONObject
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

class PinBoardingViewFragment : Fragment(), OnMapReadyCallback {
    /**
     * Null until onCreateView finds the view. The lifecycle overrides below forward each event to
     * it, as a MapView requires.
     */
    private var mMap: MapView? = null
    /**
     * Set only in onMapReady. Listeners, markers and the route line all need it, so nothing is
     * drawn before the map is ready.
     */
    private var googleMap: GoogleMap? = null
    /**
     * Each route is a list of stops, stored as string maps with "lat" and "lng". Each successful
     * reply adds path here once.
     */
    private val routes = ArrayList<ArrayList<HashMap<String, String>>>()
    /**
     * Stops from the latest reply, in server order. The first is drawn as home, the last as
     * school.
     */
    private var path = ArrayList<HashMap<String, String>>()
    /**
     * LatLngs of the last route drawn. The camera-idle check tests whether the pin is on this
     * line.
     */
    private var points = ArrayList<LatLng>()
    /**
     * One Location per stop, added while drawing. getClosestLocation scans this list to snap the
     * pin.
     */
    private val arrLocations = ArrayList<Location>()
    /**
     * Reset to false by getRouteData and set to true only at the end of a successful draw.
     * saveLocation does nothing while it is false.
     */
    private var dataLoaded = false
    private val locations = ArrayList<com.oblevan.attendance.model.Location>()
    /**
     * The boarding pin. It is null until a route is drawn, so the camera listeners do nothing
     * before that.
     */
    private var userMarker: Marker? = null
    /**
     * Camera position at the previous move event. Together with the current position it gives the
     * offset the pin is moved by.
     */
    private var lastPosition: CameraPosition? = null
    /**
     * Set to true whenever the camera position changes, and cleared by the idle handler. Each idle
     * snaps or returns at most once per movement.
     */
    private var moveCamera = true
    /**
     * First set at the middle stop in onUserTrackingDataReady, in the same step that creates
     * userMarker. Because the idle handler needs userMarker, it never reads this field before it
     * is set.
     */
    private lateinit var lastUserLocation: Location
    /**
     * 0 means no trip is chosen, 1 is morning and 2 is evening. It is sent as "type" and picks
     * boardingPoints[routeTime - 1].
     */
    var routeTime = 0
    /**
     * Raw stop objects from "refRouteDetails", kept so saveLocation can copy the fields of the
     * chosen stop.
     */
    var arrJson = JSONArray()
    /** Rounds a latitude to the 10 decimals that lastUserLocation keeps; saveLocation finds the stop with it. */
    private val latitudeFormat = DecimalFormat("0.0000000000", DecimalFormatSymbols(Locale.US))
    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // Passes the state to the map view so it can restore itself in onCreate.
        mMap?.onSaveInstanceState(outState)
    }

    override fun onCreateView(
            inflater: LayoutInflater?,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // With a null inflater, root is null and the cast below throws. The empty catch then
        // leaves mMap null and the method returns null.
        val root = inflater?.inflate(R.layout.fragment_map, container, false)
        try {
            // Stops from an earlier view are cleared before the map loads again.
            routes.clear()
            path.clear()
            mMap = root?.findViewById(R.id.mapView) as MapView
            mMap?.onCreate(savedInstanceState)
            // The map arrives later in onMapReady. Style and listeners are set up only there.
            mMap?.getMapAsync(this)
        } catch (e: Exception){

        }
        return root
    }

    override fun onMapReady(map: GoogleMap?) {
        try {
            this.googleMap = map
            // A failed setup leaves mMap null; in that case only a toast is shown and no listeners
            // are set.
            if(mMap == null){
                Toast.makeText(context, "Sorry! unable to create maps", Toast.LENGTH_SHORT).show()
            } else {
                setMapStyle()
                setMapListeners()
            }
        } catch (e : Exception){
            e.printStackTrace()
        }
    }



    /**
     * Sets up map gestures, camera tracking and the activity's trip and OK buttons. The casts need
     * the host to be PinBoardingPointActivity. If any step throws, the steps after it in the try
     * are skipped.
     */
    private fun setMapListeners() {
        try {
            googleMap!!.uiSettings.isZoomGesturesEnabled = true
            googleMap!!.uiSettings.isMyLocationButtonEnabled = true
            googleMap!!.uiSettings.isRotateGesturesEnabled = false
            // Snap the marker to the nearest route stop, or move back if it left the route
            googleMap?.setOnCameraIdleListener(object : GoogleMap.OnCameraIdleListener{
                override fun onCameraIdle() {
                    // The pin must exist and the camera must have moved since the last idle.
                    // Without this check, the camera's own settling would trigger endless snaps.
                    if (moveCamera &&
                            userMarker != null
                    ) {
                        moveCamera = false
                        // Tests the pin against the route line, geodesic, with a 500 metre
                        // tolerance.
                        if (PolyUtil.isLocationOnPath(
                                        userMarker!!.position,
                                        points,
                                        true,
                                        500.0
                                )
                        ) {
                            setUserLocationToNearbyStop()
                        } else {
                            // The pin moves by the camera's offset, so moving the camera back to
                            // the last stop also brings the pin back.
                            googleMap?.animateCamera(CameraUpdateFactory.newLatLng(LatLng(lastUserLocation.latitude,
                                    lastUserLocation.longitude)))
                        }
                    }
                }

            })
            googleMap?.setOnCameraMoveListener(object : GoogleMap.OnCameraMoveListener {
                override fun onCameraMove() {
                    // Each move event shifts the pin by the camera's change, which keeps the pin
                    // at a fixed place on the screen.
                    setMarkerPosition((googleMap!!.cameraPosition))
                }
            })

            (context as PinBoardingPointActivity).findViewById<ImageView>(R.id.morning).setOnClickListener(
                    object: View.OnClickListener{
                        override fun onClick(view: View?) {
                            // Selects morning and swaps both icons so only morning looks chosen.
                            routeTime = 1
                            (context as PinBoardingPointActivity).findViewById<ImageView>(R.id.evening)
                                    .setImageDrawable(context!!.resources.getDrawable(R.drawable.evening))
                            (context as PinBoardingPointActivity).findViewById<ImageView>(R.id.morning)
                                    .setImageDrawable(context!!.resources.getDrawable(R.drawable.morning_color))
                        }
                    }
            )
            (context as PinBoardingPointActivity).findViewById<ImageView>(R.id.evening).setOnClickListener(
                    object: View.OnClickListener{
                        override fun onClick(view: View?) {
                            // Selects evening, the mirror of the morning handler.
                            routeTime = 2
                            (context as PinBoardingPointActivity).findViewById<ImageView>(R.id.morning)
                                    .setImageDrawable(context!!.resources.getDrawable(R.drawable.morning))
                            (context as PinBoardingPointActivity).findViewById<ImageView>(R.id.evening)
                                    .setImageDrawable(context!!.resources.getDrawable(R.drawable.evening_color))
                        }
                    }
            )
            (context as PinBoardingPointActivity).findViewById<Button>(R.id.ok).setOnClickListener(
                    object:View.OnClickListener{
                        override fun onClick(view: View?) {
                            // No request is sent until a trip is chosen. The selection panel is
                            // hidden only when a request goes out.
                            if(routeTime != 0) {
                                getRouteData()
                                (context as PinBoardingPointActivity).findViewById<RelativeLayout>(R.id.routeSelectionLayout).visibility = View.GONE
                            } else {
                                Toast.makeText(context,"Please select a route!",Toast.LENGTH_SHORT).show()
                                (context as PinBoardingPointActivity).findViewById<RelativeLayout>(R.id.routeSelectionLayout).visibility = View.VISIBLE
                            }
                        }
                    }
            )

        } catch (e : Exception){
            e.printStackTrace()
        }
    }


    private fun setMapStyle() {

        // Loads the map style from a raw resource; a bad resource throws into onMapReady's catch.
        val style = MapStyleOptions.loadRawResourceStyle(context, R.raw.neotrack_map)
        googleMap?.setMapStyle(style)

        googleMap!!.uiSettings.isScrollGesturesEnabled = true

    }
    /**
     * Requests the stops for the chosen trip. The body has the selected child's userid, appType
     * "2" and routeTime as "type". The loading layout stays visible until onUserTrackingDataReady
     * hides it.
     */
    private fun getRouteData(){
        val body = JSONObject()
        val childPosition = DataHelper.getDefaultsInt(context, "childPosition")
        val userData = DataHelper.arrUserMeta!![childPosition].userProfile
        body.put("userid", userData.userid)
        body.put("appType","2")
        body.put("type",routeTime)
        val authToken = DataHelper.getDefaults(context, "authToken")
        (context as PinBoardingPointActivity).findViewById<RelativeLayout>(R.id.lytBoarding).visibility = View.VISIBLE
        // Blocks saving until the new route has been drawn.
        dataLoaded = false
        // The reply is delivered to the method named by the string, so renaming
        // onUserTrackingDataReady breaks the callback.
        RequestManager.getPbpRoute(this, "onUserTrackingDataReady", body.toString(), authToken)
    }


    /**
     * Snaps the pin to the stop closest to it. The camera moves to that stop, lastUserLocation
     * takes its rounded coordinates, and DecodeAddressTask runs for it. With no stops,
     * getClosestLocation throws and the error is only printed.
     */
    private fun setUserLocationToNearbyStop() {
        try {
            val userLocation = Location("")
            userLocation.latitude = userMarker!!.position.latitude
            userLocation.longitude = userMarker!!.position.longitude
            var nearbyLocation = getClosestLocation(userLocation, arrLocations)
            lastUserLocation = Location("")
            // Latitude is rounded to 10 decimals and longitude to 8, then parsed back, so
            // 12.971598765432 is stored as 12.9715987654. saveLocation finds the stop by this
            // rounded latitude and saves the stop's own values.
            val longitudeFormat = DecimalFormat("0.00000000", DecimalFormatSymbols(Locale.US))
            val strLatitude = latitudeFormat.format(nearbyLocation.latitude)
            val strLongitude = longitudeFormat.format(nearbyLocation.longitude)
            lastUserLocation.latitude = strLatitude.toDouble()
            lastUserLocation.longitude = strLongitude.toDouble()
            // The camera moves to the exact stop, not the rounded one, so the pin rests precisely
            // on it.
            googleMap?.animateCamera(CameraUpdateFactory.newLatLng(LatLng(nearbyLocation.latitude, nearbyLocation.longitude)))
            DecodeAddressTask(
                    context as PinBoardingPointActivity,
                    nearbyLocation.latitude,
                    nearbyLocation.longitude
            ).execute()


        } catch (e : Exception){
            e.printStackTrace()
        }
    }
    /**
     * Sends the chosen stop as the boarding point for routeTime. It does nothing unless a route
     * has fully loaded. The reply goes to saveLocationSuccess by name.
     */
    fun saveLocation() {
       if(dataLoaded){
           (context as PinBoardingPointActivity).findViewById<RelativeLayout>(R.id.lytBoarding).visibility = View.VISIBLE
           val bodyJson = JSONObject()
           val locationJson = JSONObject()
           val childPosition = DataHelper.getDefaultsInt(context, "childPosition")
           for(a in 0 until arrJson.length()){
               val data = arrJson.getJSONObject(a)
               // The stop's "lat" (number or text) is rounded as lastUserLocation's was, so the
               // snapped stop is found; its own lat and lon are then sent, unrounded. With no
               // match, "ti", "co", "sp" and "di" are left out and only lat and lon are sent.
               var  lat = latitudeFormat.format(data.getDouble("lat")).toDouble()
               // The loop breaks on the first match, so when two stops round to the same latitude
               // the earlier stop wins.
               if(lat == lastUserLocation.latitude){
                   locationJson.put("ti",data.get("ti"))
                   locationJson.put("co",data.get("co"))
                   locationJson.put("sp",data.get("sp"))
                   locationJson.put("di",data.get("di"))
                   lastUserLocation.latitude = data.getDouble("lat")
                   lastUserLocation.longitude = data.getDouble("lon")
                   break
               }
           }
           val userData = DataHelper.arrUserMeta!![childPosition].userProfile
           bodyJson.put("userid", userData.userid)
           bodyJson.put("type",routeTime)
           locationJson.put("lat",lastUserLocation.latitude)
           locationJson.put("lon",lastUserLocation.longitude)
           bodyJson.put("location", locationJson)
           val authToken = DataHelper.getDefaults(context, "authToken")
           RequestManager.saveLocation(this, "saveLocationSuccess", bodyJson.toString(), authToken)
       }
    }
    /**
     * Hides the loader and shows the server's "message". A reply without one, or one that can't be
     * parsed, shows a generic error.
     */
    fun saveLocationSuccess(response: String, msg: String) {
        try {
            (context as PinBoardingPointActivity).findViewById<RelativeLayout>(R.id.lytBoarding).visibility = View.GONE
            val json = JSONObject(response)

            if (json.has("message")) {
                val message = json.getString("message")
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(context, "Error While Saving", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            Toast.makeText(context, "Error While Saving", Toast.LENGTH_LONG).show()
        }
    }


    /**
     * Makes a linear pass with Location.distanceTo, in metres. The strict "<" keeps the earlier
     * stop on a tie. For stops 300 m and 120 m away it returns the second. An empty list leaves
     * nearbyLocation null, and the "!!" then throws.
     */
    private fun getClosestLocation(
            userLocation: Location,
            arrRouteLocations: ArrayList<Location>
    ): Location {
        var minDistance: Float? = null
        var nearbyLocation: Location? = null
        for (location in arrRouteLocations) {
            val distance = userLocation.distanceTo(location)
            if (minDistance == null || distance < minDistance) {
                minDistance = distance
                nearbyLocation = location
            }
        }
        return nearbyLocation!!
    }

    // Moves the marker by the same offset the camera moved
    private fun setMarkerPosition(position: CameraPosition) {
        try {
            if(userMarker != null) {
                // A change of position marks the camera as moved for the next idle check.
                if (lastPosition != null && lastPosition != position) {
                    moveCamera = true
                }
                // On the first event with a pin, the previous position is this one, so the offset
                // is zero.
                if (lastPosition == null) {
                    lastPosition = position
                }
                // If the camera target moves from (12.000, 77.000) to (12.001, 77.002), the pin
                // moves north by 0.001 and east by 0.002.
                val latDiff = position.target.latitude - lastPosition!!.target.latitude
                val longDiff = position.target.longitude - lastPosition!!.target.longitude
                lastPosition = position
                userMarker?.position = LatLng(userMarker!!.position.latitude + latDiff, userMarker!!.position.longitude + longDiff)
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
    }
    /**
     * Parses the route reply and draws it. The loading layout is hidden first, whatever the
     * result. The draw succeeds only when "status" is "success" and "data" is present.
     */
    fun onUserTrackingDataReady(response: String, type: String) {
        try {
            (context as PinBoardingPointActivity).findViewById<RelativeLayout>(R.id.lytBoarding).visibility = View.GONE
            val json = JSONObject(response)

            if (json.has("status") && json.getString("status") == "success" && json.has("data")) {
                val data = json.getJSONObject("data")
                // Each stop needs "lat" and "lon". A missing key throws and shows the load error.
                arrJson = data.getJSONArray("refRouteDetails")
                for (j in 0 until arrJson.length()) {
                    val latlngJson = arrJson.getJSONObject(j)
                    val latlng = HashMap<String, String>()
                    latlng["lat"] = latlngJson.get("lat").toString()
                    // The server's "lon" is stored under "lng", the key that addMarker and the
                    // drawing loop read.
                    latlng["lng"] = latlngJson.get("lon").toString()
                    path.add(latlng)
                }
                routes.add(path)
                // The first stop gets the home marker and the last gets the school marker. An
                // empty refRouteDetails throws here and shows the load error, and dataLoaded stays
                // false.
                addMarker(path[0], path[(path.size - 1)])

                // Only the line built for the last entry of routes is added to the map, after the
                // loop.
                var lineOptions: PolylineOptions? = null
                for (i in 0 until routes.size) {
                    // Reset for each route, so points ends up holding only the last route's stops.
                    points = ArrayList()
                    lineOptions = PolylineOptions()
                    val route = routes[i]
                    for (j in route.indices) {
                        val latlng = route[j]
                        val lat = latlng["lat"]!!.toDouble()
                        val lng = latlng["lng"]!!.toDouble()
                        var latLngBoarding = LatLng(lat,lng)
                        points.add(latLngBoarding)
                        val location = Location("")
                        location.latitude = lat
                        location.longitude = lng
                        arrLocations.add(location)
                        // Place the boarding marker halfway along the route, or at the saved boarding point of the chosen trip (routeTime 1 morning, 2 evening)
                        if (j == route.size/2) {
                            try {
                                val childPosition = DataHelper.getDefaultsInt(context, "childPosition")
                                // If there is no user data or no saved point for this trip, the
                                // catch leaves the pin on the middle stop.
                                val boardingPoint = DataHelper.arrUserMeta!![childPosition].boardingPoints[routeTime - 1]
                                 latLngBoarding = LatLng(boardingPoint.lat, boardingPoint.lon)
                            }catch (e:Exception){}
                            userMarker = googleMap?.addMarker(MarkerOptions()
                                    .position(latLngBoarding)
                                    .title("Boarding Point")
                                    .icon(
                                            BitmapDescriptorFactory
                                                    .fromResource(R.drawable.save_location_pin)
                                    )
                            )
                            googleMap?.moveCamera(CameraUpdateFactory.newLatLng(latLngBoarding))
                            googleMap?.animateCamera(CameraUpdateFactory.zoomTo(15.0F))
                            // This is the middle stop, even when the pin was placed at a saved
                            // boarding point, and its latitude is not rounded here.
                            lastUserLocation = location
                        }
                    }
                    lineOptions.addAll(points)
                    lineOptions.width(7f)
                    lineOptions.color(ContextCompat.getColor(context!!, R.color.bgColorGrey3))
                }
                // It stays null only when routes is empty; then no line is drawn.
                if (lineOptions != null) {
                    googleMap?.addPolyline(lineOptions)
                }
                // Only a route that was drawn in full, with its pin placed, can be saved.
                dataLoaded = true
            } else if (json.has("message")) {
                val message = json.getString("message")
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            } else{
                Toast.makeText(context, "Error loading track data", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            Toast.makeText(context, "Error loading track data", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Adds the home marker at the first stop and the school marker at the last. A bad coordinate
     * is printed, not passed on, so the route still loads without these markers.
     */
    private fun addMarker(start: HashMap<String, String>, end: HashMap<String, String>) {
        try {
            val lat = start["lat"]!!.toDouble()
            val lng = start["lng"]!!.toDouble()
            val startLatLng = LatLng(lat, lng)
            val endLat = end["lat"]!!.toDouble()
            val endLng = end["lng"]!!.toDouble()
            val endLatLng = LatLng(endLat, endLng)
            googleMap?.addMarker(
                    Markers.getMarker(
                            "homeGrey",
                            startLatLng
                    )
            )
            googleMap?.addMarker(
                    Markers.getMarker(
                            "schoolGrey",
                            endLatLng
                    )
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onResume() {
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

    override fun onDestroy() {
        super.onDestroy()
        mMap?.onDestroy()
        try {
            // Drops the stops so a new view starts from an empty route.
            routes.clear()
            path.clear()
        } catch (e: Exception){

        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mMap?.onLowMemory()
    }
}
