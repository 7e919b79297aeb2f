/*
 * Drives an admin screen that shows one vehicle on a map fragment, with its trip status, ETA,
 * distance, speed, a route-replay slider and a date-range history view. Creation shows a progress
 * layout and defers setup by one second, when initViews attaches the map fragment, reads the
 * shared vehicle and user data, and asks the fragment to load the route. The fragment and network
 * manager call back into the public methods to update status text, messages and the slider. The
 * slider indexes into pathLocation, which setUpSeekBar fills from the fragment's route list.
 * Choosing dates in TimeFilterActivity builds a horizontal date strip and starts a history load.
 */
package com.oblevan.attendance.activity

import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.CycleInterpolator
import android.view.animation.TranslateAnimation
import android.widget.LinearLayout
import android.widget.SeekBar

import com.crashlytics.android.Crashlytics
import com.oblevan.attendance.R
import com.oblevan.attendance.fragment.AdminMapViewFragment
import com.oblevan.attendance.model.Location
import com.oblevan.attendance.model.RouteTrack
import com.oblevan.attendance.model.Type
import com.oblevan.attendance.model.Vehicle
import com.oblevan.attendance.model.adapter.CalenderDatesAdapter
import com.oblevan.attendance.model.helper.Constants
import com.oblevan.attendance.model.helper.DataHelper
import com.oblevan.attendance.model.helper.DatabaseHelper
import com.oblevan.attendance.model.helper.NetworkManager
import com.oblevan.attendance.service.AnalyticsApplication

import java.text.DecimalFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_admin_map.*

class AdminMapActivity : AppCompatActivity(), SeekBar.OnSeekBarChangeListener {
    private var mapFragment: AdminMapViewFragment? = null
    // Only with this true and a driverNumber other than "0" does onCreate show the call button.
    private var showCallDriver = false
    private var routeId: String = ""
    private var userId: String = ""
    // Defaults to 1 until initViews replaces it with the first user profile's type, which is then
    // passed to every loadData call.
    private var tripType: Int = 1
    private var driverNumber = ""
    private var userMess: String = ""
    // Passed to the DataHelper unit conversions, and compared with "US" in setUpSeekBar to choose
    // the mile or kilometre labels.
    private var countrycode = ""
    private lateinit var networkManager: NetworkManager
    // Last slider progress seen by onProgressChanged; onStartTrackingTouch zooms to the full route
    // only while it is 0.
    private var pos: Int = 0
    // Raised by setUpSeekBar just before it changes the slider maximum, so the next
    // onProgressChanged updates the labels without moving the map marker; that callback lowers it
    // again at its end.
    var isSetMaxValue = false
    // Assigned only in setUpSeekBar, which attaches the slider listener only after the assignment,
    // so slider callbacks always see a list.
    lateinit var pathLocation: ArrayList<Location>

    // True until the first doRefresh or the first reported network loss, so the first refresh
    // after creation does not reload the fragment.
    private var isStart = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_map)
        setSupportActionBar(toolbarMain)
        // One bundle is shared by all click listeners below; each one overwrites the
        // "button_events" key before logging, so only the latest value is sent.
        val bundle = Bundle()
        DatabaseHelper.initDB(applicationContext)
        networkManager = NetworkManager(this)
        networkManager.init()
        lytProgressAdminMap.visibility = View.VISIBLE
        lytOnTrip.visibility = View.GONE
        // The progress layout stays up for this one-second delay, and initViews hides it once
        // setup begins.
        Handler().postDelayed({ initViews() }, 1000L)
        btnTimeFilter.setOnClickListener {
            bundle.putString("button_events", "historyAdmin")
            val application = getApplication() as AnalyticsApplication
            application.logEvent("neotrack_button_events", bundle)

            if (DataHelper.checkInternetConnection(this)) {
                val intent = Intent(this, TimeFilterActivity::class.java)
                // Request code 1 is the one onActivityResult checks to read the chosen date range.
                startActivityForResult(intent, 1)
            } else {
                doAnimation()
            }
        }
        imageButtonBack.setOnClickListener {
            finish()
        }
        btnMyLocationAdmin.setOnClickListener {
            bundle.putString("button_events", "currentLocAdmin")
            val application = getApplication() as AnalyticsApplication
            application.logEvent("neotrack_button_events", bundle)
            mapFragment?.goToMyLocation()
        }
        // Both extras must be present; a driverNumber of "0" keeps the call button hidden even
        // when showCallDriver is true.
        if (intent.hasExtra("driverNumber") && intent.hasExtra("showCallDriver")) {
            driverNumber = intent.getStringExtra("driverNumber")
            showCallDriver = intent.extras!!.getBoolean("showCallDriver")
            if (!driverNumber.equals("0") && showCallDriver)
                callBtn.visibility = View.VISIBLE
        }
        callBtn.setOnClickListener {
            bundle.putString("button_events", "callBtnAdmin")
            val application = getApplication() as AnalyticsApplication
            application.logEvent("neotrack_button_events", bundle)

            if (driverNumber != null) {
                val intent = Intent(Intent.ACTION_DIAL)
                // Opens the dialer with the number prefixed by "+" rather than placing the call,
                // so no call permission is needed.
                intent.data = Uri.parse("tel: +$driverNumber")
                startActivity(intent)
            }
        }
        switch_button_admin.setOnClickListener {
            bundle.putString("button_events", "tripSwitchAdmin")
            val application = getApplication() as AnalyticsApplication
            application.logEvent("neotrack_button_events", bundle)
            // Only flips the shared DataHelper.offTrip flag and shows the progress layout with a
            // message; hiding it again is left to hideProgress or setInternetSlowMessage.
            if (DataHelper.offTrip) {
                DataHelper.offTrip = false
                txtLoading.visibility = View.VISIBLE
                txtLoading.text = "Please wait.. Switching to OnTrip"
                showProgress()
            } else {
                DataHelper.offTrip = true
                txtLoading.visibility = View.VISIBLE
                txtLoading.text = "Please wait.. Switching to OffTrip"
                showProgress()
            }
        }
        notiButtonAdmin.setOnClickListener {
            bundle.putString("button_events", "notiBtnAdmin")
            val application = getApplication() as AnalyticsApplication
            application.logEvent("neotrack_button_events", bundle)
            val intent = Intent(this, NotificationActivity::class.java)
            startActivity(intent)
            // The badge dot is cleared as soon as the notification screen opens.
            notiColorAdmin.visibility = View.GONE
        }
        if (intent.hasExtra("badgeCount")) {
            notiColorVisible(intent.extras!!.getInt("badgeCount"))
        }
    }

    // A non-empty vehicle status wins over the user message; the ETA button is hidden only when
    // both are empty. For example, ("", "Delayed") shows "Delayed", while ("Stopped", "Delayed")
    // shows "Stopped".
    fun setVehicleStatusMsg(vehicleStatusMsg: String, userMessage: String) {

        if (vehicleStatusMsg.isEmpty()) {
            if (userMessage.isNotEmpty()) {
                btnEtaTimeAdmin.visibility = View.VISIBLE
                btnEtaTimeAdmin.text = userMessage
                userMess = userMessage
            } else {
                btnEtaTimeAdmin.visibility = View.GONE
            }
        } else {
            btnEtaTimeAdmin.visibility = View.VISIBLE
            btnEtaTimeAdmin.text = vehicleStatusMsg
            userMess = vehicleStatusMsg
        }
    }

    fun notiColorVisible(notiCount: Int) {
        if (notiCount > 0) {
            notiColorAdmin.visibility = View.VISIBLE
        } else {
            notiColorAdmin.visibility = View.GONE
        }
    }

    private fun initMapFragment() {
        try {
            mapFragment = AdminMapViewFragment()
            // The fragment is added on the container's first global layout, so the container has
            // been laid out and measured first; the listener removes itself so the transaction is
            // committed only once.
            lytMapContainerAdmin.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    supportFragmentManager.beginTransaction().add(R.id.lytMapContainerAdmin, mapFragment).commit()
                    lytMapContainerAdmin.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })
        } catch (e: Exception) {
            Log.e(Constants.TAG, e.toString())
            Crashlytics.logException(e)
        }
    }

    private fun initViews() {
        try {
            initMapFragment()
            lytProgressAdminMap.visibility = View.GONE
            val vehicleDataRun = DataHelper.vehicleData
            val arrUsersList = DataHelper.arrUserMeta
            // Both shared values must already have been loaded; otherwise the else branch sends
            // the user to SplashActivity to load them again.
            if (vehicleDataRun != null && arrUsersList != null) {
                // The initial location is set on the fragment object before its add transaction
                // has been committed.
                mapFragment?.initialLocation = vehicleDataRun!!.location
                userId = arrUsersList[0].userProfile!!.userid!!
                countrycode = arrUsersList[0].userProfile!!.countryCode!!
                tripType = arrUsersList[0].userProfile!!.type!!.toInt()
                txtVehicleTitle.text = vehicleDataRun.name
                routeId = vehicleDataRun.clientId
                // Status "1" or "4" counts as on trip and "3" as yet to start; any other value
                // shows off trip. The empty ETA array means only the vehicle's own ETA data can
                // fill the on-trip fields.
                setOnTripOffTripData(vehicleDataRun.status == "1" || vehicleDataRun.status == "4",
                        vehicleDataRun.status == "3", vehicleDataRun, arrayOf<RouteTrack.Eta>())
                if (DataHelper.checkInternetConnection(this)) {
                    mapFragment?.loadData(this, userId, routeId, tripType, true)
                } else {
                    doAnimation()
                    // Offline, the no-network banner shakes and the fragment is still asked to
                    // load, with false as the last argument instead of true.
                    mapFragment?.loadData(this, userId, routeId, tripType, false)
                }
                setUpSeekBar()
            } else {
                // Stops the shared dashboard runnable and its background-call flag before opening
                // SplashActivity, so the data is not fetched again while it starts over; this
                // activity itself is not finished.
                DataHelper.dashboardHandlerRef?.removeCallbacks(DataHelper.runnableRef)
                DataHelper.startBgCall = false
                val i = Intent(this, SplashActivity::class.java)
                startActivity(i)
            }
        } catch (e: Exception) {
            Log.d(Constants.TAG, "Exception on initView Admin map ")
            Crashlytics.logException(e)
        }

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }

    //SeekBar changed
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        try {
            pos = progress
            // The slider maximum equals the list size, so progress can reach one past the last
            // index; that case falls to the second branch, which shows the last point.
            if (pathLocation.size > 0 && progress < pathLocation.size) {
                val tempLoc = pathLocation[progress]
                if (!isSetMaxValue) {
                    mapFragment?.moveSlider(tempLoc)
                }
                val time = DataHelper.convertTimeStampToDate(tempLoc.ti.toString(), "hh:mm aa")
                txtDuration.text = time + " - "
                // Speeds under 1 are shown as "00", and progress 0 always shows "00" whatever the
                // first point's speed is.
                var speed = if (tempLoc.sp.toDouble() < 1) "00" else tempLoc.sp.toString()
                if (progress == 0) {
                    txtKm.text = "00"
                } else {
                    txtKm.text = speed
                }
                setTextSize(tempLoc.sp.toDouble())
                // The distance label is recalculated from the route start up to the current
                // progress on every change.
                getDistance(seekBar?.progress)
            } else if (pathLocation.size >= 1 && progress >= pathLocation.size) {
                if (pathLocation.size >= 1) {
                    val tempLoc = pathLocation[pathLocation.lastIndex]
                    if (!isSetMaxValue) {
                        mapFragment?.moveSlider(tempLoc)
                    }
                    val time = DataHelper.convertTimeStampToDate(tempLoc.ti.toString(), "hh:mm aa")
                    txtDuration.text = time + " - "
                    var speed = if (tempLoc.sp.toDouble() < 1) "00" else tempLoc.sp.toString()
                    if (progress == 0) {
                        txtKm.text = "00"
                    } else {
                        txtKm.text = speed
                    }
                    setTextSize(tempLoc.sp.toDouble())
                    getDistance(seekBar?.progress)
                }
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
            Log.d(Constants.TAG, "slider:" + e.toString())
        }
        // Lowered after every callback, so the suppression from setUpSeekBar lasts for exactly one
        // progress change.
        isSetMaxValue = false
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        val bundle = Bundle()
        bundle.putString("button_events", "seekbarAdmin")
        val application = getApplication() as AnalyticsApplication
        application.logEvent("neotrack_button_events", bundle)
        // A drag is the user's, so a flag left up by setUpSeekBar (no callback at position 0) goes.
        isSetMaxValue = false
        if (!isSetMaxValue) {
            if (pos == 0) {
                mapFragment?.zoomToFullRoute()
            }
        }
    }

    public fun showProgress() {
        lytProgressAdminMap.visibility = View.VISIBLE
    }

    fun hideProgress() {
        lytProgressAdminMap.visibility = View.GONE
    }

    // Shakes the no-network banner sideways: a 20-pixel translation repeated over 7 cycles within
    // 750 ms.
    private fun doAnimation() {
        try {
            val shake: Animation
            shake = TranslateAnimation(0f, 20f, 0f, 0f)
            shake.duration = 750
            shake.interpolator = CycleInterpolator(7f)
            txtNoNetworkAdminMap.visibility = View.VISIBLE
            txtNoNetworkAdminMap.startAnimation(shake)
        } catch (e: Exception) {
            Crashlytics.logException(e)
            e.printStackTrace()
        }

    }

    // Shows a connection warning and hides the progress layout. A lastLogTime of 45 seconds ago
    // gives "... last updated 45 seconds ago.", while 90 seconds ago gives the formatted timestamp
    // instead; 0 or less shows the bare message.
    fun setInternetSlowMessage(lastLogTime: Long, isOffline: Boolean) {
        var message = if (isOffline) "Lost communication with vehicle." else "Slow connection. Fetching data from server..."
        try {
            txtNoNetworkAdminMap.visibility = View.VISIBLE
            if (lastLogTime > 0) {
                val lastUpdateText = DataHelper.convertTimeStampToDate(lastLogTime.toString(), "dd-MM-yyy hh:mm a")
                val duration = System.currentTimeMillis() - lastLogTime
                val diffInSec = TimeUnit.MILLISECONDS.toSeconds(duration)
                if (diffInSec < 60) {
                    txtNoNetworkMsgAdminMap.text = message + " last updated " + diffInSec + " seconds ago."
                } else {
                    txtNoNetworkMsgAdminMap.text = message + " last updated " + lastUpdateText
                }
            } else {
                txtNoNetworkMsgAdminMap.text = message
            }
            lytProgressAdminMap.visibility = View.GONE
        } catch (e: Exception) {
            Crashlytics.logException(e)
            // On any failure the banner still gets the plain message without a time.
            txtNoNetworkMsgAdminMap.text = message

        }

    }

    //Network call backs
    fun networkStatus(hasNetwork: Boolean) {
        // Regaining the network hides the banner and may reload; losing it also clears isStart, so
        // the next regained connection always triggers a reload in doRefresh.
        txtNoNetworkAdminMap.visibility = if (hasNetwork) View.GONE else View.VISIBLE
        if (hasNetwork) {
            doRefresh()
        } else {
            txtNoNetworkMsgAdminMap.text = "No internet connection!!"
            isStart = false
        }
    }

    private fun doRefresh() {
        try {
            // A reload needs a connection and the userId and routeId that initViews fills; without
            // them the fragment is not reloaded, but isStart is still cleared.
            if (!isStart && DataHelper.checkInternetConnection(this) && userId.isNotEmpty() && routeId.isNotEmpty()) {
                mapFragment?.appComesForeground(true)
            }
            isStart = false
        } catch (e: Exception) {
            Crashlytics.logException(e)
            e.printStackTrace()
        }
    }

    //Date calendar activity result call back
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1) {
            try {
                if (data != null) {
                    val extras = data.extras
                    // Both keys must be present; otherwise the result is ignored and no history
                    // call is made.
                    if (extras != null && extras!!.containsKey("startDate") && extras.containsKey("endDate")) {
                        val startDate = extras.get("startDate") as String
                        val endDate = extras.get("endDate") as String

                        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                        val sDate = format.parse(startDate)
                        val eDate = format.parse(endDate)

                        val calSDate = Calendar.getInstance()
                        calSDate.time = sDate
                        val sMonth = calSDate.get(Calendar.MONTH)
                        val sDay = calSDate.get(Calendar.DAY_OF_MONTH)
                        val sYear = calSDate.get(Calendar.YEAR)

                        val calEDate = Calendar.getInstance()
                        calEDate.time = eDate
                        val eMonth = calEDate.get(Calendar.MONTH)
                        val eDay = calEDate.get(Calendar.DAY_OF_MONTH)
                        val eYear = calEDate.get(Calendar.YEAR)

                        // The parsed dates are rebuilt as day-month-year strings without zero
                        // padding for getDates, which drops the time of day, so the strip runs
                        // from the start day to the end day, both included.
                        val listDates = getDates("$sDay-${(sMonth + 1)}-$sYear", "$eDay-${(eMonth + 1)}-$eYear")
                        rvCalenderDates.layoutManager = LinearLayoutManager(this, LinearLayout.HORIZONTAL, false)

                        val disabledDatesList = ArrayList<Int>()
                        // With fewer than 7 days, (7 - size) / 2 extra days are added on each
                        // side. One chosen day gives 3 before and 3 after, for 7 in all; two days
                        // give 2 on each side, for 6; six days give 0, so nothing is added.
                        if (listDates.size < 7) {
                            // Pad the range with disabled days on both sides to show at least a week
                            val halfCount = (7 - listDates.size) / 2
                            for (i in -halfCount until 0) {
                                val previousDate = getParticularDate(sDate, i)
                                // Inserting at i + halfCount keeps the added days in order: for
                                // halfCount 3, index 0 gets the start minus 3, index 1 the start
                                // minus 2 and index 2 the start minus 1.
                                listDates.add(i + halfCount, previousDate)
                                // Date.date is the day of the month, so the adapter receives day
                                // numbers rather than full dates for the padding days.
                                disabledDatesList.add(previousDate.date)
                            }
                            for (i in 1..halfCount) {
                                val nextDate = getParticularDate(eDate, i)
                                listDates.add(nextDate)
                                disabledDatesList.add(nextDate.date)
                            }
                        }

                        rvCalenderDates.adapter = CalenderDatesAdapter(this, listDates, disabledDatesList)
                        lytCalenderDates.visibility = View.VISIBLE
                        val sMonthName = SimpleDateFormat("MMMM", Locale.ENGLISH).format(calSDate.time)
                        val eMonthName = SimpleDateFormat("MMMM", Locale.ENGLISH).format(calEDate.time)
                        txtCalSelDate.text = "$sDay $sMonthName $sYear - $eDay $eMonthName $eYear"

                        //History call
                        mapFragment?.stopLoadingBgData()
                        mapFragment?.startHistoryCall(startDate, endDate, routeId)
                    }
                }

            } catch (e: Exception) {
                Crashlytics.logException(e)
                e.printStackTrace()
            }

        }
    }

    // Moves the date by num days, which may be negative; Calendar carries the change across month
    // and year boundaries.
    private fun getParticularDate(date: Date, num: Int): Date {
        val c = Calendar.getInstance()
        c.time = date
        c.add(Calendar.DATE, num)
        return c.time
    }

    // Shows one day in the header and loads its history from 00:00:01 to 23:59:59. The month is
    // zero-padded but the day is not, so day 5 of March gives "-03-5" in both strings.
    fun setDate(date: Date) {
        try {
            val calDate = Calendar.getInstance()
            calDate.time = date
            val sDay = calDate.get(Calendar.DAY_OF_MONTH).toString()
            val sYear = calDate.get(Calendar.YEAR).toString()
            val sMonth = SimpleDateFormat("MMMM", Locale.ENGLISH).format(calDate.time)
            txtCalSelDate.text = "$sDay $sMonth $sYear"
            val mon = SimpleDateFormat("MM", Locale.ENGLISH).format(calDate.time)
            val startDate = sYear + "-" + mon + "-" + sDay + " 00:00:01"
            val endDate = sYear + "-" + mon + "-" + sDay + " 23:59:59"
            // With isOnTrip and hasNotStarted false and no vehicle, only the off-trip label and
            // colour are updated; the distance text keeps its value.
            setOnTripOffTripData(false, false, null, arrayOf<RouteTrack.Eta>())

            mapFragment?.startHistoryCall(startDate, endDate, routeId)
        } catch (e: Exception) {
            Crashlytics.logException(e)
            e.printStackTrace()
        }
    }

    // Returns every day from the first date to the second, both included, by stepping one calendar
    // day at a time. For the 10th to the 12th it returns three dates; if the first date is after
    // the second, the list is empty.
    private fun getDates(dateString1: String, dateString2: String): ArrayList<Date> {
        val dateFormat = "dd-MM-yyyy"
        val dates = java.util.ArrayList<Date>()
        val df1 = SimpleDateFormat(dateFormat, Locale.ENGLISH)
        var date1: Date? = null
        var date2: Date? = null

        try {
            date1 = df1.parse(dateString1)
            date2 = df1.parse(dateString2)
        } catch (e: ParseException) {
            Crashlytics.logException(e)
            e.printStackTrace()
        }

        val cal1 = Calendar.getInstance()
        cal1.time = date1

        val cal2 = Calendar.getInstance()
        cal2.time = date2
        while (!cal1.after(cal2)) {

            dates.add(cal1.time)
            cal1.add(Calendar.DATE, 1)
        }
        return dates
    }

    fun setOnTripOffTripData(isOnTrip: Boolean, hasNotStarted: Boolean, vehicleData: Vehicle.VehicleData?, etaArray: Array<RouteTrack.Eta>) {
        try {
            lytOnTrip.visibility = if (isOnTrip) View.VISIBLE else View.GONE
            // Only the on-trip state gets the green colour; yet to start and off trip share the
            // brown one.
            txtType.text = if (isOnTrip) "On Trip" else if (hasNotStarted) "Yet To Start" else "Off Trip"
            txtType.setTextColor(ContextCompat.getColor(this, if (isOnTrip) R.color.colorGreenOntrip else R.color.colorBrownOffTrip))
            if (isOnTrip) {
                var covered = 0.0
                var timeStr = "0"

                var isEtaAvail = false
                // The vehicle's own ETA is preferred; the first element of etaArray is used only
                // when the vehicle has none. With neither, the fields show 0% and "0".
                if (vehicleData != null && vehicleData.onTripData.eta != null) {
                    covered = vehicleData.onTripData.eta.covered.toDouble()
                    timeStr = DataHelper.convertTimeStampToDate(vehicleData.onTripData.eta.time, "hh:mm a")
                    isEtaAvail = true
                }
                if (!isEtaAvail && etaArray.isNotEmpty()) {
                    covered = etaArray[0].covered.toDouble()
                    timeStr = if (etaArray[0].time != null) DataHelper.convertTimeStampToDate(etaArray[0].time, "hh:mm a") else "0"
                }

                // The pattern "#.#" keeps at most one decimal place: 42.56 shows as "42.6%" and
                // 40.0 as "40%".
                val perVal = DecimalFormat("#.#").format(covered)
                txtPercentage.text = "$perVal%"
                txtETATime.text = timeStr
            } else if (vehicleData != null) {
                // Off trip, a missing distance counts as "0" before the unit conversion.
                val disVal = vehicleData.distance?.toFloat()?.toString() ?: "0"
                val distance = DataHelper.milesAndKmsConversion(countrycode, disVal)
                txtKms.text = "Total Distance - $distance"
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
            e.printStackTrace()
        }

    }

    fun setMaxSpeedAndDistance(maxSpeed: String, distance: String, speed: String) {
        // The max speed only decides whether the speed line is shown. Its own text is never
        // displayed.
        if (maxSpeed.isEmpty()) {
            txtUserMessage.visibility = View.GONE
        } else {
            val speedText = DataHelper.kmphAndMphConversion(countrycode, speed)
            txtUserMessage.visibility = View.VISIBLE
            txtUserMessage.text = "Speed - $speedText"
        }
        // The distance line is updated whether or not a max speed was given.
        val disVal = DataHelper.milesAndKmsConversion(countrycode, distance)
        txtKms.text = "Total Distance - $disVal"
    }

    //Set up slider inital values and points
    fun setUpSeekBar() {
        try {
            if (mapFragment != null) {
                pathLocation = arrayListOf()
                // Off-trip and on-trip items both replay the driven route, and history items
                // replay the history route; any other type leaves the list empty.
                if (mapFragment?.currentItemType == Type.OFF_TRIP) {
                    pathLocation = mapFragment?.drivenTripRoutes!!
                } else if (mapFragment?.currentItemType == Type.ON_TRIP) {
                    pathLocation = mapFragment?.drivenTripRoutes!!
                } else if (mapFragment?.currentItemType == Type.HISTORY) {
                    pathLocation = mapFragment?.historyRoutes!!
                }

                if (pathLocation.size > 0) {
                    seekBar.setOnSeekBarChangeListener(this)
                    isSetMaxValue = true
                    // The maximum is the point count rather than the last index, so the far right
                    // of the slider also maps to the last point.
                    seekBar.max = pathLocation.size
                } else {
                    // With no points, the labels are reset to zero. Only the non-US branch also
                    // clears the speed value and the time text, and only the US branch sets the
                    // speed unit label to "mph".
                    if (countrycode.equals("US")) {
                        txtTotalDistance.text = "0mi"
                        txtKms.text = "Total Distance - 0 miles"
                        txtKmph.text = "mph"
                        txtUserMessage.text = "Speed - 0 mph"
                    } else {
                        txtKm.text = "00"
                        txtDuration.text = ""
                        txtTotalDistance.text = "0km"
                        txtKms.text = "Total Distance - 0 kms"
                        txtUserMessage.text = "Speed - 0 kmph"
                    }
                }
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
            e.printStackTrace()
        }

    }

    // Shows or hides the whole bottom bar, including the slider.
    fun setSliderVisibility(isVisible: Boolean) {
        lytBottomBar.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    // Adds up the per-point distance di of the first progress points on a background thread, then
    // converts the sum on the UI thread for display. For progress 3 it sums points 0, 1 and 2; a
    // progress above the list size leaves the total at 0.
    private fun getDistance(progress: Int?) {
        try {
            val loopRange = progress ?: 0
            AsyncTask.execute {
                var totalDistance = 0f
                try {
                    if (pathLocation.size > 0 && loopRange <= pathLocation.size) {
                        for (j in 0 until loopRange) {
                            totalDistance += pathLocation[j].di
                        }
                    }
                } catch (e: Exception) {
                    Crashlytics.logException(e)
                }
                val toalDistance = totalDistance.toString()
                runOnUiThread {
                    val distanceVal = DataHelper.milesAndKmsConversion(countrycode, toalDistance)
                    txtTotalDistance.text = distanceVal
                }
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
    }

    private fun setTextSize(speed: Double) {
        try {
            // Speeds above 99 have three digits and get 30dip; all others get 50dip.
            if (speed > 99) {
                txtKm.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30f)
            } else {
                txtKm.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 50f)
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Unregisters the receiver that the network manager set up with init in onCreate.
            networkManager.destroyReceiver()
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }

    }

    override fun onResume() {
        super.onResume()
        try {
            // The shared foreground flag is set before the fragment is told to resume; onPause
            // does the reverse in the opposite order.
            DataHelper.appInFgMap = true
            mapFragment?.appComesForeground(true)
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
    }

    override fun onPause() {
        super.onPause()
        try {
            mapFragment?.appComesForeground(false)
            DataHelper.appInFgMap = false
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
        // DataHelper.doCall is raised only when the screen is paused without finishing, such as
        // when it is covered by another activity.
        if (!isFinishing) {
            DataHelper.doCall = true
        }
    }

}
