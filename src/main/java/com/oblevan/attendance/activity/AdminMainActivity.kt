/*
 * Runs an administrator's vehicle dashboard: it loads the user's profile entries, lets one be
 * picked from a spinner, and keeps re-requesting that entry's vehicle list on a timer while
 * showing per-status counts and a searchable, filterable list. Control starts with a one-second
 * delayed block in onCreate that requests the profile, naming loadProfileResponse as the response
 * method. That handler fills the spinner and requests the first list. Spinner selections start the
 * poller in startBGCall, whose requests name vehicleListResponse. The selected id, the current
 * Runnable and the flags parseData, doRefFlag, isSchoolSelected and isStart are shared across
 * these handlers, and DataHelper also holds the handler and Runnable.
 */
package com.oblevan.attendance.activity

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.animation.CycleInterpolator
import android.view.animation.TranslateAnimation
import android.widget.AdapterView
import android.widget.Toast

import com.crashlytics.android.Crashlytics
import com.google.gson.GsonBuilder
import com.oblevan.attendance.R
import com.oblevan.attendance.model.UserMeta
import com.oblevan.attendance.model.Vehicle
import com.oblevan.attendance.model.adapter.SpinnerAdapter
import com.oblevan.attendance.model.adapter.VehiclesListAdapter
import com.oblevan.attendance.model.helper.Constants
import com.oblevan.attendance.model.helper.DataHelper
import com.oblevan.attendance.model.helper.DatabaseHelper
import com.oblevan.attendance.model.helper.NetworkManager
import com.oblevan.attendance.model.helper.RequestManager
import com.oblevan.attendance.service.AnalyticsApplication
import com.oblevan.attendance.service.FirebaseConfig
import com.yarolegovich.slidingrootnav.SlidingRootNav
import com.yarolegovich.slidingrootnav.SlidingRootNavBuilder

import java.text.DecimalFormat

import kotlinx.android.synthetic.main.activity_main_admin.*
import kotlinx.android.synthetic.main.menu_left_drawer.*

import org.json.JSONObject

/**
 * Implements the spinner listener itself, so setSpinnerData can register this activity and every
 * profile selection arrives in onItemSelected.
 */
class AdminMainActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener {
    /**
     * Stays null until onCreate injects the drawer, which is why the drawer helpers null-check it.
     */
    private var slidingRootNav: SlidingRootNav? = null
    private var vehiclesListAdapter: VehiclesListAdapter? = null
    private var dashboardHandler: Handler? = null
    private var viewStub: View? = null
    /**
     * Holds the profile entries in spinner order, so a spinner position indexes straight into this
     * array to get the userid and names.
     */
    private var arrData = arrayOf<UserMeta.UserMetaDetails>()
    /**
     * The poll task most recently scheduled by startBGCall; removeCallbacks cancels only this
     * reference.
     */
    private var runnable: Runnable? = null
    private var schoolListAdapter: SpinnerAdapter? = null
    /**
     * Only written here; onPause reads it for its log line.
     */
    private var appInFg = true
    /**
     * The userid of the latest spinner choice; a running poller switches to it on its next tick.
     */
    private var newId = ""
    private var schoolId = ""
    /**
     * False until the first onItemSelected call, which is treated as the default selection rather
     * than a user choice.
     */
    private var isDefaultTriggered: Boolean = false
    /**
     * One of "all", "onTripProgress", "onTripCompleted" or "offTrip"; it picks which counter
     * decides the empty view and is passed to the adapter's filters.
     */
    private var filterType = "all"
    private var isProfileLoaded = false
    private lateinit var networkManager: NetworkManager
    /**
     * When false, the next vehicleListResponse skips parsing and sets it back to true, so exactly
     * one response is discarded.
     */
    private var parseData = true
    /**
     * Set by doRefreshData so that the list response following a forced refresh is applied even
     * when its clientId has not changed.
     */
    private var doRefFlag = false

    /**
     * True until the first doRefresh call, which only clears it; this keeps the first connectivity
     * report after start from sending a second profile request.
     */
    private var isStart = true

    /**
     * With clientId, this lets vehicleListResponse ignore responses for the previously shown
     * client after the user picks another entry.
     */
    private var isSchoolSelected: Boolean = false
    private var clientId = ""

    /**
     * The delay in milliseconds for profile retries and poll ticks, read from FirebaseConfig.
     */
    private var triggerTime = 0L
    /**
     * Gates the search watcher, the tab clicks and the re-filtering in loadVehicleData until the
     * first list response has been handled.
     */
    private var isVehicleListLoaded = false
    /**
     * Size of the last list applied; it is passed to ProfileActivity as "vehicleCount".
     */
    private var vehicleCount = 0

    /**
     * Requests a close only if the drawer is open, then returns the drawer's opened state as read
     * right after that request, or false when there is no drawer.
     */
    fun closeSidePanel(): Boolean {
        if (slidingRootNav != null) {
            if (slidingRootNav!!.isMenuOpened) {
                slidingRootNav!!.closeMenu()
            }
        }
        return if (slidingRootNav != null) {
            slidingRootNav!!.isMenuOpened
        } else false

    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_admin)

        //Do FB Configuration
        FirebaseConfig.fetchRemoteConfigValues()
        // Read once here for profile retries; startBGCall reads its own fresh value on every poll.
        triggerTime = FirebaseConfig.triggerTime

        //Init DB
        DatabaseHelper.initDB(applicationContext)
        DataHelper.appContext = this
        networkManager = NetworkManager(this)
        networkManager.init()
        dashboardHandler = Handler()
        // Publishes the poll handler so code outside this activity can reach the same queue.
        DataHelper.dashboardHandlerRef = dashboardHandler


        toolbarAdmin.title = ""
        setSupportActionBar(toolbarAdmin)
        // The drawer must be injected after setSupportActionBar so its toggle attaches to this
        // toolbar; the saved state restores whether it was open.
        slidingRootNav = SlidingRootNavBuilder(this)
                .withToolbarMenuToggle(toolbarAdmin).withRootViewScale(0.85f)
                .withDragDistance(270).withContentClickableWhenMenuOpened(true)
                .withSavedState(savedInstanceState)
                .withMenuLayout(R.layout.menu_left_drawer).inject()

        txtAppVersion.text = "Version 6.0"



        lytHeaderAdmin.setOnClickListener { closeSidePanel() }


        // The tab underline starts under the first of four equal tabs; animateSelector later moves
        // it by quarters of the screen width.
        selector.x = 0.0F
        selector.layoutParams.width = DataHelper.screenWidth / 4

        // Hides the badge, the offline banner and menu entries this admin screen does not use.
        cardCount.visibility = View.GONE
        txtNoNetworkAdmin.visibility = View.GONE
        help.visibility = View.GONE
        txtOffers.visibility = View.GONE
        txtGuardian.visibility = View.GONE
        txtMyAttendance.visibility = View.GONE

        changePasssword.setOnClickListener {
            slidingRootNav!!.closeMenu()
            startActivity(Intent(this@AdminMainActivity, ChangePasswordActivity::class.java))
        }

        // Menu wiring, list setup and the first profile request wait one second. The offline
        // branch sets txtContext after initViews has inflated the stub, and only the progress
        // overlay shown below is visible until then.
        Handler().postDelayed({
            spinnerItems.visibility=View.VISIBLE
            initNavigationMenu()
            initViews()
            if (DataHelper.checkInternetConnection(this@AdminMainActivity)) {
                RequestManager.profile(this@AdminMainActivity, "loadProfileResponse", DataHelper.getDefaults(this@AdminMainActivity, "authToken"))
            } else {
                txtContext.text = "No internet connection!!"

                lytProgressAdmin.visibility = View.GONE
                txtNoNetworkAdmin.visibility = View.VISIBLE
            }
        }, 1000)
        // Shown before the delayed block runs; a response handler or the offline branch hides it
        // again.
        lytProgressAdmin.visibility = View.VISIBLE

        rvVehicles.setOnClickListener { closeSidePanel() }
        lytParentAdmin.setOnClickListener { closeSidePanel() }

    }


    /**
     * Shows the offline banner and shakes it horizontally: a 20 px offset run through seven cycles
     * over 750 ms.
     */
    fun doAnimation() {
        try {
            val animation = TranslateAnimation(0f, 20f, 0f, 0f)
            animation.duration = 750
            animation.interpolator = CycleInterpolator(7f)
            txtNoNetworkAdmin.visibility = View.VISIBLE
            txtNoNetworkAdmin.startAnimation(animation)

        } catch (e: Exception) {
            e.printStackTrace()
            Crashlytics.logException(e)
        }
    }

    /**
     * A true value hides the banner and tries doRefresh. A false value clears isStart, so the next
     * true value refreshes even if it is the first one.
     */
    fun networkStatus(hasNetwork: Boolean) {
        txtNoNetworkAdmin.visibility = if (hasNetwork) View.GONE else View.VISIBLE
        if (hasNetwork) {
            doRefresh()
        } else {
            isStart = false
        }

    }

    /**
     * Chooses between a retried profile request, when the profile never loaded, and a restarted
     * poller for the current schoolId, when it did.
     */
    private fun doRefresh() {
        try {
            if (!isStart) {
                if (!isProfileLoaded && DataHelper.checkInternetConnection(this)) {
                    RequestManager.profile(this, "loadProfileResponse", DataHelper.getDefaults(this, "authToken"))
                } else if (isProfileLoaded && DataHelper.checkInternetConnection(this) && schoolId.isNotEmpty()) {
                    // The pending poll is replaced, so one poller runs.
                    removeCallbacks()
                    startBGCall(schoolId)
                }
            }
            isStart = false

        } catch (e: Exception) {
            e.printStackTrace()
            Crashlytics.logException(e)
        }

    }

    /**
     * finishAffinity closes every activity of this task, so back leaves the app rather than
     * returning to an earlier screen.
     */
    override fun onBackPressed() {
        super.onBackPressed()

        finishAffinity()
    }

    /**
     * Handles the profile reply. A timeout or "Service Unavailable" schedules the same request
     * again after triggerTime and repeats for as long as that reply comes back. Any other reply is
     * parsed as UserMeta.
     */
    fun loadProfileResponse(response: String, type: String) {
        if (response == "Request Timeout" || response.contains("Service Unavailable")) {
            txtNoNetworkAdmin.visibility = View.VISIBLE
            txtNoNetworkMsgAdmin.text = "Slow connection. Fetching data from server..."
            isProfileLoaded = false
            lytProgressAdmin.visibility = View.GONE
            Handler().postDelayed({
                RequestManager.profile(this@AdminMainActivity, "loadProfileResponse", DataHelper.getDefaults(this@AdminMainActivity, "authToken"))
            }, triggerTime)
        } else {
            try {
                // Set before parsing, so the poller may reschedule itself even if parsing then
                // fails.
                DataHelper.startBgCall = true
                txtNoNetworkAdmin.visibility = View.GONE

                val gson = GsonBuilder()
                        .create()
                val userMeta = gson.fromJson(response, UserMeta::class.java)
                if (userMeta.status != null) {
                    // Both spellings of the success status are accepted.
                    if (userMeta.status == "success" || userMeta.status == "sucess") {
                        val data = userMeta.data
                        // The array is stored here and also copied into DataHelper for other
                        // screens.
                        arrData = data.userMetaDetails
                        DataHelper.arrUserMeta = arrData
                        DataHelper.appInFgMap = true
                        DataHelper.arrUserMetaCopy = data.userMetaDetails
                        // Must run before getVehicleList below, because it sets schoolId from the
                        // saved spinner position.
                        setSpinnerData(arrData)
                        //Log event customer_name
                        val parentName = arrData[0].userProfile.parentName
                        val name = arrData[0].userProfile.name
                        val bundle = Bundle()
                        bundle.putString("user_type", "Admin")
                        bundle.putString("user_name", parentName)
                        bundle.putString("customer_name", name)

                        (application as AnalyticsApplication).setUserProperty("customer_name", name)
                        (application as AnalyticsApplication).setUserProperty("user_type", "admin")
                        (application as AnalyticsApplication).logEvent("neotrack_analysis", bundle)

                        // Fetches the list once for the restored selection; repeating fetches come
                        // only from the poller.
                        RequestManager.getVehicleList(this@AdminMainActivity, "vehicleListResponse", DataHelper.getDefaults(this@AdminMainActivity, "authToken"), schoolId)
                        isProfileLoaded = true
                        //Update Token Key
                        val token = data.token
                        // Only a non-empty returned token replaces the stored auth token.
                        if (token != null) {
                            if (token.isNotEmpty()) {
                                DataHelper.setDefaults(this, "authToken", token)
                            }
                        }

                    } else {
                        if (userMeta.message != null) {
                            Toast.makeText(this@AdminMainActivity, userMeta.message, Toast.LENGTH_LONG).show()
                        } else {
                            Toast.makeText(this@AdminMainActivity, "Error While getting profile data", Toast.LENGTH_LONG).show()
                        }
                    }
                } else if (userMeta.message != null) {
                    Toast.makeText(this@AdminMainActivity, userMeta.message, Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this@AdminMainActivity, "Error While getting profile data", Toast.LENGTH_LONG).show()
                }

            } catch (e: Exception) {
                Crashlytics.logException(e)
                Toast.makeText(this@AdminMainActivity, "Error While getting profile data", Toast.LENGTH_LONG).show()
            }

        }

    }

    /**
     * Handles each list reply. The early returns below leave the progress overlay visible, because
     * the hide step at the end is skipped.
     */
    fun vehicleListResponse(response: String, type: String) {
        try {
            // A false parseData means this reply belongs to an id the poller has just left, so it
            // is dropped.
            if (parseData) {
               val vehicle = GsonBuilder()
                        .create().fromJson(response, Vehicle::class.java)
                // A non-null status is required. Then either "success" or a code containing "200"
                // is enough.
                if (vehicle.status != null && (vehicle.status == "success" || vehicle.code!!.contains("200"))) {
                    // The server can request a full reload through the first item's flag;
                    // doRefreshData restarts from the profile request.
                    if (!vehicle.data.isEmpty() && vehicle.data[0].isDoRefresh) {
                        doRefreshData()
                        return
                    }
                    if (!vehicle.data.isEmpty()) {
                        // Example: clientId is "A" and the user picks another entry. A reply still
                        // carrying "A" is ignored, and the first reply with "B" is applied and
                        // clears isSchoolSelected.
                        if (isSchoolSelected && (vehicle.data[0].clientId == clientId && !doRefFlag)) {
                            doRefFlag = false
                            return
                        }
                        doRefFlag = false
                        clientId = vehicle.data[0].clientId
                        isSchoolSelected = false
                    }
                    loadVehicleData(vehicle.data)
                    if (!vehicle.data.isEmpty())
                        setNotificationCount(vehicle.data[0].badgeCount)
                    vehicleCount = vehicle.data.size
                    isVehicleListLoaded = true
                    spinnerItems.isEnabled = true
                }else if (vehicle.message != null) {
                    isVehicleListLoaded = true
                    checkEmpty(0, "No vehicle here")
                    vehiclesListAdapter?.clearList()
                    spinnerItems.isEnabled = true
                } else {
                    Toast.makeText(this@AdminMainActivity, "Error While getting Vehicle list", Toast.LENGTH_LONG).show()
                }
            }
            parseData = true
        } catch (e: Exception) {
            Crashlytics.logException(e)
            Log.d(Constants.TAG, "Error While getting Vehicle list")
        }


        lytProgressAdmin.visibility = View.GONE
    }

    /**
     * A zero count shows the inflated stub with the given text, or "No vehicle here" when the text
     * is null. Any other count hides it with GONE.
     */
    private fun checkEmpty(count: Int, msg: String?) {
        if (count == 0) {
            viewStub?.visibility = View.VISIBLE
            txtContext.text = if (msg != null) msg else "No vehicle here"
        } else {
            viewStub?.visibility = View.GONE
        }
    }

    /**
     * Uses INVISIBLE, so the stub keeps its layout space, unlike the GONE used by checkEmpty.
     */
    fun setVehicle() {
        viewStub?.visibility = View.INVISIBLE
    }

    fun setNoVehicle() {
        viewStub?.visibility = View.VISIBLE
        txtContext.text = "No vehicle here"
    }


    /**
     * Stops the poller and re-requests the profile. loadProfileResponse then requests the list
     * again, and doRefFlag makes sure that list is applied.
     */
    private fun doRefreshData() {
        DataHelper.appInFgMap = false
        removeCallbacks()
        doRefFlag = true
        RequestManager.profile(this, "loadProfileResponse", DataHelper.getDefaults(this, "authToken"))
    }

    /**
     * Schedules one delayed poll for schoolId. Each tick requests the list and then either hands
     * off to a newer selection or schedules the next tick.
     */
    private fun startBGCall(schoolId: String) {
        try {
            // A local copy, so a tick can change which id this Runnable will still poll.
            var pollSchoolId = schoolId
            // The remote values are fetched again on each scheduling, so a changed trigger time
            // affects the next tick.
            FirebaseConfig.fetchRemoteConfigValues()
            val triggerTime = FirebaseConfig.triggerTime
            // Nothing is scheduled for an empty id or while offline; polling then resumes only
            // through doRefresh, onResume or onItemSelected.
            if (pollSchoolId.isNotEmpty() && DataHelper.checkInternetConnection(this)) {
                runnable = object : Runnable {
                    override fun run() {

                        RequestManager.getVehicleList(this@AdminMainActivity, "vehicleListResponse", DataHelper.getDefaults(this@AdminMainActivity, "authToken"), pollSchoolId)

                        // Reached when a Runnable made for an older id fires after a new
                        // selection. It has just sent one more request for the old id, marks that
                        // reply to be skipped, and does not reschedule. This leaves the poller
                        // started by onItemSelected running.
                        if (pollSchoolId != newId && newId.isNotEmpty()) {
                            parseData = false
                            pollSchoolId = newId
                        } else if (DataHelper.startBgCall) {
                            parseData = true
                            startBGCall(newId)
                        }
                    }
                }
                // The current Runnable is also published through DataHelper next to the handler
                // reference.
                DataHelper.runnableRef = runnable
                dashboardHandler?.postDelayed(runnable, triggerTime)
            }

        } catch (e: Exception) {
            Crashlytics.logException(e)
            e.printStackTrace()
        }

    }

    /**
     * Cancels only the Runnable held in runnable; one scheduled earlier and since replaced stays
     * queued.
     */
    fun removeCallbacks() {
        if (dashboardHandler != null)
            dashboardHandler?.removeCallbacks(runnable)
    }

    /**
     * Fills the spinner and restores the saved position for the toolbar, drawer name and schoolId.
     * An out-of-range saved position throws, and the catch only logs it, leaving schoolId
     * unchanged.
     */
    private fun setSpinnerData(arrData: Array<UserMeta.UserMetaDetails>) {
        try {
            val arrUserProfile = ArrayList<UserMeta.UserProfile>()
            for (i in arrData.indices) {
                arrUserProfile.add(arrData[i].userProfile)
            }
            schoolListAdapter = SpinnerAdapter(this, arrUserProfile)

            spinnerItems.adapter = schoolListAdapter
            // The position written by onItemSelected survives restarts, so the last chosen entry
            // is shown again.
            val schoolPosition = DataHelper.getDefaultsInt(this, "schoolPosition")
            txtName?.text=arrData[schoolPosition].userProfile.parentName
            toolbarAdmin.title=arrData[schoolPosition].userProfile.name
            schoolId = arrData[schoolPosition].userProfile.userid
            spinnerItems.setSelection(schoolPosition)
            // The listener is attached after setSelection. The first onItemSelected call that
            // follows is the one isDefaultTriggered treats as the default.
            spinnerItems.onItemSelectedListener = this


        } catch (e: Exception) {
            Crashlytics.logException(e)
            Log.d(Constants.TAG, "exception on setSpinnerData:" + e.toString())
        }

    }

    /**
     * Switches the dashboard to the chosen entry. The spinner stays disabled until a list reply
     * re-enables it, including when the device is offline and only the banner shakes.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        try {
             txtContext.text="Updating vehicles"
             spinnerItems.isEnabled=false
             schoolListAdapter?.setSelectedPositionValue(position)
             // The position is saved before the bounds check, even when it does not index arrData.
             DataHelper.setDefaultsInt(this, "schoolPosition", position)
             if (arrData.size > position) {
                 slidingRootNav!!.closeMenu()
                 schoolId = arrData[position].userProfile.userid
                 toolbarAdmin.title = arrData[position].userProfile.name
                 newId = schoolId
                 if (DataHelper.checkInternetConnection(this)) {
                     // Only selections after the first are user choices, so the first call does
                     // not set isSchoolSelected.
                     if (isDefaultTriggered) {
                         isSchoolSelected = true
                     }
                     isDefaultTriggered = true
                     lytProgressAdmin.visibility = View.VISIBLE
                     startBGCall(schoolId)
                     vehiclesListAdapter?.clearList()
                     // The order matters: this zeroes the counters and sets "No vehicle here", and
                     // the next line replaces that text with "Updating vehicles".
                     setVehicleCount(arrayOf())
                     checkEmpty(0, "Updating vehicles")
                 } else {
                     doAnimation()
                 }

             }
         } catch (e: Exception) {
             Crashlytics.logException(e)
             Log.d(Constants.TAG, "exception on onItemSelected:" + e.toString())
         }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {

    }

    /**
     * The first call creates the adapter with the raw list. Later calls pass the current
     * filterType to setData, and then re-filter by the search text once a list has been loaded
     * before.
     */
    private fun loadVehicleData(arrData:Array<Vehicle.VehicleData>) {
        try {
            if (vehiclesListAdapter == null) {
                vehiclesListAdapter = VehiclesListAdapter(this@AdminMainActivity, arrData.toCollection(ArrayList()))
                rvVehicles.adapter = vehiclesListAdapter
            } else {
                vehiclesListAdapter?.setData(arrData, filterType)
            }
            txtAllVehicles.text = DecimalFormat("00").format(arrData.size)

            setVehicleCount(arrData)

            // On the first reply isVehicleListLoaded is still false here, because
            // vehicleListResponse sets it after this call, so the search text is applied only from
            // the second reply on.
            if (isVehicleListLoaded) {
                vehiclesListAdapter?.filter(etSearch.text.toString(), filterType)
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
            Log.d(Constants.TAG, "exception on loadVehicleData:" + e.toString())
        }
    }

    /**
     * Counts vehicles by status code and shows each count padded to two digits. For example, 7
     * shows as "07" and 123 as "123".
     */
    private fun setVehicleCount(vehicles:Array<Vehicle.VehicleData>) {
        try {
            var tripStarted = 0
            var tripEnded = 0
            var offTrip = 0
            for (j in vehicles.indices) {
                try {
                    // Codes "1" and "3" count as in progress, "4" as completed and "2" as off
                    // trip. Any other code counts only toward the total.
                    if (vehicles[j].status =="1" || vehicles[j].status=="3") {
                        tripStarted++
                    } else if (vehicles[j].status == "4") {
                        tripEnded++
                    } else if (vehicles[j].status =="2") {
                        offTrip++
                    }
                } catch (e: Exception) {
                    Crashlytics.logException(e)
                }

            }
            txtAllVehicles.text = DecimalFormat("00").format(vehicles.size)
            txtOnTripInProgress.text = DecimalFormat("00").format(tripStarted)
            txtOnTripCompleted.text = DecimalFormat("00").format(tripEnded)
            txtOffTrip.text = DecimalFormat("00").format(offTrip)

            // The empty view follows the count of the active tab. For example, with three vehicles
            // that are all off trip, the "onTripCompleted" tab shows the stub.
            when (filterType) {
                "onTripProgress" -> checkEmpty(tripStarted, null)
                "onTripCompleted" -> checkEmpty(tripEnded, null)
                "offTrip" -> checkEmpty(offTrip, null)
                else -> checkEmpty(vehicles.size, null)
            }

        } catch (e: Exception) {
            Crashlytics.logException(e)
            Log.d(Constants.TAG, "exception on setVehicleCount:" + e.toString())
        }

    }

    /**
     * Run once from the delayed start. A ViewStub can inflate only once, and checkEmpty does
     * nothing while viewStub is still null.
     */
    private fun initViews() {
        try {
            rvVehicles.setHasFixedSize(true)
            // A one-column grid lays the vehicles out as a vertical list.
            rvVehicles.layoutManager = GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false)
            etSearch.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    if (isVehicleListLoaded && vehiclesListAdapter != null) {
                        vehiclesListAdapter!!.filter(s.toString(), filterType)
                    }

                }
            })
            // The inflated view is kept for the empty-state toggling.
            viewStub = stub.inflate()
            txtContext.text="Updating vehicles"
        } catch (e: Exception) {
            Crashlytics.logException(e)
            Log.d(Constants.TAG, "exception on init view admin")
        }

    }

    /**
     * Moves the tab underline to a fraction of the screen width. For example, with a 1080 px
     * screen, 0.25 puts it at x = 270 under the second tab.
     */
    private fun animateSelector(widthFraction: Float) {
        try {
            val distance = widthFraction * DataHelper.screenWidth
            selector.animate().x(distance).setDuration(300).start()
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }

    }

    /**
     * Tab clicks do nothing until a list has loaded. An id that matches no tab leaves size at 0,
     * which shows the empty view.
     */
    fun onClick(view: View) {
        try {
            if (isVehicleListLoaded) {
                closeSidePanel()
                // Clearing the search fires the watcher, which filters by the tab that was active
                // before this click. filterWithType then applies the new tab.
                etSearch.setText("")
                var size = 0
                if (view.id == R.id.lytAllVehicles) {
                    animateSelector(0f)
                    filterType = "all"
                    if (vehiclesListAdapter != null)
                        size = vehiclesListAdapter!!.filterWithType(filterType)
                } else if (view.id == R.id.lytOnTripProgress) {
                    animateSelector(0.25f)
                    filterType = "onTripProgress"
                    if (vehiclesListAdapter != null)
                        size = vehiclesListAdapter!!.filterWithType(filterType)
                } else if (view.id == R.id.lytOnTripCompleted) {
                    animateSelector(0.5f)
                    filterType = "onTripCompleted"
                    if (vehiclesListAdapter != null)
                        size = vehiclesListAdapter!!.filterWithType(filterType)
                } else if (view.id == R.id.lytOffTrip) {
                    animateSelector(0.75f)
                    filterType = "offTrip"
                    if (vehiclesListAdapter != null)
                        size = vehiclesListAdapter!!.filterWithType(filterType)
                }
                // The count returned by the adapter decides the empty view, instead of the
                // counters from setVehicleCount.
                checkEmpty(size, null)
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }

    }

    /**
     * Wires the drawer entries. Each logs an analytics button event before acting.
     */
    private fun initNavigationMenu() {
        txtAbout.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("button_events", "aboutAdmin")
            (application as AnalyticsApplication).logEvent("neotrack_button_events", bundle)
            val intent = Intent(this@AdminMainActivity, AboutUsActivity::class.java)
            startActivity(intent)
            this@AdminMainActivity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_right)
        }

        txtMyProfile.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("button_events", "profileAdmin")
            (application as AnalyticsApplication).logEvent("neotrack_button_events", bundle)
            slidingRootNav?.closeMenu()
            // The profile screen opens offline only if a profile list is already cached in
            // DataHelper.
            if (!DataHelper.checkInternetConnection(this@AdminMainActivity) && DataHelper.arrUserMeta == null) {
                doAnimation()
            } else {
                val intent = Intent(this@AdminMainActivity, ProfileActivity::class.java)
                intent.putExtra("isAdmin", true)
                intent.putExtra("vehicleCount", vehicleCount)
                startActivity(intent)
            }

        }

        txtNotifications.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("button_events", "notificationsAdmin")
            (application as AnalyticsApplication).logEvent("neotrack_button_events", bundle)
            slidingRootNav?.closeMenu()
            if (DataHelper.checkInternetConnection(this@AdminMainActivity)) {
                val intent = Intent(this@AdminMainActivity, NotificationActivity::class.java)
                startActivity(intent)
            } else {
                doAnimation()
            }

        }

        txtDashboard.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("button_events", "dashboardAdmin")
            (application as AnalyticsApplication).logEvent("neotrack_button_events", bundle)
            slidingRootNav?.closeMenu()
        }

        txtContactUs.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("button_events", "contactusAdmin")
            (application as AnalyticsApplication).logEvent("neotrack_button_events", bundle)
            val intent = Intent(this@AdminMainActivity, ContactUsActivity::class.java)
            startActivity(intent)
            this@AdminMainActivity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_right)
        }

        // Logout needs a connection. Its reply is handled by logoutResponse.
        btnLogout.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("button_events", "logoutAdmin")
            (application as AnalyticsApplication).logEvent("neotrack_button_events", bundle)
            if (DataHelper.checkInternetConnection(this@AdminMainActivity)) {
                slidingRootNav?.closeMenu()
                lytProgressAdmin.visibility = View.VISIBLE
                RequestManager.logout(this@AdminMainActivity, "logoutResponse", DataHelper.getDefaults(this@AdminMainActivity, "authToken"))
            } else {
                Toast.makeText(this@AdminMainActivity, "No internet connection!", Toast.LENGTH_LONG).show()
            }

        }

    }

    /**
     * On success, this stops polling, clears stored preferences and the database, and opens the
     * login screen. A missing "status" key makes the lookup throw, and the catch shows the error
     * toast.
     */
    fun logoutResponse(response: String, type: String) {

        try {
            val jsonObject = JSONObject(response)
            if (jsonObject["status"] != null && jsonObject["status"] == "success") {
                //Close Timer
                dashboardHandler?.removeCallbacks(runnable)

                DataHelper.startBgCall = false
                appInFg = false
                slidingRootNav!!.closeMenu()
                // The device id is written back right after the preferences are cleared, so it is
                // the one value kept across logout.
                DataHelper.clearDefaults(this)
                val android_id = Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
                DataHelper.setDefaults(this, "DeviceId", android_id)
                //Clear Db Data
                DatabaseHelper.clearDatabase(this)
                DataHelper.setDefaults(this, "authToken", "")
                // The task is finished before the login screen starts, so back from login cannot
                // return to this dashboard.
                finishAffinity()
                startActivity(Intent(this@AdminMainActivity, LoginWithMobileActivity::class.java))
            } else {
                Toast.makeText(this@AdminMainActivity, "Error While Logout!", Toast.LENGTH_LONG).show()
            }

        } catch (e: Exception) {
            Crashlytics.logException(e)
            Toast.makeText(this@AdminMainActivity, "Error While Logout!", Toast.LENGTH_LONG).show()
        }

        lytProgressAdmin.visibility = View.GONE
    }



    /**
     * A zero or negative count hides the badge. Otherwise it shows the count padded to two digits.
     */
    private fun setNotificationCount(count: Int) {
        if (count <= 0) {
            cardCount.visibility =View.GONE
        } else {
            cardCount.visibility = View.VISIBLE
            txtNotificationsCount.text = DecimalFormat("00").format(count)
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        try {
            // A list response arriving after destroy is not parsed, and the pending poll goes.
            parseData = false
            appInFg = false
            removeCallbacks()
            networkManager.destroyReceiver()
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }

    }



    /**
     * Polling is not stopped on pause, so it continues in the background until onDestroy or
     * logout.
     */
    override fun onPause() {
        super.onPause()

        Log.d("onPause", java.lang.Boolean.toString(appInFg))
    }

    /**
     * Returns true when the top activity of the most recent task belongs to another package. Any
     * exception gives false.
     */
    private fun isApplicationSentToBackground(): Boolean {
        try {
            val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val tasks = am.getRunningTasks(1)
            if (!tasks.isEmpty()) {
                val topActivity = tasks[0].topActivity
                if (topActivity.packageName != packageName) {
                    return true
                }
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }

        return false
    }

    /**
     * Above API 20, the result is true when a foreground process lists a package other than ours
     * and the top activity is not this class. Below that, the result is false only when the top
     * activity is in our package.
     */
    private fun isAppIsInBackground(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        var isInBackground = true
        val cn = am.getRunningTasks(1)[0].topActivity
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            val runningProcesses = am.runningAppProcesses
            isInBackground = false
            for (processInfo in runningProcesses) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (activeProcess in processInfo.pkgList) {
                        if (activeProcess != context.packageName) {
                            if (cn.className != "com.oblevan.attendance.activity.AdminMainActivity")
                                isInBackground = true
                        }
                    }
                }
            }
        } else {
            if (cn.packageName == context.packageName) {
                isInBackground = false
            }
        }

        return isInBackground
    }

    /**
     * The pending poll is removed before super, then restarted for the known schoolId. This keeps
     * one poll chain after a return from another screen.
     */
    override fun onResume() {

        removeCallbacks()
        super.onResume()


        try {
            DataHelper.appInFgMap = true
            DataHelper.vehicleData = null
            DataHelper.offTrip = false
            // Before the profile has loaded, schoolId is empty, so nothing is scheduled here and
            // loadProfileResponse starts the flow instead.
            if (schoolId.isNotEmpty()) {
                appInFg = true
                startBGCall(schoolId)
            }
            appInFg = true
            DataHelper.doCall = false
        } catch (e: Exception) {
            Crashlytics.logException(e)
            Log.d(Constants.TAG, "Exception in onResume")
        }

    }
}
