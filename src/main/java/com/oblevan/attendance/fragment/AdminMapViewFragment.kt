/*
 * Drives the admin live-tracking map: it fetches a vehicle's current trip state and draws it, and
 * it can replay a chosen time range of history. getMapData sends the tracking request and names
 * onUserTrackingDataReady as the callback. That method parses the first route tracking, records
 * whether the trip status changed, and then takes the on-trip (1) or off-trip (2) branch, which
 * both hand their points to MapDrawTask. startHistoryCall works the same way through
 * vehicleHistoryResponse and draws with Type.HISTORY. The shared fields currentState, isChanged,
 * routeId and refRouteId carry state from one response to the next, and doBgCall gates the live
 * polling.
 */
package com.oblevan.attendance.fragment

import android.app.Activity
import android.support.v7.widget.CardView
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.crashlytics.android.Crashlytics
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.GsonBuilder
import com.oblevan.attendance.R
import com.oblevan.attendance.activity.AdminMapActivity
import com.oblevan.attendance.model.History
import com.oblevan.attendance.model.InfoWindow
import com.oblevan.attendance.model.Location
import com.oblevan.attendance.model.Markers
import com.oblevan.attendance.model.RouteTrack
import com.oblevan.attendance.model.Type
import com.oblevan.attendance.model.helper.Constants
import com.oblevan.attendance.model.helper.DataHelper
import com.oblevan.attendance.model.helper.DatabaseHelper
import com.oblevan.attendance.model.helper.RequestManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

class AdminMapViewFragment : BaseMapFragment() {
    /**
     * The single slider marker on the map. moveSlider replaces it, and vehicleHistoryResponse
     * removes it when the host is an AdminMapActivity.
     */
    private var markerDragSlide: Marker? = null
    /**
     * Read from the selected school's details in DataHelper.arrUserMeta. The admin switch button
     * is shown only when this is true and the response also reports hasOnTrip.
     */
    var show24x7 = false
    private var routeTracking = ArrayList<RouteTrack.OffRouteTracking>()
    /**
     * Checked first in getMapData; while false, no tracking request is sent. In this class only
     * stopLoadingBgData changes it, and nothing here sets it back to true.
     */
    private var doBgCall = true
    /**
     * Starts as OFF_TRIP. It becomes HISTORY when a history response arrives, and ON_TRIP or
     * OFF_TRIP as tracking responses select a branch.
     */
    var currentItemType: Type = Type.OFF_TRIP

    init {
        this.mapType = "admin"
    }

    /**
     * Replaces the previous slider marker, so only one is on the map. Any error is only logged.
     */
    fun moveSlider(location: Location) {
        try {
            // If lat or lon is null, the exception is thrown before remove(), so the previous
            // slider marker stays on the map.
            val latLng = LatLng(location.lat!!, location.lon!!)
            markerDragSlide?.remove()
            // When googleMap is null the old marker has already been removed, and the field
            // becomes null.
            markerDragSlide = googleMap?.addMarker(Markers.getMarker("busLive", latLng))
        } catch (e: Exception) {
            Crashlytics.logException(e)
            Log.d(Constants.TAG, "Exception on move slider admin")
        }
    }

    /**
     * Clears userMessage and stores tripType before delegating. It always passes true as loadData
     * to the base class, whatever value the caller gave.
     */
    override fun loadData(activity: Activity, userId: String, routeId: String, tripType: Int, loadData: Boolean) {
        userMessage = ""
        this.tripType = tripType
        if (activity is AdminMapActivity) {
            activity.showProgress()
        }
        super.loadData(activity, userId, routeId, tripType, true)
    }

    fun stopLoadingBgData() {
        doBgCall = false
    }

    /**
     * Clears the map and the old polyline points before building the request. A date that fails to
     * parse lands in the catch, which only logs, so the map is left empty and no request is sent.
     */
    fun startHistoryCall(startDate: String, endDate: String, routeId: String) {
        try {
            googleMap?.clear()
            lineOptionsOld?.points?.clear()
            val jsonObject = JSONObject()
            val currentTimeZone = TimeZone.getDefault()
            if (currentTimeZone != null) {
                jsonObject.put("timeZone", currentTimeZone.id)
            } else {
                jsonObject.put("timeZone", "Asia/India")
            }
            // Input and server strings both use the 24-hour "HH" field.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
            val strt = sdf.parse(startDate)
            // Both ends of the range are shifted with cvtToGmt. Formatting the shifted Date in the
            // default zone then prints the GMT wall-clock time the server receives.
            val startDateInGmt = cvtToGmt(strt!!)
            val end = sdf.parse(endDate)
            val endDateInGmt = cvtToGmt(end!!)
            val sdf1 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)

            val startDateForServer = sdf1.format(startDateInGmt)
            val endDateForServer = sdf1.format(endDateInGmt)

            jsonObject.put("fromDate", startDateForServer)
            jsonObject.put("toDate", endDateForServer)

            jsonObject.put("clientId", routeId)
            // Reset so the history draw starts from an empty list. vehicleHistoryResponse resets
            // it again before drawing.
            historyRoutes = ArrayList()
            RequestManager.userVehicleHistory(this, "vehicleHistoryResponse", jsonObject.toString(),
                    DataHelper.getDefaults(context, "authToken"))
        } catch (e: Exception) {
            Crashlytics.logException(e)
            e.printStackTrace()
        }
    }

    /**
     * Shifts the instant back by the zone's raw offset. For example, at +05:30 a local 10:00 moves
     * back 19,800,000 ms, so a default-zone formatter prints 04:30, the GMT time.
     */
    private fun cvtToGmt(date: Date): Date {
        val tz = TimeZone.getDefault()
        val millis = date.time - tz.rawOffset
        var ret: Date? = null
        ret = Date(millis)

        // During daylight time the DST savings are taken off as well. The extra shift is kept only
        // if the earlier instant is still in daylight time; near a transition only the raw offset
        // is applied.
        if (tz.inDaylightTime(ret!!)) {
            val dstDate = Date(ret.time - tz.dstSavings)
            if (tz.inDaylightTime(dstDate)) {
                ret = dstDate
            }
        }

        return ret
    }

    /**
     * The callback that startHistoryCall names by string. A non-success status shows the server
     * message, or a generic toast, and returns before anything is drawn.
     */
    fun vehicleHistoryResponse(response: String, type: String) {
        val history: History
        try {
            // Set before parsing, so the type stays HISTORY even when the response fails to parse.
            currentItemType = Type.HISTORY
            try {
                if (context is AdminMapActivity) {
                    (context as AdminMapActivity).setUpSeekBar()
                    markerDragSlide?.remove()
                }
            } catch (e: Exception) {
                Crashlytics.logException(e)
                Log.d(Constants.TAG, "exception on setUpSeekBar")
            }

            val gson = GsonBuilder().create()
            history = gson.fromJson(response, History::class.java)
            // On success the loading text is shown. It stays visible until the draw finishes, or
            // it is hidden below when the data is empty.
            if (history.status == "success") {
                val txtLoading = requireView().findViewById<TextView>(R.id.txtLoading)
                if (txtLoading != null) txtLoading.visibility = View.VISIBLE
            } else {
                if (history.message != null) {
                    Toast.makeText(context, history.message, Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(context, "Error loading vehicle history data", Toast.LENGTH_LONG).show()
                }
                return
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
            Toast.makeText(context, "Error parsing vehicle history data", Toast.LENGTH_LONG).show()
            return
        }
        try {
            val data = history.data
            DataHelper.appendLog("History response - " + data.size)
            historyRoutes = ArrayList()

            // The map is cleared again here, because live tracking may have drawn on it while the
            // request was in flight.
            googleMap?.clear()
            lineOptionsOld?.points?.clear()
            if (data.isNotEmpty()) {
                // A history draw uses the routeId field, a return key of -1 and an empty key name,
                // so no return-back key is tied to it.
                MapDrawTask("", historyRoutes, data, routeId, Type.HISTORY, isChanged, false,
                        true, -1, "").execute()
            } else {
                val txtLoading = requireView().findViewById<TextView>(R.id.txtLoading)
                if (txtLoading != null) txtLoading.visibility = View.GONE
                Toast.makeText(context, "No Data for given time", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            try {
                Crashlytics.logException(e)
                Log.d(Constants.TAG, "Exception on historyRoutes draw - $e")
            } catch (exc: Exception) {
                Crashlytics.logException(exc)
                Toast.makeText(context, "Error parsing vehicle history data", Toast.LENGTH_LONG).show()
            }
        }
    }


    /**
     * Stores the ids even when the request is skipped. The request goes out only while doBgCall is
     * true, the app is in the foreground, the map is ready, a context exists and there is a
     * connection.
     */
    override fun getMapData(userID: String, routeId: String) {
        try {
            this.userId = userID
            this.routeId = routeId
            val ctx = context ?: activity
            if (doBgCall && appInFg && mapReady && ctx != null && DataHelper.checkInternetConnection(ctx)) {
                val jsonObject = JSONObject()
                val currentTimeZone = TimeZone.getDefault()
                if (currentTimeZone != null) {
                    jsonObject.put("timeZone", currentTimeZone.id)
                } else {
                    jsonObject.put("timeZone", "Asia/India")
                }
                // A null token is sent as an empty deviceId.
                val deviceId = FirebaseInstanceId.getInstance().token
                jsonObject.put("deviceId", deviceId ?: "")
                // The vehicle id is routeId with "_userID" removed. For example, routeId
                // "bus7_u42" with userID "u42" gives "bus7". Every occurrence of "_u42" is
                // removed, not only a trailing one.
                jsonObject.put("vehicleId", routeId.replace("_$userID", ""))
                jsonObject.put("userid", userID)
                jsonObject.put("offTrip", DataHelper.offTrip)
                jsonObject.put("appType", "2")
                // Looks up the return-back key under "bus7_u42_key" in the example above. It is
                // sent only when positive, so a missing key or one of 0 or below is left out.
                val returnBackKey = DatabaseHelper.getReturnKey(routeId.replace("_$userID", "") + "_$userID" + "_key")
                if (returnBackKey > 0) {
                    jsonObject.put("returnBackKey", returnBackKey)
                }
                val authToken = DataHelper.getDefaults(ctx, "authToken")
                // Cleared before the request; onUserTrackingDataReady sets it back to true once
                // the response is handled.
                isLoaded = false
                DataHelper.appendLog("REQUEST - userId - $userId track - $routeId returnBackKey - $returnBackKey")
                RequestManager.adminTracking(this, "onUserTrackingDataReady", jsonObject.toString(), authToken)
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)

        }

    }

    /**
     * Shows the ETA over the bus, or hides it when etaMessage is empty. onUserTrackingDataReady
     * sets etaMessage before calling this.
     */
    private fun setEtaOverBus() {
        setEtaOverBusAngle()
        when {
            etaMessage!!.isNotEmpty() -> {
                InfoWindow.eta = etaMessage!!
                InfoWindow.etaTxt = "ETA"
                drivenTripMarkerEnd?.tag = InfoWindow
                drivenTripMarkerEnd?.showInfoWindow()
            }
            etaMessage!!.isEmpty() -> {
                drivenTripMarkerEnd?.hideInfoWindow()
            }
        }
    }

    /**
     * A timeout or "Service Unavailable" reply skips parsing and only shows the slow-network
     * message. Every path then reaches isLoaded and startTimer at the end, except the doRefresh
     * return.
     */
    override fun onUserTrackingDataReady(response: String, type: String) {
        if (response != "Request Timeout" && !response.contains("Service Unavailable")) {
            try {
                var isShowRefRoute = true
                val gsonInstance = GsonBuilder().create()
                val trackResponse = gsonInstance.fromJson(response, RouteTrack.RouteTrackAdminResponse::class.java)
                if (trackResponse != null && trackResponse.status == "success") {
                    val data = trackResponse.data
                    // Only the first route tracking is used. A missing list or an empty one throws
                    // here and is handled by the outer catch.
                    val trackingDataFirstTrip = data!!.routeTrackings!![0]
                    // Builds the internal id, for example clientId "bus7" with userid "u42" gives
                    // "bus7_u42". It replaces routeId, so later database calls use the server's
                    // ids.
                    val internalClientId = trackingDataFirstTrip!!.clientId + "_" + trackResponse.data!!.userid


                    Crashlytics.setString("UserId", userId)
                    Crashlytics.setString("ClientId", internalClientId)
                    this.routeId = internalClientId

                    // A missing return-back key becomes -1.
                    val newReturnKey = trackingDataFirstTrip.returnBackKey ?: -1L
                    val newStatus = trackingDataFirstTrip.status
                    // The status must be numeric; a non-numeric one throws into the outer catch
                    // before any drawing. isChanged is true when the status differs from the
                    // previous response, and the first response compares against the inherited
                    // currentState.
                    isChanged = Integer.parseInt(newStatus) != currentState
                    currentState = Integer.parseInt(newStatus)

                    // A state change drops the old polyline, so the new trip is not joined to the
                    // previous line.
                    if (isChanged) {
                        lineOptionsOld?.points?.clear()
                    }

                    // isShowRefRoute stays true when there is no user meta or the lookup fails.
                    // show24x7 keeps its previous value on failure.
                    if (DataHelper.arrUserMeta != null) {
                        try {
                            val positionSelected = DataHelper.getDefaultsInt(context, "schoolPosition")
                            show24x7 = DataHelper.arrUserMeta?.get(positionSelected)?.schoolDetails?.show24x7 == "true"
                            isShowRefRoute = DataHelper.arrUserMeta?.get(positionSelected)?.schoolDetails?.showRefRoute == "true"
                        } catch (e: Exception) {
                            Crashlytics.logException(e)
                        }
                    }

                    try {
                        // When doRefresh is true the trip data is cleared and the method returns
                        // here. isLoaded is set just above because this path skips the final
                        // lines, startTimer included.
                        if (java.lang.Boolean.parseBoolean(trackingDataFirstTrip.doRefresh!!)) {
                            vanishTripData(internalClientId, "_$refRouteId")
                            isLoaded = true
                            return
                        }
                    } catch (e: Exception) {
                        Crashlytics.logException(e)
                    }

                    val hasOnTrip = trackingDataFirstTrip.hasOnTrip

                    userMessage = if (trackingDataFirstTrip.userMessage != null)
                        trackingDataFirstTrip.userMessage
                    else
                        ""

                    // A missing contact time becomes 0.
                    this.lastContactTime = trackingDataFirstTrip.lastContactTime ?: 0L

                    etaMessage = if (trackingDataFirstTrip.etaMessage != null)
                        trackingDataFirstTrip.etaMessage
                    else
                        ""

                    (context as AdminMapActivity).setVehicleStatusMsg(if (trackingDataFirstTrip.vehicleStatusMsg != null)
                        trackingDataFirstTrip.vehicleStatusMsg
                    else
                        "", userMessage)

                    // offline must be present; a null value throws into the outer catch. The
                    // slow-network card shows only when the vehicle is offline and its last
                    // contact time is known, and it is hidden otherwise.
                    if (trackingDataFirstTrip.offline!! && trackingDataFirstTrip.lastContactTime != null) {
                        (activity as AdminMapActivity).setInternetSlowMessage(trackingDataFirstTrip.lastContactTime!!, true)
                    } else {
                        (activity as AdminMapActivity).findViewById<CardView>(R.id.txtNoNetworkAdminMap).visibility = View.GONE
                    }

                    if (show24x7 && hasOnTrip) {
                        (activity as AdminMapActivity).findViewById<ImageView>(R.id.switch_button_admin).visibility = View.VISIBLE
                    } else {
                        (activity as AdminMapActivity).findViewById<ImageView>(R.id.switch_button_admin).visibility = View.GONE
                    }


                    // Only status 1 (on trip) and 2 (off trip) are handled; any other value draws
                    // nothing and does not hide the progress here.
                    when (currentState) {
                        1 -> {
                            setEtaOverBus()

                            currentItemType = Type.ON_TRIP

                            val tripData = trackingDataFirstTrip.onTripData
                            this.tripType = tripData!!.type

                            // Three states: null when the server sends no flag, otherwise the
                            // parsed true or false. Only true triggers the clear below.
                            val newShouldClearRoute =
                                if (tripData.clearRouteData != null)
                                    java.lang.Boolean.parseBoolean(tripData.clearRouteData)
                                else
                                    null

                            this.refRouteId = tripData.refRouteId.toString()
                            tripData.eta?.let {
                                if (!it.isEmpty())
                                    (context as AdminMapActivity).setOnTripOffTripData(true, false, null, tripData.eta)
                            }

                            // After clearing the map, the stored on-trip data and the vanished
                            // trip, isChanged is forced to true, so the reload block below runs
                            // and the live draw loads old data again.
                            if (newShouldClearRoute != null && newShouldClearRoute) {
                                clearMap()
                                deleteOntripDataFromDb(this.routeId, "_$refRouteId")
                                vanishTripData(this.routeId, "_$refRouteId")
                                isChanged = true
                            }

                            // The reference route and the stored tracks are reloaded only when
                            // reference routes are enabled, a reference id exists and the state
                            // changed (or was forced to changed just above).
                            if (isShowRefRoute && tripData.refRouteId.toString().isNotEmpty() && isChanged) {
                                clearMap()
                                // Stored tracks for this client from startingTime are deleted
                                // before the old tracks are read back into the lists.
                                DatabaseHelper.deleteTracks(internalClientId, startingTime)
                                synchronized(refTripRoutes) { refTripRoutes.addAll(checkOldTracks("_$refRouteId", Type.REFERENCE)) }
                                synchronized(drivenTripRoutes) { drivenTripRoutes.addAll(checkOldTracks(this.routeId, Type.ON_TRIP)) }
                                DataHelper.appendLog("RefTripRoutes size = " + refTripRoutes.size)
                                // With no stored reference track, it is fetched from the server.
                                // Live points are kept in drivenTripLocation until it arrives.
                                if (refTripRoutes.size == 0) {// get ref route
                                    drivenTripLocation = tripData.locations
                                    getReferenceRoutes(this.refRouteId, newReturnKey, "${internalClientId}_key")
                                } else {// old route data
                                    // The reference route comes from storage, so it is marked as
                                    // not loading; this lets the live draw below go ahead.
                                    isRefRouteLoading = false
                                    MapDrawTask("_$refRouteId", refTripRoutes, null,
                                            this.routeId, Type.REFERENCE, isChanged,
                                            false, true, newReturnKey, "$internalClientId" + "_key").execute()


                                    getBoardingMarkers("__$refRouteId")

                                    // no live points yet: draw the stored driven track
                                    if (tripData.locations == null || tripData.locations!!.isEmpty()) {
                                        MapDrawTask("", drivenTripRoutes, null,
                                                this.routeId, Type.ON_TRIP, isChanged,
                                                true, true, newReturnKey, "$internalClientId" + "_key").execute()
                                    }
                                }
                            }

                            // An empty location list that is not null still stores the new
                            // return-back key. Non-empty lists are passed to MapDrawTask together
                            // with the key and its name instead.
                            if (tripData.locations != null && tripData.locations!!.isEmpty()) {
                                DatabaseHelper.addReturnBackKeyToDb(newReturnKey, "${internalClientId}_key")
                            }

                            // Progress is only hidden while the reference route is still loading
                            // or there are no live points; otherwise the live points are drawn,
                            // and old data is loaded only on a state change.
                            if (isRefRouteLoading || tripData.locations == null || tripData.locations!!.isEmpty()) {
                                (context as? AdminMapActivity)?.hideProgress()
                            } else {//draw live trip
                                MapDrawTask("", drivenTripRoutes, tripData.locations, this.routeId,
                                        Type.ON_TRIP, isChanged, isChanged,
                                        true, newReturnKey, "$internalClientId" + "_key").execute()
                            }

                        }
                        2 -> {// off trip
                            val offTripData = trackingDataFirstTrip.offTripData
                            val newShouldClearRoute =
                                if (offTripData!!.clearRouteData != null)
                                    java.lang.Boolean.parseBoolean(offTripData.clearRouteData)
                                else
                                    null

                            // An explicit clear flag wipes the map and deletes all stored data for
                            // this route.
                            if (newShouldClearRoute != null && newShouldClearRoute) {
                                clearMap()
                                DatabaseHelper.deleteData(this.routeId)
                            }

                            // Set on a state change: MapDrawTask then redraws the whole stored
                            // off-trip route.
                            val loadOldData = isChanged
                            if (isChanged) {
                                // The on-trip data is deleted using the old refRouteId before the
                                // id is blanked; reversing these two lines would delete under the
                                // wrong key.
                                deleteOntripDataFromDb(this.routeId, "_$refRouteId")
                                refRouteId = ""
                                DatabaseHelper.clearTracks(internalClientId, Type.OFF_TRIP, startingTime)
                                synchronized(drivenTripRoutes) { drivenTripRoutes.addAll(checkOldTracks(this.routeId, Type.OFF_TRIP)) }
                            }

                            val tracks = offTripData.locations
                            currentItemType = Type.OFF_TRIP
                            if (tracks != null && tracks.isEmpty()) {
                                DatabaseHelper.addReturnBackKeyToDb(newReturnKey, "${internalClientId}_key")
                            }

                            // Draws when new points arrived or the state just changed, so a switch
                            // into off-trip redraws the stored route even without new points;
                            // otherwise only the progress is hidden.
                            if ((tracks != null && tracks.isNotEmpty()) || loadOldData) {
                                if (context != null) {
                                    (context as AdminMapActivity).setOnTripOffTripData(false, false, null, arrayOf<RouteTrack.Eta>())
                                }
                                MapDrawTask("", drivenTripRoutes, tracks, this.routeId, Type.OFF_TRIP,
                                        isChanged, loadOldData,
                                        true, newReturnKey, "$internalClientId" + "_key").execute()
                            } else {
                                (context as? AdminMapActivity)?.hideProgress()
                            }
                        }
                    }
                } else {
                    if (trackResponse.message != null) {
                        Toast.makeText(context, trackResponse.message, Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {
                Crashlytics.logException(e)
                Log.d(Constants.TAG, "Error loading track data")
            }

        } else {
            // Uses the same return-key name as getMapData and passes the stored key to the
            // activity, with false as the second argument.
            val returnBackKey = DatabaseHelper.getReturnKey(routeId.replace("_" + userId, "") + "_" + userId + "_key")
            (context as AdminMapActivity).setInternetSlowMessage(returnBackKey, false)
        }
        isLoaded = true
        startTimer()
    }
}
