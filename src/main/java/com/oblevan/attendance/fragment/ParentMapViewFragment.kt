/*
 * Shows a parent's view of a child's route on a map and turns each tracking response into drawn
 * tracks, stored data and screen changes in ParentMainActivity. loadData builds the expected track
 * id, and the base class later hands the response body to onUserTrackingDataReady. That method
 * parses the body with Gson and reads only the first tracking entry. It ignores responses for
 * another track, storing their data in the background, and otherwise branches on status: 1 draws
 * the reference route and driven route, 2 draws off-trip tracks. Both branches share base-class
 * state (currentState, isChanged, refRouteId, refTripRoutes, drivenTripRoutes) across calls, and
 * each call ends by setting isLoaded and restarting the timer.
 */
package com.oblevan.attendance.fragment

import android.app.Activity
import android.os.AsyncTask
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import com.crashlytics.android.Crashlytics
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.gson.GsonBuilder
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.oblevan.attendance.R
import com.oblevan.attendance.activity.ParentMainActivity
import com.oblevan.attendance.model.InfoWindow
import com.oblevan.attendance.model.Location
import com.oblevan.attendance.model.Markers
import com.oblevan.attendance.model.RouteTrack
import com.oblevan.attendance.model.Type
import com.oblevan.attendance.model.helper.Constants
import com.oblevan.attendance.model.helper.DataHelper
import com.oblevan.attendance.model.helper.DatabaseHelper
import com.oblevan.attendance.service.FirebaseConfig

class ParentMapViewFragment : BaseMapFragment(), OnMapReadyCallback {
    /**
     * Holds at most one slider marker, because moveSlider removes the previous marker before
     * adding the next one.
     */
    var markerDragSlide: Marker? = null

    /**
     * Holds at most one boarding-point marker. setBoardingIcon replaces it, and removeAllMarkers
     * removes it and clears the reference.
     */
    private var boardingMarker: Marker? = null
    var currentItemType = Type.OFF_TRIP

    /**
     * When false and the trip state is 2, the map is hidden and the tracking-not-available texts
     * are shown instead. It defaults to true here and whenever the school details lack the
     * setting.
     */
    var showOffTrip: Boolean = false
    var schoolName: String? = null

    /**
     * Together with the response's hasOnTrip flag, this decides whether switchLayout is shown.
     */
    var show24x7: Boolean = false

    /**
     * Places the live-bus slider marker at the given location, replacing any earlier one. If
     * googleMap is null, the field becomes null and nothing is drawn. Any exception is logged to
     * Crashlytics and swallowed, so a bad location never reaches the caller.
     */
    fun moveSlider(location: Location) {
        try {
            val latLng = LatLng(location.lat, location.lon)

            if (markerDragSlide != null) {
                markerDragSlide!!.remove()
            }

            // Add slider marker
            markerDragSlide = googleMap?.addMarker(Markers.getMarker("busLive", latLng))
        } catch (e: Exception) {
            Crashlytics.logException(e)
            Log.d(Constants.TAG, "Exception on move slider admin")

        }

    }

    /**
     * Removes the slider marker from the map if one has been added.
     */
    fun removeSliderMarker() {
        if (markerDragSlide != null) {
            markerDragSlide!!.remove()
        }
    }


    /**
     * Sets the base-class mapType to "parent" and sets the school defaults before any response
     * arrives.
     */
    init {
        mapType = "parent"
        showOffTrip = true
        schoolName = ""
    }

    /**
     * Builds the id that responses are matched against. For example, routeId "r7" and userId "u3"
     * give currentId "r7_u3", which onUserTrackingDataReady compares with clientId + "_" + userid
     * from the response. userMessage is cleared so text from the previous track does not carry
     * over.
     */
    override fun loadData(activity: Activity, userId: String, routeId: String, tripType: Int, loadData: Boolean) {
        userMessage = ""
        currentId = routeId + "_" + userId
        super.loadData(activity, userId, routeId, tripType, loadData)
    }

    /*
    On User tracking data ready
     */
    override fun onUserTrackingDataReady(response: String, type: String) {
        // This stays empty unless a successful response has been parsed.
        var currentClientId = ""
        // On an empty, timed-out or unavailable response, nothing is parsed. The stored return key
        // is read and the slow-internet message is shown. The key name removes "_userId" from
        // routeId and then adds it back, so routeId "c1_u3" and routeId "c1" with userId "u3" both
        // give "c1_u3_key".
        if (response.isEmpty() || response == "Request Timeout" || response.contains("Service Unavailable")) {
            val returnBackKey = DatabaseHelper.getReturnKey(routeId!!.replace("_$userId", "") + "_" + userId + "_key")
            (context as ParentMainActivity).setInternetSlowMessage(returnBackKey, false)

        } else {
            try {
                // Malformed JSON throws here, and the outer catch logs it and hides the progress
                // indicator.
                val gson = GsonBuilder().create()
                val trackResponse = gson.fromJson(response, RouteTrack::class.java)
                if (trackResponse != null && trackResponse.status == "success") {

                    // Only the first data entry and its first tracking record are read. An empty
                    // array throws into the outer catch.
                    val appData = trackResponse.data[0]

                    val obj = appData.routeTrackings[0]
                    val clientId = obj.clientId

                    Crashlytics.setString("UserId", userId)
                    Crashlytics.setString("ClientId", clientId)

                    // Builds the id from the response. For example, clientId "c1" with userid "u3"
                    // gives "c1_u3", which must equal currentId for the data to be drawn.
                    currentClientId = clientId + "_" + trackResponse.data[0].userid
                    val isCurrentTrack: Boolean = currentId == currentClientId

                    // Once a response matches, routeId takes the matched id.
                    if (isCurrentTrack) {
                        routeId = currentClientId
                    }

                    // When the response has no return key, -1 is used. It is widened to Long for
                    // the DatabaseHelper calls.
                    val returnBackKey = (if (obj.returnBackKey != null) obj.returnBackKey else -1).toLong()
                    DataHelper.appendLog("Return back key in response - " + obj.returnBackKey + " client id - " + currentClientId)
                    // Status 1 means on trip and 2 means off trip. isChanged is true whenever the
                    // status differs from the previous call's value. After currentState is set to
                    // -1 for another track's data, the next matching response always counts as a
                    // change. A null status throws into the outer catch.
                    val status = obj.status!!.toInt()
                    isChanged = status != currentState
                    currentState = status

                    if (isCurrentTrack) {
                        // Clears the map on a state change so that markers and lines from the old
                        // state are not left behind.
                        if (isChanged) {
                            googleMap?.clear()
                        }

                        // When doRefresh is "true", stored trip data is wiped and the activity
                        // resets and reloads. The early return skips the final startTimer call,
                        // which is why isLoaded is set here first. A null doRefresh throws, is
                        // caught below, and processing continues.
                        try {
                            val refresh = obj.doRefresh
                            if (refresh!!.toBoolean()) {
                                vanishTripData(currentClientId, "_" + refRouteId)
                                isLoaded = true
                                (activity as ParentMainActivity).resetValues()
                                (activity as ParentMainActivity).doRefresh()
                                return
                            }
                        } catch (e: Exception) {
                            Crashlytics.logException(e)
                            Log.d(Constants.TAG, "Exception vanish data start referesh - $e")
                        }

                        try {
                            // lastContactTime falls back to 0 and is copied into DataHelper.
                            lastContactTime = if (obj.lastContactTime != null) obj.lastContactTime else 0
                            DataHelper.lastContactTime = lastContactTime
                            setBoardingIconVisibility()
                            val hasOnTrip = obj.hasOnTrip
                            // Each missing message falls back to an empty string so the isNotEmpty
                            // checks below stay valid.
                            userMessage = if (obj.userMessage != null) obj.userMessage else ""

                            val vehicleStatusMsg = if (obj.vehicleStatusMsg != null) obj.vehicleStatusMsg else ""
                            val nextTripMsg = if (obj.nextTripMessage != null) obj.nextTripMessage else ""
                            etaMessage = if (obj.etaMessage != null) obj.etaMessage else ""
                            // School settings come from arrUserMeta at the saved childPosition
                            // index.
                            if (DataHelper.arrUserMeta != null) {
                                val i = DataHelper.getDefaultsInt(context, "childPosition")

                                // Only an explicit value other than "true" turns off-trip display
                                // off. For example, "false" gives false, while a missing value
                                // gives true.
                                showOffTrip = if (DataHelper.arrUserMeta?.get(i)?.schoolDetails?.showOffTrip != null) {
                                    DataHelper.arrUserMeta?.get(i)?.schoolDetails?.showOffTrip == "true"
                                } else {
                                    true
                                }
                                schoolName = DataHelper.arrUserMeta?.get(i)?.schoolDetails?.name
                                // Only the exact string "true" enables this; null or any other
                                // value gives false.
                                show24x7 = DataHelper.arrUserMeta?.get(i)?.schoolDetails?.show24x7 == "true"
                            }

                            // Requests a remote config fetch and then reads the two texts that are
                            // shown when tracking is hidden.
                            FirebaseConfig.fetchRemoteConfigValues()
                            val trackingNotAvailable = FirebaseConfig.trackingNotAvailable
                            val trackingMessage = FirebaseConfig.trackingMessage

                            // When off-trip tracking is not shown, the map, buttons and seek bar
                            // are hidden or disabled and the help button is turned off. The else
                            // branch restores all of them, so switching back works in either
                            // direction.
                            if (!showOffTrip && currentState == 2) {
                                (context as ParentMainActivity).findViewById<RelativeLayout>(R.id.hideMapLayout).visibility = View.VISIBLE
                                (context as ParentMainActivity).findViewById<TextView>(R.id.tracking_not_available).text = trackingNotAvailable
                                (context as ParentMainActivity).findViewById<TextView>(R.id.tracking_message).text = trackingMessage
                                (context as ParentMainActivity).findViewById<LinearLayout>(R.id.buttonsLayout).visibility = View.GONE
                                (context as ParentMainActivity).findViewById<SeekBar>(R.id.seekBarParent).isEnabled = false
                                requireView().findViewById<MapView>(R.id.mapView).visibility = View.GONE
                                // The next-trip text view is shown only when the message is
                                // non-empty; otherwise it is hidden.
                                if (nextTripMsg.isNotEmpty()) {
                                    (context as ParentMainActivity).findViewById<TextView>(R.id.nextTripMsg).visibility = View.VISIBLE
                                    (context as ParentMainActivity).findViewById<TextView>(R.id.nextTripMsg).text = nextTripMsg
                                } else {
                                    (context as ParentMainActivity).findViewById<TextView>(R.id.nextTripMsg).visibility = View.GONE
                                }
                                DataHelper.showHelpBtn = false
                            } else {
                                (context as ParentMainActivity).findViewById<RelativeLayout>(R.id.hideMapLayout).visibility = View.GONE
                                (context as ParentMainActivity).findViewById<LinearLayout>(R.id.buttonsLayout).visibility = View.VISIBLE
                                (context as ParentMainActivity).findViewById<SeekBar>(R.id.seekBarParent).isEnabled = true
                                requireView().findViewById<MapView>(R.id.mapView).visibility = View.VISIBLE
                                DataHelper.showHelpBtn = true
                            }
                            if (show24x7 && hasOnTrip) {
                                (activity as ParentMainActivity).findViewById<RelativeLayout>(R.id.switchLayout).visibility = View.VISIBLE
                            } else {
                                (activity as ParentMainActivity).findViewById<RelativeLayout>(R.id.switchLayout).visibility = View.GONE
                            }
                            (activity as ParentMainActivity).setVehicleStatusMsg(vehicleStatusMsg, userMessage)
                            // badgeCount falls back to 0 when absent.
                            val badgeCount = if (obj.badgeCount != null) obj.badgeCount else 0
                            (activity as ParentMainActivity).setNotificationCount(badgeCount)

                        } catch (e: Exception) {
                            Crashlytics.logException(e)
                            // A failure anywhere in this UI block is logged, and drawing still
                            // continues below.
                            Log.d(Constants.TAG, "Exception on set eta message or hide boarding icon ontrip - $e")
                        }

                        // The slow-internet message needs both the offline flag and a contact
                        // time; otherwise the no-network banner is hidden.
                        if (obj.offline && obj.lastContactTime != null) {
                            (activity as ParentMainActivity).setInternetSlowMessage(obj.lastContactTime, true)
                        } else {
                            (activity as ParentMainActivity).findViewById<RelativeLayout>(R.id.txtNoNetwork).visibility = View.GONE
                        }
                        // Status 1 is the on-trip branch, which draws the reference route plus the
                        // driven route.
                        if (currentState == 1) {

                            // Resizes the panel and map for on-trip content, then updates the ETA
                            // bubble on the bus marker.
                            adjustLayoutsOnTrip()
                            setEtaOverBus()

                            // A null onTripData throws here into the outer catch.
                            tripType = obj.onTripData!!.type
                            // clearRouteData is a string, and only "true" converts to true.
                            // Otherwise clearTracks stays false.
                            var clearTracks: Boolean? = false
                            if (obj.onTripData!!.clearRouteData != null)
                                clearTracks = obj.onTripData!!.clearRouteData!!.toBoolean()
                            // refRouteId names the reference route; its stored tracks use the id
                            // "_" + refRouteId.
                            refRouteId = obj.onTripData!!.refRouteId.toString()

                            // Notifications are passed to the activity only when the array is
                            // non-empty, along with the banner message if there is one.
                            if (obj.onTripData!!.notifications != null) {
                                val notificationArr = obj.onTripData!!.notifications!!
                                if (notificationArr.isNotEmpty()) {
                                    var message: String = ""
                                    if (obj.bannerPanel != null && obj.bannerPanel!!.message != "") {
                                        message = obj.bannerPanel!!.message
                                    }
                                    (activity as ParentMainActivity).notifications(notificationArr, message)
                                }
                            }
                            // The ETA list follows the same rule, using the ETA panel's message
                            // together with the start time and trip type.
                            if (obj.onTripData!!.eta != null) {
                                val etaArr = obj.onTripData!!.eta!!
                                if (etaArr.isNotEmpty()) {

                                    var message: String = ""
                                    if (obj.etaPanel != null && obj.etaPanel!!.message != "") {
                                        message = obj.etaPanel!!.message
                                    }

                                    (activity as ParentMainActivity).eta(etaArr, obj.onTripData!!.startTime, tripType, message)
                                }
                            }
                            // A server-requested clear wipes the map and stored trip data, and
                            // forces isChanged so the block below reloads and redraws everything.
                            if (clearTracks!!) {
                                clearMap()
                                vanishTripData(currentClientId, "_" + refRouteId)
                                DataHelper.appendLog("Clear route - returnbackey added to db - $returnBackKey - client id - $currentClientId")
                                isChanged = true
                            }
                            // When user metadata is loaded, only an exact "true" enables the
                            // reference route, so a missing setting gives false. When metadata is
                            // absent, or the lookup throws, it defaults to enabled.
                            val isRefRouteEnable = if (DataHelper.arrUserMeta != null) {
                                try {

                                    val i = DataHelper.getDefaultsInt(context, "childPosition")
                                    DataHelper.arrUserMeta?.get(i)?.schoolDetails?.showRefRoute == "true"
                                } catch (e: Exception) {
                                    Crashlytics.logException(e)
                                    true
                                }

                            } else {
                                true
                            }

                            // On a state change or clear, tracks from startingTime are deleted,
                            // the reference list is reset, and stored reference and driven tracks
                            // are reloaded before drawing.
                            if (isChanged) {

                                clearMap()
                                DatabaseHelper.deleteTracks(currentClientId, startingTime)
                                DataHelper.appendLog("On trip Deleting tracks - clientid - $currentClientId")

                                // Each change to the shared route lists is made while holding a
                                // lock on that list.
                                synchronized(refTripRoutes) { refTripRoutes.clear() }

                                if (isRefRouteEnable) {
                                    synchronized(refTripRoutes) { refTripRoutes.addAll(checkOldTracks("_" + this.refRouteId, Type.REFERENCE)) }
                                }

                                synchronized(drivenTripRoutes) { drivenTripRoutes.addAll(checkOldTracks(currentId, Type.ON_TRIP)) }
                                DataHelper.appendLog("On trip: CurrentLocation + old tracks - currentid - $currentId")
                                // With nothing stored, the live locations wait for the reference
                                // route, which is fetched using the return key. Otherwise the
                                // stored reference route is drawn with key -1 and an empty key
                                // name.
                                if (refTripRoutes.size == 0 && isRefRouteEnable) {
                                    // The live batch is kept in drivenTripLocation so it can be
                                    // drawn once the reference route has been fetched.
                                    drivenTripLocation = obj.onTripData!!.locations
                                    val size = obj.onTripData!!.locations.size
                                    DataHelper.appendLog("On trip Locations - $size clientid - $currentClientId")
                                    getReferenceRoutes(this.refRouteId, returnBackKey, currentClientId + "_key")
                                } else {
                                    if (isRefRouteEnable) {
                                        val refTrackId = "_" + this.refRouteId
                                        MapDrawTask(refTrackId, refTripRoutes, null, currentClientId, Type.REFERENCE, isChanged, false, isCurrentTrack, -1, "").execute()
                                    }
                                }

                                // Stored driven tracks are drawn only when some exist; the live
                                // batch is drawn below (or after the reference route).
                                if (drivenTripRoutes.size > 0) {
                                    MapDrawTask("", drivenTripRoutes, null, currentClientId, Type.ON_TRIP,
                                            isChanged, isChanged, isCurrentTrack, returnBackKey, currentClientId + "_key").execute()
                                }
                            }

                            // This is the latest batch of live locations from the response.
                            val currentLocation = obj.onTripData!!.locations
                            // While a reference-route fetch is in progress, the live batch is not
                            // drawn here.
                            if (!isRefRouteLoading && currentLocation != null && currentLocation.isNotEmpty()) {
                                MapDrawTask("", drivenTripRoutes, currentLocation, currentClientId, Type.ON_TRIP,
                                        isChanged, isChanged, isCurrentTrack, returnBackKey, currentClientId + "_key").execute()
                            } else {
                                // An empty batch still saves the return key under
                                // "<clientId>_key". This is the same name the timeout path reads
                                // back.
                                if (currentLocation != null && currentLocation.isEmpty()) {
                                    DataHelper.appendLog("On trip - return back key added to db $returnBackKey clientid - $currentClientId")
                                    DatabaseHelper.addReturnBackKeyToDb(returnBackKey, currentClientId + "_key")
                                }
                            }
                            // Places the boarding-point marker if the school allows it.
                            setBoardingIcon(obj.onTripData!!)
                        } else {
                            // Status 2 is the off-trip branch, which shows only the driven tracks.
                            if (currentState == 2) {

                                // Resizes the panel and map for the smaller off-trip content.
                                adjustLayoutsOffTrip()

                                // This flag records whether stored routes were reset during this
                                // call. It decides whether an empty batch still triggers a redraw,
                                // and it is passed on to MapDrawTask.
                                var areOldRoutesDeleted = false
                                val appData = obj.offTripData

                                var clearTracks: Boolean? = false
                                if (appData!!.clearRouteData != null)
                                    clearTracks = appData.clearRouteData!!.toBoolean()
                                // A server-requested clear wipes the map and all stored data for
                                // this client.
                                if (clearTracks!!) {
                                    clearMap()
                                    DatabaseHelper.deleteData(currentClientId)
                                }

                                // When changing into off trip, on-trip data and the reference
                                // route id are dropped, off-trip tracks from startingTime are
                                // cleared, and stored off-trip tracks are reloaded.
                                if (isChanged) {
                                    clearMap()
                                    DataHelper.appendLog("off trip Deleting on trip data from db for clientid -$currentClientId")
                                    deleteOntripDataFromDb(currentClientId, "_" + refRouteId)
                                    refRouteId = ""
                                    DataHelper.appendLog("off trip clearTracks for clientid -$currentClientId")
                                    DatabaseHelper.clearTracks(currentClientId, Type.OFF_TRIP, startingTime)
                                    areOldRoutesDeleted = true
                                    synchronized(drivenTripRoutes) { drivenTripRoutes.addAll(checkOldTracks(currentClientId, Type.OFF_TRIP)) }
                                    DataHelper.appendLog("OffTrip: Current Location + Old tracks clientid - $currentClientId")
                                }
                                val currentLocations = appData.locations

                                DataHelper.appendLog("off trip Locations - " + currentLocations.size + " - clientid - " + currentClientId)
                                // With no new locations and nothing reset, there is nothing to
                                // draw, so only the progress indicator is hidden. Otherwise the
                                // task draws, passing null instead of an empty batch so that only
                                // stored tracks are used.
                                if (currentLocations.isEmpty() && !areOldRoutesDeleted) {
                                    if (context != null) {
                                        (context as ParentMainActivity).hideProgressMain()
                                    }
                                } else {
                                    val currentLocation = if (currentLocations.isEmpty()) null else currentLocations
                                    MapDrawTask("", drivenTripRoutes, currentLocation, currentClientId, Type.OFF_TRIP,
                                            isChanged, areOldRoutesDeleted, isCurrentTrack, returnBackKey, currentClientId + "_key").execute()
                                }
                                // As in the on-trip branch, an empty batch still saves the return
                                // key.
                                if (currentLocations.isEmpty()) {
                                    DataHelper.appendLog("Off trip - ReturnBackKey added to db - $returnBackKey -  track id - $currentClientId")
                                    DatabaseHelper.addReturnBackKeyToDb(returnBackKey, currentClientId + "_key")
                                }

                                // Off trip has no notification or ETA entries, so empty arrays are
                                // sent together with any panel messages.
                                var message: String = ""
                                if (obj.bannerPanel != null && obj.bannerPanel!!.message != "") {
                                    message = obj.bannerPanel!!.message
                                }
                                (activity as ParentMainActivity).notifications(emptyArray(), message)

                                message = ""
                                if (obj.etaPanel != null && obj.etaPanel!!.message != "") {
                                    message = obj.etaPanel!!.message
                                }
                                (activity as ParentMainActivity).eta(emptyArray(), "", 0, message)
                            }
                        }
                    } else {
                        // Data for another track is stored in the background without being drawn.
                        // currentState is set to -1 so the next matching response counts as a
                        // change.
                        addWrongDataToDb(obj, currentClientId, returnBackKey, "$currentClientId" + "_key")
                        currentState = -1
                    }
                } else {
                    // A null trackResponse throws here. Both branches hide the progress indicator
                    // either way.
                    if (trackResponse!!.message != null) {
                        (context as ParentMainActivity).hideProgressMain()
                    } else {
                        (context as ParentMainActivity).hideProgressMain()
                    }
                }

            } catch (e: Exception) {
                Crashlytics.logException(e)
                (context as ParentMainActivity).hideProgressMain()
                Log.d(Constants.TAG, "Exception on  loading track data- $e")
            }

        }

        // This runs after every path except the doRefresh early return, which also skips
        // startTimer.
        isLoaded = true
        startTimer()

    }

    /**
     * Runs on an AsyncTask background thread and stores the response's locations under the given
     * client id. Status 1 saves them as on-trip data; any other status saves them as off-trip
     * data. A null status or missing trip data throws, and the exception is logged.
     */
    private fun addWrongDataToDb(routeTracking: RouteTrack.RouteTracking, clientId: String, returnBackKey: Long, returnBackKeyName: String) {
        AsyncTask.execute {
            try {
                val status = routeTracking.status!!.toInt()
                val currentLocations: Array<Location>
                if (status == 1) {
                    val appData = routeTracking.onTripData
                    currentLocations = appData!!.locations

                    DatabaseHelper.addLocationDataToDb(currentLocations, clientId, Type.ON_TRIP, returnBackKey, returnBackKeyName)
                } else {
                    val appData = routeTracking.offTripData
                    currentLocations = appData!!.locations

                    DatabaseHelper.addLocationDataToDb(currentLocations, clientId, Type.OFF_TRIP, returnBackKey, returnBackKeyName)
                }
            } catch (e: Exception) {
                Crashlytics.logException(e)
                e.printStackTrace()
            }
        }

    }

    /**
     * Shows or hides the pinned boarding icon and the playback control based on showPinBP and
     * showPlayback, and treats a missing setting as false. An index error or a failed cast is
     * logged and ignored.
     */
    private fun setBoardingIconVisibility() {
        try {
            val i = DataHelper.getDefaultsInt(context, "childPosition")
            val pinBoarding = DataHelper.arrUserMeta?.get(i)?.schoolDetails?.showPinBP
            val playback = DataHelper.arrUserMeta?.get(i)?.schoolDetails?.showPlayback

            (activity as ParentMainActivity).hideBoardingIcon(pinBoarding ?: false)
            (activity as ParentMainActivity).showPlayback(playback ?: false)

        } catch (e: Exception) {
            Crashlytics.logException(e)
            e.printStackTrace()
        }
    }

    /**
     * Sets the on-trip sizes: a 180 panel height with a matching bottom margin on the map, button
     * and seek-bar padding of 250 and 190, and 90 under each pad and help layout. Each is
     * converted through DataHelper.toDip. Because it sets the same views that adjustLayoutsOffTrip
     * sets, switching between states overwrites every value.
     */
    private fun adjustLayoutsOnTrip() {
        (context as ParentMainActivity).findViewById<SlidingUpPanelLayout>(R.id.lytParent).panelHeight = DataHelper.toDip(requireContext(), 180f).toInt()
        val newParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        newParams.setMargins(0, 0, 0, DataHelper.toDip(requireContext(), 180f).toInt())
        requireView().findViewById<MapView>(R.id.mapView).layoutParams = newParams

        (context as ParentMainActivity).findViewById<LinearLayout>(R.id.buttonsLayout).setPadding(0, 0, 0, DataHelper.toDip(requireContext(), 250f).toInt())
        (context as ParentMainActivity).findViewById<LinearLayout>(R.id.seekbarLayout).setPadding(0, 0, 0, DataHelper.toDip(requireContext(), 190f).toInt())

        (context as ParentMainActivity).findViewById<RelativeLayout>(R.id.child_layoutPad).setPadding(0, 0, 0, DataHelper.toDip(requireContext(), 90f).toInt())
        (context as ParentMainActivity).findViewById<RelativeLayout>(R.id.vehicle_layoutPad).setPadding(0, 0, 0, DataHelper.toDip(requireContext(), 90f).toInt())
        (context as ParentMainActivity).findViewById<RelativeLayout>(R.id.currentLocLayoutPad).setPadding(0, 0, 0, DataHelper.toDip(requireContext(), 90f).toInt())
        (context as ParentMainActivity).findViewById<RelativeLayout>(R.id.notificationLayoutPad).setPadding(0, 0, 0, DataHelper.toDip(requireContext(), 90f).toInt())

        (context as ParentMainActivity).findViewById<RelativeLayout>(R.id.child_layoutHelp).setPadding(0, 0, 0, DataHelper.toDip(requireContext(), 90f).toInt())
        (context as ParentMainActivity).findViewById<RelativeLayout>(R.id.vehicle_layoutHelp).setPadding(0, 0, 0, DataHelper.toDip(requireContext(), 90f).toInt())
        (context as ParentMainActivity).findViewById<RelativeLayout>(R.id.currentLocLayoutHelp).setPadding(0, 0, 0, DataHelper.toDip(requireContext(), 90f).toInt())
        (context as ParentMainActivity).findViewById<RelativeLayout>(R.id.notificationLayoutHelp).setPadding(0, 0, 0, DataHelper.toDip(requireContext(), 90f).toInt())
    }

    /**
     * Sets the off-trip sizes: a 90 panel and map margin, seek bar padding of 100 and button
     * padding of 160. The pad and help layouts are reset to 0 so no on-trip padding remains.
     */
    private fun adjustLayoutsOffTrip() {

        val newParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        newParams.setMargins(0, 0, 0, DataHelper.toDip(requireContext(), 90f).toInt())
        requireView().findViewById<MapView>(R.id.mapView).layoutParams = newParams

        (context as ParentMainActivity).findViewById<SlidingUpPanelLayout>(R.id.lytParent).panelHeight = DataHelper.toDip(requireContext(), 90f).toInt()
        (context as ParentMainActivity).findViewById<LinearLayout>(R.id.seekbarLayout).setPadding(0, 0, 0, DataHelper.toDip(requireContext(), 100f).toInt())

        (context as ParentMainActivity).findViewById<LinearLayout>(R.id.buttonsLayout).setPadding(0, 0, 0, DataHelper.toDip(requireContext(), 160f).toInt())

        (context as ParentMainActivity).findViewById<RelativeLayout>(R.id.child_layoutPad).setPadding(0, 0, 0, 0)
        (context as ParentMainActivity).findViewById<RelativeLayout>(R.id.vehicle_layoutPad).setPadding(0, 0, 0, 0)
        (context as ParentMainActivity).findViewById<RelativeLayout>(R.id.currentLocLayoutPad).setPadding(0, 0, 0, 0)
        (context as ParentMainActivity).findViewById<RelativeLayout>(R.id.notificationLayoutPad).setPadding(0, 0, 0, 0)

        (context as ParentMainActivity).findViewById<RelativeLayout>(R.id.child_layoutHelp).setPadding(0, 0, 0, 0)
        (context as ParentMainActivity).findViewById<RelativeLayout>(R.id.vehicle_layoutHelp).setPadding(0, 0, 0, 0)
        (context as ParentMainActivity).findViewById<RelativeLayout>(R.id.currentLocLayoutHelp).setPadding(0, 0, 0, 0)
        (context as ParentMainActivity).findViewById<RelativeLayout>(R.id.notificationLayoutHelp).setPadding(0, 0, 0, 0)
    }

    /**
     * Updates the bus marker's angle first, then shows the ETA bubble when etaMessage is
     * non-empty. It does this by filling the shared InfoWindow object and setting it as the end
     * marker's tag. An empty message hides the bubble. When no end marker exists, only the angle
     * update runs.
     */
    private fun setEtaOverBus() {

        setEtaOverBusAngle()

        if (etaMessage.isNotEmpty()) {
            InfoWindow.eta = etaMessage
            InfoWindow.etaTxt = "ETA"
            if (drivenTripMarkerEnd != null) {
                drivenTripMarkerEnd!!.tag = InfoWindow
                drivenTripMarkerEnd!!.showInfoWindow()
            }
        } else {
            if (drivenTripMarkerEnd != null) {
                drivenTripMarkerEnd!!.hideInfoWindow()
            }
        }
    }

    /**
     * Replaces the boarding marker when showBP is exactly true and the boarding point has a
     * location. Otherwise the existing marker is left in place. Any exception, such as a missing
     * boarding point, is logged.
     */
    private fun setBoardingIcon(onTripData: RouteTrack.OnTripData) {
        try {
            val i = DataHelper.getDefaultsInt(context, "childPosition")
            val showBP = DataHelper.arrUserMeta?.get(i)?.schoolDetails?.showBP

            val boardingPoint = onTripData.boardingPoint
            val location = boardingPoint.loc

            if (showBP == true && location != null) {

                val latLng = LatLng(location.lat, location.lon)

                if (boardingMarker != null) {
                    boardingMarker!!.remove()
                }

                boardingMarker = googleMap?.addMarker(Markers.getMarker("homeColor", latLng))
            }

        } catch (e: Exception) {
            Crashlytics.logException(e)
            e.printStackTrace()
        }

    }

    /**
     * Besides the base markers, this also removes the boarding marker and clears its reference, so
     * the next setBoardingIcon call starts fresh.
     */
    override fun removeAllMarkers() {
        super.removeAllMarkers()
        if (boardingMarker != null) {
            boardingMarker!!.remove()
            boardingMarker = null
        }
    }
}
