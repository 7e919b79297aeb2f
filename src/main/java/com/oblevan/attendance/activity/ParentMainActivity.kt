/*
 * Runs the parent's main screen, which tracks a child's vehicle on a map, selects a child and
 * route, and shows trip progress, notifications, a playback seekbar, a side menu, help
 * walkthroughs and rating or update popups. onCreate reads remote config, builds the drawer and
 * map fragment, and after one second asks RequestManager for the profile, naming profileResponse
 * as the method to receive the reply. profileResponse parses the children into arrUserMeta,
 * applies any pending notification target, and hands the selected child to setChildInfo.
 * setChildInfo fills the labels, builds the route spinner and calls mapFragment.loadData; spinner
 * changes go through onItemSelected. The chosen child and route persist in the "childPosition" and
 * "routePosition" defaults. The fields routeId, userId and currentUserId decide when the map is
 * cleared and reloaded.
 */
package com.oblevan.attendance.activity

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.support.constraint.ConstraintSet
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.CycleInterpolator
import android.view.animation.TranslateAnimation
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RatingBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.crashlytics.android.Crashlytics
import com.google.gson.GsonBuilder
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.oblevan.attendance.R
import com.oblevan.attendance.fragment.ParentMapViewFragment
import com.oblevan.attendance.model.Location
import com.oblevan.attendance.model.Notifications
import com.oblevan.attendance.model.RouteTrack
import com.oblevan.attendance.model.UserMeta
import com.oblevan.attendance.model.adapter.ChildListAdapter
import com.oblevan.attendance.model.adapter.TimeLineAdapter
import com.oblevan.attendance.model.adapter.TrackAdapter
import com.oblevan.attendance.model.helper.Constants
import com.oblevan.attendance.model.helper.DataHelper
import com.oblevan.attendance.model.helper.DatabaseHelper
import com.oblevan.attendance.model.helper.NetworkManager
import com.oblevan.attendance.model.helper.RequestManager
import com.oblevan.attendance.model.view.TimeLineModel
import com.oblevan.attendance.service.AnalyticsApplication
import com.oblevan.attendance.service.FirebaseConfig
import com.yarolegovich.slidingrootnav.SlidingRootNav
import com.yarolegovich.slidingrootnav.SlidingRootNavBuilder

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.lst_cell_popup_trip.view.*
import kotlinx.android.synthetic.main.menu_left_drawer.*

import org.json.JSONObject

/**
 * Acts as its own route spinner listener, touch listener for the drag view, and playback seekbar
 * listener, so those callbacks below share this activity's state.
 */
class ParentMainActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Starts true, and the first doRefresh made while it is still true does nothing but clear it,
     * leaving the first profile request to the delayed block in onCreate. networkStatus(false) and
     * resetValues clear it so that the next doRefresh reloads.
     */
    private var isStart = true
    /**
     * Set true once profileResponse parses a reply without an exception, even when the status is
     * not success. From then on doRefresh refreshes the map instead of requesting the profile
     * again.
     */
    private var isProfileLoaded = false
    /**
     * Rebuilt in setChildInfo for each newly selected child; onItemSelected reads its
     * childTrackerDetails to find the tracker at the chosen position.
     */
    private var trackAdapter: TrackAdapter? = null

    /**
     * Copy of DataHelper.lastContactTime taken by showPlayback each time it runs.
     */
    private var lastCnctTime: Long = 0
    /**
     * Time of the last back press in milliseconds; zero until the first press.
     */
    private var lastBackPressTime: Long = 0
    private lateinit var networkManager: NetworkManager
    /**
     * True from the moment appUpdatePopup starts until one of its two buttons is tapped;
     * ratingsPopup returns early while it is set.
     */
    private var isUpdatePopupVisible = false
    /**
     * Created by initMapFragment during onCreate, but only added to the layout after the
     * container's first layout pass.
     */
    private lateinit var mapFragment: ParentMapViewFragment
    /**
     * Becomes true after the daily image loads successfully, and notifications() then stops
     * requesting it again; a failed load sets it back to false so the next empty list retries.
     */
    private var dailyImageLoaded = false
    /**
     * Delay in milliseconds, read from remote config in onCreate, before profileResponse retries a
     * timed-out profile request.
     */
    private var triggerTime: Long = 0
    private var slidingRootNav: SlidingRootNav? = null
    /**
     * Assigned in setUpDragView, which runs from the one-second delayed block in onCreate, so it
     * is null before that block has run.
     */
    private var mLayout: SlidingUpPanelLayout? = null

    /**
     * Child chooser popup built by showChildPopup; updateChildPosition dismisses it after a child
     * is picked.
     */
    private var popupWindow: PopupWindow? = null
    private var popupWindowRatings: PopupWindow? = null
    private var popupWindowUpdate: PopupWindow? = null
    /**
     * Timeline entries rebuilt from each non-empty notifications() call and handed to
     * mTimeLineAdapter.
     */
    private var mDataList = mutableListOf<TimeLineModel>()
    /**
     * Created on the first initView call; later calls swap its list and notify instead of creating
     * a new adapter.
     */
    private var mTimeLineAdapter: TimeLineAdapter? = null
    /**
     * Children of the signed-in parent from the last successful profile reply; childPosition and
     * updateChildPosition index into it.
     */
    private var arrUserMeta: Array<UserMeta.UserMetaDetails>? = arrayOf()

    /**
     * One-shot flag: the first onItemSelected call runs setConstraint, which clears it.
     */
    private var setConstraint = true

    /**
     * Client id of the tracker whose route is on the map; onItemSelected reloads only when the
     * selected tracker's clientId differs from it.
     */
    private var routeId = ""
    private var userId = ""
    /**
     * Id of the child whose route is loaded; setChildInfo reloads the map only when the incoming
     * child's id differs, and doRefresh empties it so the next profile reply reloads.
     */
    private var currentUserId = ""
    private var instituteName = ""
    private var childName = ""
    /**
     * Keys of walkthrough steps already shown, saved through DataHelper.setViewedHelpScreen after
     * every step; the order is childSwitch, vehicleSwitch, currLoc, notiBtn, moreOptions.
     */
    var helpList: MutableSet<String> = LinkedHashSet()
    /**
     * Taken from the school details in setChildInfo; profileResponse starts the first-run
     * walkthrough only while it is true.
     */
    var showOffTrip = true

    /**
     * Shared animation instances started on the walkthrough arrows by helpScreen and the overlay
     * help steps.
     */
    val verticalShake = DataHelper.verticalAnimation()
    val horizontalShake = DataHelper.horizontalAnimation()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The light status bar flag needs API 23, so newer devices get a transparent, light-icon
        // status bar drawn behind the layout, while older ones fall back to the translucent status
        // flag.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.statusBarColor = Color.TRANSPARENT
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        setContentView(R.layout.activity_main)

        // Outline clipping needs API 21; it clips the four map-style thumbnails to their
        // background shapes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById<ImageView>(R.id.defaultMap).clipToOutline = true
            findViewById<ImageView>(R.id.satelliteMap).clipToOutline = true
            findViewById<ImageView>(R.id.neotrackMap).clipToOutline = true
            findViewById<ImageView>(R.id.trafficMap).clipToOutline = true
        }

        FirebaseConfig.fetchRemoteConfigValues()

        // The remote values below are read once here, right after the fetch is started, and are
        // not re-read later in this method.
        triggerTime = FirebaseConfig.triggerTime

        val showUpdatePopup = FirebaseConfig.showUpdatePopup
        val showMapLayers = FirebaseConfig.showMapLayers
        val showTrafficLayer = FirebaseConfig.showTrafficLayer
        FirebaseConfig.showAttendance
        val showGuardians = FirebaseConfig.showGuardians
        val appVersion = FirebaseConfig.appVersion

        // The update popup is scheduled only when DataHelper.compareVersions returns 1 for the
        // hard-coded "6.0" and the remote app version, and only if the remote flag allows it; it
        // opens five seconds after creation.
        if (DataHelper.compareVersions("6.0", appVersion.toString()) == 1) {

            if (showUpdatePopup){
                val handler = Handler()
                handler.postDelayed({
                    appUpdatePopup()
                }, 5000)
            }
        }

        // The map layers button is shown or removed entirely depending on the remote flag.
        if (showMapLayers) {
            layers.visibility = View.VISIBLE
        } else {
            layers.visibility = View.GONE
        }

        if (showTrafficLayer) {
            trafficLayout.visibility = View.GONE
            verticalLine.visibility = View.GONE
        } else {
            trafficLayout.visibility = View.GONE
            verticalLine.visibility = View.GONE
        }

        // One bundle is shared by every click listener below; each handler overwrites
        // "button_events" before logging, so the logged bundle carries only the latest value.
        val bundle = Bundle()

        // isUpdatePopupVisible is still false at this point because appUpdatePopup is only posted
        // with a delay, so the two popups are kept apart by the check inside ratingsPopup, which
        // runs five seconds after the update popup would open.
        ratingInit()

        DatabaseHelper.initDB(applicationContext)

        DataHelper.appContext = this

        // Its receiver is released in onDestroy through destroyReceiver.
        networkManager = NetworkManager(this)
        networkManager.init()

        // The drawer menu shrinks the content to 85 percent while open, can be dragged 270 units,
        // keeps the content clickable, and restores its open state from savedInstanceState.
        slidingRootNav = SlidingRootNavBuilder(this)
                .withToolbarMenuToggle(findViewById<Toolbar>(R.id.toolbarMain))
                .withRootViewScale(0.85f)
                .withDragDistance(270)
                .withContentClickableWhenMenuOpened(true)
                .withSavedState(savedInstanceState)
                .withMenuLayout(R.layout.menu_left_drawer)
                .inject()

        if (showGuardians) {
            txtGuardian.visibility = View.VISIBLE
        } else {
            txtGuardian.visibility = View.GONE
        }

        txtAppVersion.text = "Version 6.0"

        txtReport.visibility = View.GONE

        if (mLayout != null) {
            mLayout?.getChildAt(1)?.setOnClickListener(null)
        }

        // Seekbar callbacks land in onProgressChanged and onStartTrackingTouch below.
        seekBarParent.setOnSeekBarChangeListener(this)

        // Initial empty state: the timeline, ETA button, trip progress, offline banner and
        // notification badge stay hidden until data arrives, and the empty progress layout is
        // shown.
        recyclerView.visibility = View.GONE
        etaButton.visibility = View.GONE
        lytProgressEmpty.visibility = View.VISIBLE
        lytProgress.visibility = View.GONE
        txtNoNetwork.visibility = View.GONE
        cardCount.visibility = View.GONE

        val vibrationAnimation = DataHelper.alphaAnimationInfinite()

        switchColor.startAnimation(vibrationAnimation)

        // Any touch on the drag view closes the side menu through onTouch.
        dragView.setOnTouchListener(this)

        // After one second, empty notifications and an empty ETA set up the empty layouts (eta
        // with an empty message keeps the existing text), the menu and sliding panel are wired,
        // and the profile is requested when online; offline only shows the banner.
        val handler = Handler()
        handler.postDelayed({
            notifications(arrayOf(), "")
            eta(arrayOf(), "", 1,"")
            initNavigationMenu()
            setUpDragView()

            val authToken = DataHelper.getDefaults(this@ParentMainActivity, "authToken")

            if (DataHelper.checkInternetConnection(this@ParentMainActivity)) {
                RequestManager.profile(this@ParentMainActivity, "profileResponse", authToken)
            } else {
                txtNoNetwork.visibility = View.VISIBLE
            }
        }, 1000)

        // Separate animation instances for the first-run walkthrough taps below, distinct from the
        // verticalShake and horizontalShake fields.
        val animationHorizontal = DataHelper.horizontalAnimation()
        val animationVertical = DataHelper.verticalAnimation()

        initMapFragment()

        // Both the child image and the child information area open the child chooser when online;
        // offline they shake the no-network banner instead.
        lytChildImage.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                bundle.putString("button_events", "userSwitchBtn")
                (application as AnalyticsApplication).logEvent("neotrack_button_events", bundle)
                if (DataHelper.checkInternetConnection(this@ParentMainActivity)) {
                    showChildPopup()
                } else {
                    doAnimation()
                }
            }
        })

        lytChildInformation.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                bundle.putString("button_events", "userSwitchBtn")
                (application as AnalyticsApplication).logEvent("neotrack_button_events", bundle)
                if (DataHelper.checkInternetConnection(this@ParentMainActivity)) {
                    showChildPopup()
                } else {
                    doAnimation()
                }
            }
        })

        btnPinBoardingPoint.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                bundle.putString("button_events", "pinBoardingBtn")
                (application as AnalyticsApplication).logEvent("neotrack_button_events", bundle)
                if (DataHelper.checkInternetConnection(this@ParentMainActivity)) {
                    val intent = Intent(this@ParentMainActivity, PinBoardingPointActivity::class.java)
                    startActivity(intent)
                } else {
                    doAnimation()
                }
            }
        })

        btnMyLocation.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                bundle.putString("button_events", "currentLocParent")
                (application as AnalyticsApplication).logEvent("neotrack_button_events", bundle)
                mapFragment.goToMyLocation()
            }
        })

        // Opening the notifications screen hides the unread dot but leaves the count badge as it
        // is.
        notiButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                bundle.putString("button_events", "notiBtnParent")
                (application as AnalyticsApplication).logEvent("neotrack_button_events", bundle)
                val intent = Intent(this@ParentMainActivity, NotificationActivity::class.java)
                startActivity(intent)
                notiColor.visibility = View.GONE
            }
        })

        // Only flips DataHelper.offTrip, shows the matching loading text and the progress overlay,
        // and stops the blinking indicator; nothing in this listener reloads the map.
        switch_button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                bundle.putString("button_events", "tripSwitchParent")
                (application as AnalyticsApplication).logEvent("neotrack_button_events", bundle)
                if (DataHelper.offTrip) {
                    DataHelper.offTrip = false
                    txtLoading.visibility = View.VISIBLE
                    txtLoading.text = "Please wait. Switching to current trip view.."
                    showProgressMain()
                    switchColor.visibility = View.GONE
                    switchColor.clearAnimation()
                } else {
                    DataHelper.offTrip = true
                    txtLoading.visibility = View.VISIBLE
                    txtLoading.text = "Please wait. Switching to full day view.."
                    showProgressMain()
                    switchColor.visibility = View.GONE
                    switchColor.clearAnimation()
                }
            }
        })

        // First-run walkthrough chain: each hint, when tapped, hides itself, shows the next hint,
        // starts that hint's arrow animation and records the next key, so a restart resumes from
        // the first unrecorded step in helpScreen.
        child_layout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                child_layout.visibility = View.GONE
                vehicle_layout.visibility = View.VISIBLE
                childChangeArrow.clearAnimation()
                vehicleChangeArrow.startAnimation(animationVertical)

                helpList.add("vehicleSwitch")
                DataHelper.setViewedHelpScreen(this@ParentMainActivity, helpList)
            }
        })

        vehicle_layout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                vehicle_layout.visibility = View.GONE
                currentLocLayout.visibility = View.VISIBLE
                vehicleChangeArrow.clearAnimation()
                currentLocationArrow.startAnimation(animationHorizontal)

                helpList.add("currLoc")
                DataHelper.setViewedHelpScreen(this@ParentMainActivity, helpList)
            }
        })

        currentLocLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                currentLocLayout.visibility = View.GONE
                notificationLayout.visibility = View.VISIBLE
                currentLocationArrow.clearAnimation()
                notificationArrow.startAnimation(animationVertical)

                helpList.add("notiBtn")
                DataHelper.setViewedHelpScreen(this@ParentMainActivity, helpList)
            }
        })

        notificationLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                notificationLayout.visibility = View.GONE
                moreOptionsLayout.visibility = View.VISIBLE
                notificationArrow.clearAnimation()
                moreOptionsArrow.startAnimation(animationHorizontal)

                helpList.add("moreOptions")
                DataHelper.setViewedHelpScreen(this@ParentMainActivity, helpList)
            }
        })

        // Last step of the chain: it only hides itself and records nothing new, since moreOptions
        // was recorded when it was shown.
        moreOptionsLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                moreOptionsArrow.clearAnimation()
                moreOptionsLayout.visibility = View.GONE
            }
        })

        // counter is incremented before dispatch, so the first tap after the help button sees 1.
        // DataHelper.showHelpBtn picks the five-step sequence or the three-step one.
        overlayLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                counter++

                if(DataHelper.showHelpBtn){
                    helpShowOffTrip()
                } else{
                    helpHideOffTrip()
                }

            }
        })

        // Toggles the map styles panel between VISIBLE and GONE; if the panel were INVISIBLE,
        // neither branch changes it.
        layers.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                bundle.putString("button_events", "mapLayersBtn")
                (application as AnalyticsApplication).logEvent("neotrack_button_events", bundle)
                val isVisible = mapStyles.visibility == View.VISIBLE

                if (isVisible) {
                    mapStyles.visibility = View.GONE
                } else if (mapStyles.visibility == View.GONE) {
                    mapStyles.visibility = View.VISIBLE
                }
            }
        })
    }

    /**
     * Assigned only by setUpSeekbar; seekbar movement before that throws inside
     * onProgressChanged's try and is swallowed there.
     */
    lateinit var pathLocationParent: ArrayList<Location>

    //for seekbar value update
    var isSetMaxValue = false
    /**
     * Last progress value reported by the seekbar; 0 means the thumb is at the start of the route.
     */
    private var pos: Int = 0

    /**
     * The max is the last driven point's index, so each progress value is a point. With an empty
     * route the max and label are left unchanged.
     */
    fun setUpSeekbar() {

        if (mapFragment != null) {
            // The fragment's driven route list is used by reference, and each seekbar progress
            // value is an index into it.
            pathLocationParent = mapFragment.drivenTripRoutes
            val listSize = pathLocationParent.size

            if (pathLocationParent.size > 0) {

                isSetMaxValue = true
                // Example: 12 driven points give a max of 11, so progress 0 to 11 covers every
                // point.
                seekBarParent.max = listSize - 1

                // The label is written here only when the thumb sits at the start; at other
                // positions onProgressChanged keeps it current.
                if (pos == 0) {
                    val location = pathLocationParent[0]
                    val time = DataHelper.convertTimeStampToDate(location.ti.toString(), "hh:mm aa")
                    seekbar_text.text = "  " + time + "  "
                }
            }
        }
    }

    /**
     * Reads the user id and vehicle id saved under the notification keys and, when both are
     * non-empty, points the saved selection at them before setChildInfo reads it. Example: a match
     * for child index 2 and tracker index 1 stores childPosition 2 and routePosition 1 and sets
     * userId and routeId. There is no break, so with duplicate ids the last match wins; if the
     * child matches but no tracker does, routePosition keeps its earlier value.
     */
    private fun checkForNotificationData(arrUserMeta: Array<UserMeta.UserMetaDetails>?) {
        try {
            //get if user id exists
            val notification_userId = DataHelper.getDefaults(this, "notification_userId")
            val notification_vehicleid = DataHelper.getDefaults(this, "notification_vehicleid")

            if (notification_userId.isNotEmpty() && notification_vehicleid.isNotEmpty()) {
                //1. Check user id exists
                //2. Check route for vehicle id exists
                //3. Set defaults
                if (arrUserMeta != null) {
                    for (i in arrUserMeta.indices) {
                        val userId = arrUserMeta[i].getUserProfile().getUserid()
                        val trackerDetails = arrUserMeta[i].getTrackerDetails()

                        if (userId == notification_userId) {
                            this.userId = notification_userId
                            DataHelper.setDefaultsInt(this, "childPosition", i)

                            for (j in trackerDetails.indices) {
                                val clientId = trackerDetails[j].getClientId()

                                if (clientId == notification_vehicleid) {
                                    routeId = notification_vehicleid
                                    DataHelper.setDefaultsInt(this, "routePosition", j)
                                }
                            }
                        }
                    }
                }
            }

            //Clear notification data
            DataHelper.setDefaults(this, "notification_userId", "")
            DataHelper.setDefaults(this, "notification_vehicleid", "")
        } catch (e: Exception) {
            Log.d(Constants.TAG, "Exception on notification check")
        }

    }

    /**
     * Going offline clears isStart so that reconnecting runs the full doRefresh path; going online
     * hides the banner and re-enables the route spinner.
     */
    fun networkStatus(hasNetwork: Boolean) {
        if (hasNetwork) {
            txtNoNetwork.visibility = View.GONE
            doRefresh()
            spinnerBus.setClickable(true)
            spinnerBus.setEnabled(true)
        } else {
            isStart = false
            txtNoNetwork.visibility = View.VISIBLE
            spinnerBus.setEnabled(false)
            spinnerBus.setClickable(true)
            txtNoNetworkMsg.text = "No internet connection!!"
        }
    }

    /**
     * Shows only the first step whose key is missing from the saved set and records it at once, so
     * one call starts the walkthrough at most one step further; later steps follow from taps.
     * Example: a saved set of childSwitch and vehicleSwitch shows the currLoc hint. The set
     * returned by SharedPreferences must not be modified, so helpList works on a mutable copy of
     * it.
     */
    fun helpScreen() {

        val preferences = applicationContext.getSharedPreferences("NeoTrackHelp", Context.MODE_PRIVATE)
        val set = preferences.getStringSet("viewedHelpScreen", LinkedHashSet())
        helpList = set!!.toMutableSet()

        if (!set.contains("childSwitch")) {
            child_layout.visibility = View.VISIBLE
            childChangeArrow.startAnimation(verticalShake)
            helpList.add("childSwitch")
            DataHelper.setViewedHelpScreen(this, helpList)
        } else if (!set.contains("vehicleSwitch")) {
            child_layout.visibility = View.GONE
            vehicle_layout.visibility = View.VISIBLE
            childChangeArrow.clearAnimation()
            vehicleChangeArrow.startAnimation(verticalShake)
            helpList.add("vehicleSwitch")
            DataHelper.setViewedHelpScreen(this, helpList)
        } else if (!set.contains("currLoc")) {
            vehicle_layout.visibility = View.GONE
            currentLocLayout.visibility = View.VISIBLE
            vehicleChangeArrow.clearAnimation()
            currentLocationArrow.startAnimation(horizontalShake)
            helpList.add("currLoc")
            DataHelper.setViewedHelpScreen(this, helpList)
        } else if (!set.contains("notiBtn")) {
            currentLocLayout.visibility = View.GONE
            notificationLayout.visibility = View.VISIBLE
            currentLocationArrow.clearAnimation()
            notificationArrow.startAnimation(verticalShake)
            helpList.add("notiBtn")
            DataHelper.setViewedHelpScreen(this, helpList)
        } else if (!set.contains("moreOptions")) {
            notificationLayout.visibility = View.GONE
            moreOptionsLayout.visibility = View.VISIBLE
            notificationArrow.clearAnimation()
            moreOptionsArrow.startAnimation(horizontalShake)
            helpList.add("moreOptions")
            DataHelper.setViewedHelpScreen(this, helpList)
        }
    }

    /**
     * After this, the next doRefresh requests the profile again instead of refreshing the map.
     */
    fun resetValues() {
        isStart = false
        isProfileLoaded = false
    }


    /**
     * ProgressChanged of the seekbar
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

        // Stored before anything else so onStartTrackingTouch and setUpSeekbar see the latest
        // position even if the lookup below fails.
        pos = progress

        try {
            if (pathLocationParent.size > 0) {

                if (progress <= pathLocationParent.size) {
                    // The progress value is used directly as the index into the driven route.
                    val location = pathLocationParent[progress]

                    // Changes caused by setting the max only relabel; the marker moves for user
                    // drags and other programmatic changes.
                    if (!isSetMaxValue) {
                        mapFragment.moveSlider(location)
                    }

                    val time = DataHelper.convertTimeStampToDate(location.ti.toString(), "hh:mm aa")
                    seekbar_text.setText("  " + time + "  ")
                }
            }
        } catch (e: Exception) {
            // Errors while updating the playback position are ignored
        }

        isSetMaxValue = false
    }

    /**
     * Touching the seekbar at position 0 zooms the map out to the whole route before playback
     * starts.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        val bundle = Bundle()
        bundle.putString("button_events", "seekbarParent")
        (application as AnalyticsApplication).logEvent("neotrack_button_events", bundle)
        isSetMaxValue = false
        if (!isSetMaxValue) {
            if (pos == 0) {
                mapFragment.zoomToFullRoute()
            }
        }
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }

    /**
     * Three cases: while isStart is still true only the flag is cleared; with no profile loaded
     * and a connection the profile is requested again with currentUserId emptied so setChildInfo
     * reloads the map; with the profile loaded and a connection the map fragment is told the app
     * is in the foreground.
     */
    fun doRefresh() {
        try {
            if (!isStart) {
                if (!isProfileLoaded && DataHelper.checkInternetConnection(this)) {
                    currentUserId = ""
                    RequestManager.profile(this, "profileResponse", DataHelper.getDefaults(this, "authToken"))
                } else if (isProfileLoaded && DataHelper.checkInternetConnection(this)) {
                    mapFragment.appComesForeground(true)
                }
            }
            isStart = false
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Shows the no-network banner and shakes it sideways: the cycle interpolator swings the
     * 20-pixel offset back and forth seven times over 750 ms.
     */
    private fun doAnimation() {
        try {
            val shake = TranslateAnimation(0F, 20F, 0F, 0F)
            shake.duration = 750
            shake.interpolator = CycleInterpolator(7f)
            txtNoNetwork.visibility = View.VISIBLE
            txtNoNetwork.startAnimation(shake)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Adds the map fragment only after lytMapContainer's first global layout, and the listener
     * removes itself so later layout passes do not add a second fragment. Exceptions here are
     * silently dropped.
     */
    private fun initMapFragment() {
        try {
            mapFragment = ParentMapViewFragment()

            val viewTreeObserver = lytMapContainer.getViewTreeObserver()
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    try {
                        supportFragmentManager.beginTransaction().add(R.id.lytMapContainer, mapFragment).commit()

                        lytMapContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this)
                    } catch (e: Exception) {
                    }

                }
            })
        } catch (e: Exception) {
        }

    }

    /**
     * Tapping the faded area around an expanded sliding panel collapses it.
     */
    private fun setUpDragView() {

        mLayout = findViewById<View>(R.id.lytParent) as SlidingUpPanelLayout
        mLayout!!.setFadeOnClickListener(View.OnClickListener { mLayout?.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED) })
    }

    /**
     * A vehicle status message wins over the user message; the ETA button is hidden only when both
     * are empty. Example: ("", "On the way") shows "On the way", while ("Stopped", "On the way")
     * shows "Stopped".
     */
    fun setVehicleStatusMsg(vehicleStatusMsg: String, userMessage: String) {

        if (vehicleStatusMsg.isEmpty()) {
            if (userMessage.isNotEmpty()) {
                etaButton.visibility = View.VISIBLE
                btnEtaTime.text = userMessage
            } else {
                etaButton.visibility = View.GONE
            }
        } else {
            etaButton.visibility = View.VISIBLE
            btnEtaTime.text = vehicleStatusMsg
        }
    }

    /**
     * Step counter for the overlay help sequences; the help menu item sets it to 0 and the last
     * step of each sequence resets it.
     */
    private var counter = 0

    /**
     * returnBackKey is the last update time in milliseconds; zero or less shows the message alone.
     * Example: an update 45 000 ms ago reads "... last updated 45 seconds ago", while one 90 s ago
     * shows the formatted date instead. Any exception falls back to the bare message.
     */
    fun setInternetSlowMessage(returnBackKey: Long, isOffline: Boolean) {

        var message = "Slow connection. Fetching data from server..."

        if (isOffline) {
            message = "Lost communication with vehicle."
        }

        try {

            txtNoNetwork.visibility = View.VISIBLE

            hideProgressMain()

            if (returnBackKey > 0) {
                val date = DataHelper.convertTimeStampToDate(returnBackKey.toString(), "dd-MM-yyy hh:mm a")
                val timeMillis = System.currentTimeMillis() - returnBackKey

                val seconds = TimeUnit.MILLISECONDS.toSeconds(timeMillis)

                if (seconds < 60) {
                    txtNoNetworkMsg.text = message + " last updated " + seconds + " seconds ago"
                } else {
                    txtNoNetworkMsg.text = message + " last updated " + date
                }
            } else {
                txtNoNetworkMsg.text = message
            }
        } catch (e: Exception) {
            txtNoNetworkMsg.text = message
        }

    }

    /**
     * A timeout or service-unavailable reply shows the slow-connection banner and posts the same
     * request again after triggerTime ms; since the retry's reply comes back here, it keeps
     * retrying while the server keeps failing.
     */
    fun profileResponse(response: String, type: String) {

        if (response == "Request Timeout" || response.contains("Service Unavailable")) {
            txtNoNetwork.visibility = View.VISIBLE
            txtNoNetworkMsg.text = "Slow connection. Fetching data from server..."

            val handler = Handler()
            handler.postDelayed({
                RequestManager.profile(this@ParentMainActivity, "profileResponse", DataHelper.getDefaults(this@ParentMainActivity, "authToken"))
            }, triggerTime)

        } else {
            try {
                val gson = GsonBuilder().create()
                val objMeta = gson.fromJson(response, UserMeta::class.java)

                // Both the "success" and "sucess" status strings are accepted as success.
                if (objMeta.getStatus() != null && (objMeta.status == "success" || objMeta.getStatus() == "sucess")) {
                    val userMetaDetails = objMeta.getData().getUserMetaDetails()
                    arrUserMeta = userMetaDetails
                    DataHelper.arrUserMeta = userMetaDetails
                    DataHelper.arrUserMetaCopy = objMeta.getData().getUserMetaDetails()
                    // Runs before setChildInfo so a pending notification target can overwrite
                    // childPosition and routePosition first.
                    checkForNotificationData(DataHelper.arrUserMeta)
                    // A stored childPosition beyond the returned list throws here and ends in the
                    // catch, which marks the profile as not loaded.
                    setChildInfo(userMetaDetails[DataHelper.getDefaultsInt(this, "childPosition")])

                    // A non-empty token in the reply replaces the stored auth token used by later
                    // requests.
                    if (objMeta.getData().getToken() != null && objMeta.getData().getToken().isNotEmpty()) {
                        DataHelper.setDefaults(this, "authToken", objMeta.getData().getToken())
                    }

                    if(showOffTrip){
                        helpScreen()
                    }

                } else if (objMeta.getMessage() != null) {
                    Toast.makeText(this, objMeta.getMessage(), Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this, "Error While getting profile data", Toast.LENGTH_LONG).show()
                }
                // Set even for the error-toast branches, so doRefresh will not ask for the profile
                // again after a reply that parsed but failed.
                isProfileLoaded = true
            } catch (e: Exception) {
                isProfileLoaded = false
                Toast.makeText(this, "Error While getting profile data.Please try again!!", Toast.LENGTH_LONG).show()
            }

        }
    }

    /**
     * Resets the trip mode and loading indicator for the given child, fills the labels, records
     * analytics, and reloads the map only when the child differs from currentUserId. A null child
     * only resets the indicator; exceptions are logged to Crashlytics.
     */
    private fun setChildInfo(childData: UserMeta.UserMetaDetails?) {

        try {

            DataHelper.offTrip = false

            txtLoading.text = "Drawing route please wait..."

            val vibrationAnimation = DataHelper.alphaAnimationInfinite()

            switchColor.setImageDrawable(applicationContext.resources.getDrawable(R.drawable.circle_offtrip))
            switchColor.startAnimation(vibrationAnimation)

            if (childData != null) {

                txtClassStandard.text = childData.getUserProfile().getClassStd()
                txtChildName.text = childData.getUserProfile().getName()
                txtName.text = childData.getUserProfile().getParentName()
                val trackerDetails = childData.getTrackerDetails()
                userId = childData.getUserProfile().getUserid()

                instituteName = childData.schoolDetails.name
                childName = childData.userProfile.name

                // Offers are shown only for one specific country code and only when the remote
                // flag enables them.
                if (childData.userProfile.countryCode == "QA" && FirebaseConfig.showOffers) {
                    txtOffers.visibility = View.VISIBLE
                } else {
                    txtOffers.visibility = View.GONE
                }

                // Only the exact string "true" turns the flag on; a missing value defaults to
                // true, and any other string turns it off.
                if (childData.schoolDetails.showOffTrip != null) {
                    showOffTrip = childData.schoolDetails.showOffTrip == "true"
                } else {
                    showOffTrip = true
                }

                val bundle = Bundle()
                (application as AnalyticsApplication).setUserProperty("customer_name", instituteName)
                (application as AnalyticsApplication).setUserProperty("user_type", "parent")

                bundle.putString("user_type", "Parent")
                bundle.putString("user_name", childName)
                bundle.putString("customer_name", instituteName)
                (application as AnalyticsApplication).logEvent("neotrack_analysis", bundle)

                if (currentUserId != userId) {
                    currentUserId = userId
                    mapFragment.zoomLevelChanged = false

                    // routeId is set before the spinner listener is attached, so if onItemSelected
                    // then runs for this same position it finds an equal routeId and does not load
                    // the map twice. With an empty tracker list, routeId keeps its previous value
                    // for the loadData call below.
                    if (trackerDetails.isNotEmpty()) {
                        // A saved routePosition beyond this child's trackers throws and is caught
                        // at the end of the method.
                        val routePosition = DataHelper.getDefaultsInt(this, "routePosition")
                        routeId = trackerDetails[routePosition].clientId

                        trackAdapter = TrackAdapter(trackerDetails)
                        trackAdapter?.setSelectedPositionValue(routePosition)
                        spinnerBus.adapter = trackAdapter
                        spinnerBus.setSelection(routePosition)
                        txtSpinnerTitle.text = trackerDetails[routePosition].name
                        spinnerBus.setOnItemSelectedListener(this)
                    }

                    // The photo request carries the auth token as a header; a signature built from
                    // the current time gives each load a new cache key, and with disk and memory
                    // caching turned off the photo is fetched again every time.
                    val linkUrl = Constants.BASE_URL + "photo/" + userId
                    val authToken = DataHelper.getDefaults(this, "authToken")
                    val glideUrl = GlideUrl(linkUrl, LazyHeaders.Builder().addHeader("Authorization", authToken).build())
                    Glide.with(this).load(glideUrl).placeholder(R.drawable.avatar).signature(Key { messageDigest -> messageDigest.update(System.currentTimeMillis().toString().toByteArray()) }).error(R.drawable.avatar).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(imgChildImage)

                    if (mapFragment != null) {
                        mapFragment.clearMap()

                        showProgressMain()

                        // The -1 and true arguments are passed as they are; the progress overlay
                        // shown above stays up until something else hides it.
                        mapFragment.loadData(this, userId, routeId, -1, true)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Crashlytics.logException(e)
        }

    }

    /**
     * Despite the name, true shows the pin boarding button and false removes it.
     */
    fun hideBoardingIcon(isVisible: Boolean) {
        btnPinBoardingPoint.visibility = if (isVisible) View.VISIBLE else View.GONE
    }


    /**
     * The annotation lets Java callers see the ParseException that the date parsing can throw; in
     * Kotlin it is not enforced.
     */
    @Throws(ParseException::class)
    fun showPlayback(isVisible: Boolean) {

        // Both timestamps are cut down to a yyyy-MM-dd day before comparing, so only the calendar
        // day matters. Example: a last contact yesterday at 23:50 hides the seekbar even when
        // isVisible is true; any contact today keeps it visible.
        lastCnctTime = DataHelper.lastContactTime
        val lastContactTime = DataHelper.convertTimeStampToDate(lastCnctTime.toString(), "yyyy-MM-dd")
        val currentTime = DataHelper.convertTimeStampToDate(System.currentTimeMillis().toString(), "yyyy-MM-dd")

        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        val today = dateFormat.parse(currentTime)
        val lastContactDay = dateFormat.parse(lastContactTime)

        if (isVisible && !lastContactDay.before(today)) {
            seekbarLayout.visibility = View.VISIBLE
        } else {
            seekbarLayout.visibility = View.GONE
        }
    }

    /**
     * Five-step overlay help: taps 1 to 4 move the hint from the child switch through vehicle,
     * location, notification and more options, and tap 5 hides the overlay and resets counter.
     * Only one branch matches, because counter holds a single value.
     */
    private fun helpShowOffTrip() {

        if (counter == 1) {
            childChangeArrowHelp.clearAnimation()
            vehicle_layoutHelp.visibility = View.VISIBLE
            child_layoutHelp.visibility = View.GONE
            vehicleChangeArrowHelp.startAnimation(verticalShake)
        }
        if (counter == 2) {
            vehicleChangeArrowHelp.clearAnimation()
            vehicle_layoutHelp.visibility = View.GONE
            currentLocLayoutHelp.visibility = View.VISIBLE
            currentLocationArrowHelp.startAnimation(horizontalShake)
        }
        if (counter == 3) {
            currentLocationArrowHelp.clearAnimation()
            currentLocLayoutHelp.visibility = View.GONE
            notificationLayoutHelp.visibility = View.VISIBLE
            notificationArrowHelp.startAnimation(verticalShake)
        }
        if (counter == 4) {
            notificationArrowHelp.clearAnimation()
            notificationLayoutHelp.visibility = View.GONE
            moreOptionsLayoutHelp.visibility = View.VISIBLE
            moreOptionsArrowHelp.startAnimation(horizontalShake)
        }
        if (counter == 5) {
            moreOptionsLayoutHelp.visibility = View.GONE
            overlayLayout.visibility = View.GONE
            counter = 0
        }

    }

    /**
     * Three-step overlay help that skips the current location and notification hints: vehicle,
     * then more options, then close and reset.
     */
    private fun helpHideOffTrip(){

        if (counter == 1) {
            childChangeArrowHelp.clearAnimation()
            vehicle_layoutHelp.visibility = View.VISIBLE
            child_layoutHelp.visibility = View.GONE
            vehicleChangeArrowHelp.startAnimation(verticalShake)
        }
        if (counter == 2) {
            vehicleChangeArrowHelp.clearAnimation()
            vehicle_layoutHelp.visibility = View.GONE
            moreOptionsLayoutHelp.visibility = View.VISIBLE
            moreOptionsArrowHelp.startAnimation(horizontalShake)
        }
        if (counter == 3) {
            moreOptionsLayoutHelp.visibility = View.GONE
            overlayLayout.visibility = View.GONE
            counter = 0
        }
    }

    /**
     * Zero or a negative count hides both the badge and the unread dot; a positive count shows
     * both, with the number in the badge.
     */
    fun setNotificationCount(count: Int) {

        if (count <= 0) {
            cardCount.visibility = View.GONE
            notiColor.visibility = View.GONE
        } else {
            notiColor.visibility = View.VISIBLE
            cardCount.visibility = View.VISIBLE
            txtNotificationsCount.text = count.toString()
        }
    }

    /**
     * Counts launches, records the install time once, and schedules the rating popup ten seconds
     * later when it is due. First-time users see it once now exceeds InstallTime plus
     * ratingPopupTime; users who earlier gave 3 or less see it again once now exceeds their
     * submission time plus ratingPopupDays. Both remote values are added directly to millisecond
     * timestamps.
     */
    private fun ratingInit() {

        val ratings = applicationContext.getSharedPreferences("NeoTrackInstalls", Context.MODE_PRIVATE)
        val edit = ratings.edit()
        val installTime = ratings.getLong("InstallTime", 0)
        val numOfTimeAccess = ratings.getInt("numOfTimeAccess", 0)
        val ratingSubmitted = ratings.getBoolean("isRatingSubmitted", false)

        //Increment launch counter
        val ratingAccessCount = numOfTimeAccess + 1
        edit.putInt("numOfTimeAccess", ratingAccessCount)

        // The install time is taken from the package's first install time only while none is
        // stored; choosing "later" in the popup replaces it with the tap time, which restarts the
        // wait.
        if (installTime == 0L) {

            val packageManager = applicationContext.packageManager

            try {
                val packageInfo = packageManager.getPackageInfo(applicationContext.packageName, 0)
                val appInstalledTime = packageInfo.firstInstallTime
                edit.putLong("InstallTime", appInstalledTime)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }

        // apply updates the in-memory preferences at once, so the read of InstallTime just below
        // already sees the value written above.
        edit.apply()

        val currentTime = System.currentTimeMillis()

        val ratingPopupTime = FirebaseConfig.ratingPopupTime
        val installedTime = ratings.getLong("InstallTime", 0)
        val ratingSubmittedDate = ratings.getLong("ratingSubmittedDate", 0)
        val submittedRating = ratings.getInt("rating", 0)
        val ratingPopupDays = FirebaseConfig.ratingPopupDays

        if (FirebaseConfig.showRatingPopup) {
            //ratingsPopup is skipped while the update popup is showing, so both do not overlap.
            if (!isUpdatePopupVisible) {
                if (!ratingSubmitted && currentTime > installedTime + ratingPopupTime) {

                    val handler = Handler()
                    handler.postDelayed({ ratingsPopup() }, 10000)

                } else if (submittedRating <= 3 && ratingSubmittedDate > 0) {
                    //Low rating submitted earlier: ask again after the configured interval
                    if (currentTime > ratingSubmittedDate + ratingPopupDays) {
                        val handler = Handler()
                        handler.postDelayed({ ratingsPopup() }, 10000)
                    }
                }
            }
        }
    }

    /**
     * Opens the child chooser centred over the layout, 40 dp narrower than the screen as converted
     * by DataHelper.toDip, with the rest of the screen dimmed to 40 percent. A null arrUserMeta
     * makes the !! throw, which is logged and no popup content is set.
     */
    private fun showChildPopup() {

        try {
            val size = Point()
            windowManager.defaultDisplay.getSize(size)

            val x = size.x
            val inflater = LayoutInflater.from(applicationContext)
            val view = inflater.inflate(R.layout.lst_cell_popup_trip, null)

            popupWindow = PopupWindow(view, x - DataHelper.toDip(this, 40F).toInt(), LinearLayout.LayoutParams.WRAP_CONTENT)
            popupWindow!!.isFocusable = true
            popupWindow!!.isTouchable = true
            popupWindow!!.isOutsideTouchable = true
            popupWindow!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            popupWindow!!.showAtLocation(lytParent, Gravity.CENTER, 0, 0)

            view.recyclerViewTrip.setHasFixedSize(true)

            val mLayoutManager = LinearLayoutManager(applicationContext)
            view.recyclerViewTrip.layoutManager = mLayoutManager

            val popupListAdapter = ChildListAdapter(this, arrUserMeta!!, true)
            view.recyclerViewTrip.adapter = popupListAdapter

            // From API 23 the popup wraps its content one level deeper, so the view whose layout
            // params are WindowManager.LayoutParams is the grandparent there and the parent on
            // older versions.
            val container: View
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                container = popupWindow!!.contentView.parent.parent as View
            } else {
                container = popupWindow!!.contentView.parent as View
            } //PopupWindow's container

            val param = container.layoutParams as WindowManager.LayoutParams
            param.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
            param.dimAmount = 0.4f

            val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // The dim flag takes effect only after the popup window's layout is updated through
            // the window manager.
            wm.updateViewLayout(container, param)

        } catch (e: Exception) {
            e.printStackTrace()
            Crashlytics.logException(e)
        }

    }

    /**
     * Builds the rating popup 80 dp narrower than the screen and dimmed to 60 percent; its button
     * handlers share one preferences editor and write through it on tap.
     */
    private fun ratingsPopup() {
        if (isUpdatePopupVisible) return
        try {
            val size = Point()
            windowManager.defaultDisplay.getSize(size)

            val x = size.x
            val inflater = LayoutInflater.from(applicationContext)
            val view = inflater.inflate(R.layout.ratings_popup, null)
            popupWindowRatings = PopupWindow(view, x - DataHelper.toDip(this, 80F).toInt(), LinearLayout.LayoutParams.WRAP_CONTENT)

            popupWindowRatings!!.isFocusable = true
            popupWindowRatings!!.isTouchable = true
            popupWindowRatings!!.isOutsideTouchable = true
            popupWindowRatings!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            popupWindowRatings!!.showAtLocation(lytParent, Gravity.CENTER, 0, 0)

            val container: View
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                container = popupWindowRatings!!.contentView.parent.parent as View
            } else {
                container = popupWindowRatings!!.contentView.parent as View
            }

            val p = container.layoutParams as WindowManager.LayoutParams
            p.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
            p.dimAmount = 0.6f
            val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            wm.updateViewLayout(container, p)

            val ratingLaterBtn = view.findViewById<Button>(R.id.rateLater)
            val ratingSubmitBtn = view.findViewById<Button>(R.id.submit_btn)
            val ratingBar = view.findViewById<RatingBar>(R.id.ratingBar)
            val txtRatingMessage = view.findViewById<TextView>(R.id.ratingMessage)

            // Message and store threshold both come from remote config.
            txtRatingMessage.text = FirebaseConfig.ratingPopupMessage

            val ratingMaxValue = FirebaseConfig.ratingMaxvalue

            val ratings = applicationContext.getSharedPreferences("NeoTrackInstalls", Context.MODE_PRIVATE)
            val editor = ratings.edit()


            ratingLaterBtn.setOnClickListener {
                //Reset the install time so the popup is shown again later
                popupWindowRatings?.dismiss()
                val currentTime = System.currentTimeMillis()
                editor.putLong("InstallTime", currentTime)
                editor.apply()
            }

            ratingSubmitBtn.setOnClickListener(object : View.OnClickListener {

                override fun onClick(v: View) {

                    // The star value is truncated to a whole number, so 3.5 stars is stored and
                    // compared as 3.
                    val rating = ratingBar.rating.toInt()
                    popupWindowRatings?.dismiss()

                    editor.putBoolean("isRatingSubmitted", true)
                    editor.putLong("ratingSubmittedDate", System.currentTimeMillis())

                    // The rating is saved as "rating", which ratingInit uses to ask again after an
                    // interval when it was low. Ratings at or above the remote maximum open the
                    // store page.
                    editor.putInt("rating", rating)
                    if (rating >= ratingMaxValue) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + applicationContext.packageName)))
                    } else {
                        Toast.makeText(this@ParentMainActivity, "Thank you for your support!", Toast.LENGTH_SHORT).show()
                    }

                    editor.apply()
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Unlike the other popups this is not wrapped in a try, and the visibility flag is set before
     * anything is built, so ratingsPopup is blocked from the first line on.
     */
    private fun appUpdatePopup() {

        isUpdatePopupVisible = true

        val size = Point()
        windowManager.defaultDisplay.getSize(size)

        val x = size.x
        val inflater = LayoutInflater.from(applicationContext)
        val view = inflater.inflate(R.layout.app_update_layout, null)
        popupWindowUpdate = PopupWindow(view, x - DataHelper.toDip(this, 80F).toInt(), LinearLayout.LayoutParams.WRAP_CONTENT)

        popupWindowUpdate!!.isFocusable = true
        popupWindowUpdate!!.isTouchable = true
        popupWindowUpdate!!.isOutsideTouchable = true
        popupWindowUpdate!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popupWindowUpdate!!.showAtLocation(lytParent, Gravity.CENTER, 0, 0)

        val container: View

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            container = popupWindowUpdate!!.contentView.parent.parent as View
        } else {
            container = popupWindowUpdate!!.contentView.parent as View
        }

        val p = container.layoutParams as WindowManager.LayoutParams
        p.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
        p.dimAmount = 0.6f
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.updateViewLayout(container, p)

        val updateNowBtn = view.findViewById<Button>(R.id.update_now)
        val laterBtn = view.findViewById<Button>(R.id.maybe_later)

        // Both buttons dismiss the popup and clear the visibility flag; only "update now" opens
        // the app's store page.
        updateNowBtn.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {
                popupWindowUpdate?.dismiss()
                isUpdatePopupVisible = false
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + applicationContext.packageName)))
            }
        })

        laterBtn.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {
                popupWindowUpdate?.dismiss()
                isUpdatePopupVisible = false
            }
        })

    }

    /**
     * Saves the picked child and resets the route to the first tracker, then lets setChildInfo
     * reload if the child changed. An out-of-range position throws before the popup is dismissed
     * and is logged.
     */
    fun updateChildPosition(position: Int) {

        try {

            DataHelper.setDefaultsInt(this, "childPosition", position)
            DataHelper.setDefaultsInt(this, "routePosition", 0)
            setChildInfo(arrUserMeta?.get(position))
            if (popupWindow != null)
                popupWindow?.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
            Crashlytics.logException(e)
        }

    }

    /**
     * The first call creates the vertical list and its adapter; later calls give the existing
     * adapter the new list and refresh it.
     */
    private fun initView() {

        try {
            if (mTimeLineAdapter == null) {
                recyclerView.setLayoutManager(LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false))
                recyclerView.setHasFixedSize(true)
                mTimeLineAdapter = TimeLineAdapter(mDataList)
                recyclerView.setAdapter(mTimeLineAdapter)

            } else {
                mTimeLineAdapter!!.setDataList(mDataList)
                mTimeLineAdapter!!.notifyDataSetChanged()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Crashlytics.logException(e)
        }

    }

    /**
     * Wires the side menu. Like onCreate, all handlers share one analytics bundle, so each log
     * carries only the event name set just before it.
     */
    private fun initNavigationMenu() {

        val bundle = Bundle()

        txtAbout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                bundle.putString("button_events", "aboutParent")
                (application as AnalyticsApplication).logEvent("neotrack_button_events", bundle)
                val intent = Intent(this@ParentMainActivity, AboutUsActivity::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_right)
            }
        })
        txtOffers.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(this@ParentMainActivity, OffersActivity::class.java)
                slidingRootNav!!.closeMenu()
                val activityOptions = ActivityOptions.makeSceneTransitionAnimation(this@ParentMainActivity)
                startActivity(intent, activityOptions.toBundle())
            }
        })
        txtMyProfile.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                bundle.putString("button_events", "profileParent")
                (application as AnalyticsApplication).logEvent("neotrack_button_events", bundle)
                slidingRootNav!!.closeMenu()

                // The compound test reduces to DataHelper.arrUserMeta being set: then the profile
                // opens online or offline. Without it, online users get a wait message and offline
                // users get the banner shake.
                if (DataHelper.checkInternetConnection(this@ParentMainActivity) && DataHelper.arrUserMeta != null || !DataHelper.checkInternetConnection(this@ParentMainActivity) && DataHelper.arrUserMeta != null) {
                    val intent = Intent(this@ParentMainActivity, ProfileActivity::class.java)
                    startActivity(intent)
                } else if (DataHelper.checkInternetConnection(this@ParentMainActivity) && DataHelper.arrUserMeta == null) {
                    Toast.makeText(this@ParentMainActivity, "Please wait profile loading..", Toast.LENGTH_SHORT).show()
                } else {
                    doAnimation()
                }
            }
        })
        txtMyAttendance.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                slidingRootNav?.closeMenu()
                val intent = Intent(this@ParentMainActivity, AttendanceActivity::class.java)
                startActivity(intent)
            }
        })
        txtGuardian.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                slidingRootNav?.closeMenu()
                if (DataHelper.checkInternetConnection(this@ParentMainActivity)) {
                    val intent = Intent(this@ParentMainActivity, GuardiansActivity::class.java)
                    startActivity(intent)
                } else {
                    doAnimation()
                }

            }
        })
        changePasssword.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                slidingRootNav!!.closeMenu()
                val intent = Intent(this@ParentMainActivity, ChangePasswordActivity::class.java)
                startActivity(intent)
            }
        })
        txtNotifications.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                bundle.putString("button_events", "notificationsParent")
                (application as AnalyticsApplication).logEvent("neotrack_button_events", bundle)
                slidingRootNav!!.closeMenu()
                val intent = Intent(this@ParentMainActivity, NotificationActivity::class.java)
                startActivity(intent)
            }
        })
        txtDashboard.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                bundle.putString("button_events", "dashboardParent")
                (application as AnalyticsApplication).logEvent("neotrack_button_events", bundle)
                closeSidePanel()
            }
        })
        txtContactUs.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                bundle.putString("button_events", "contactusParent")
                (application as AnalyticsApplication).logEvent("neotrack_button_events", bundle)
                val intent = Intent(this@ParentMainActivity, ContactUsActivity::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_right)
            }
        })
        btnLogout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                bundle.putString("button_events", "logoutParent")
                (application as AnalyticsApplication).logEvent("neotrack_button_events", bundle)
                // Logout needs a connection: online it closes the menu, shows progress and sends
                // the request with logoutResponse as the reply method; offline it closes the panel
                // and shakes the banner.
                if (DataHelper.checkInternetConnection(this@ParentMainActivity)) {
                    slidingRootNav?.closeMenu()
                    showProgressMain()
                    RequestManager.logout(this@ParentMainActivity, "logoutResponse", DataHelper.getDefaults(this@ParentMainActivity, "authToken"))
                } else {
                    closeSidePanel()
                    doAnimation()
                }
            }
        })
        // Hides every hint from both the first-run and overlay sets, resets counter, and restarts
        // the overlay sequence at the child switch step; later overlay taps advance from there.
        help.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                bundle.putString("button_events", "helpParent")
                (application as AnalyticsApplication).logEvent("neotrack_button_events", bundle)

                val verticalAnimation = DataHelper.verticalAnimation()

                vehicle_layoutHelp.visibility = View.GONE
                moreOptionsLayoutHelp.visibility = View.GONE
                notificationLayoutHelp.visibility = View.GONE
                currentLocLayoutHelp.visibility = View.GONE
                child_layout.visibility = View.GONE
                vehicle_layout.visibility = View.GONE
                moreOptionsLayout.visibility = View.GONE
                notificationLayout.visibility = View.GONE
                currentLocLayout.visibility = View.GONE
                counter = 0
                overlayLayout.visibility = View.VISIBLE
                child_layoutHelp.visibility = View.VISIBLE
                childChangeArrowHelp.startAnimation(verticalAnimation)
                slidingRootNav?.closeMenu()
            }
        })

        // The avatar shows until setChildInfo's photo request completes.
        imgChildImage.setImageResource(R.drawable.avatar)
    }

    /**
     * On a "success" status it clears stored defaults, writes the device id back from ANDROID_ID,
     * clears the database, empties the token, closes this task's activities and opens the login
     * screen. JSONObject.get throws when "status" is missing, which lands in the catch and shows
     * the error toast. The progress overlay is hidden in every case.
     */
    fun logoutResponse(response: String, type: String) {

        try {
            val objResponse = JSONObject(response)

            if (objResponse.get("status") != null && objResponse.get("status") == "success") {
                DataHelper.clearDefaults(this)
                // Stored after clearDefaults, so the device id is the one value that remains after
                // logout.
                DataHelper.setDefaults(this, "DeviceId", Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID))
                DatabaseHelper.clearDatabase(this)
                slidingRootNav!!.closeMenu()
                DataHelper.setDefaults(this, "authToken", "")

                finishAffinity()

                startActivity(Intent(this, LoginWithMobileActivity::class.java))
            } else {
                Toast.makeText(this, "Error While Logout!", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
            Toast.makeText(this, "Error While Logout!", Toast.LENGTH_LONG).show()
        }

        hideProgressMain()
    }

    fun showProgressMain() {

        // Guards against the view lookup returning null when the layout does not contain the
        // overlay.
        if (lytProgressMain != null) {
            lytProgressMain!!.visibility = View.VISIBLE
        }

    }

    fun hideProgressMain() {

        if (lytProgressMain != null) {
            lytProgressMain!!.visibility = View.GONE
        }
    }


    override fun onNothingSelected(parent: AdapterView<*>?) {

    }


    /**
     * Handles a route chosen in the spinner: resets trip mode, persists routePosition, and reloads
     * the map only when the tracker's clientId differs from routeId. Every call also resets the
     * ETA area to empty and moves the seekbar back to 0, and exceptions are logged to Crashlytics.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        try {
            val bundle = Bundle()
            bundle.putString("button_events", "busSwitchBtn")
            (application as AnalyticsApplication).logEvent("neotrack_button_events", bundle)
            DataHelper.offTrip = false

            txtLoading.text = "Drawing route please wait..."

            val vibrationAnimation = DataHelper.alphaAnimationInfinite()

            switchColor.setImageDrawable(applicationContext.resources.getDrawable(R.drawable.circle_offtrip))

            switchColor.startAnimation(vibrationAnimation)

            if (view != null) {
                // Only the row view that was selected gets the highlighted bus icon.
                val imgBus = view.findViewById<ImageView>(R.id.imgBus)

                if (imgBus != null) {
                    imgBus.setImageResource(R.drawable.school_bus_select)
                }
            }

            trackAdapter?.setSelectedPositionValue(position)

            DataHelper.setDefaultsInt(this, "routePosition", position)

            val childTrackerDetails = trackAdapter?.childTrackerDetails
            // trackAdapter is created in setChildInfo before this listener is attached, so it is
            // set whenever this runs. position indexes that adapter's tracker list.
            val trackerDetails = childTrackerDetails!![position]

            if (setConstraint) {
                setConstraint()
            }

            if (routeId != trackerDetails.clientId) {
                mapFragment.zoomLevelChanged = false

                routeId = trackerDetails.clientId
                txtSpinnerTitle!!.text = trackerDetails.name

                mapFragment.clearMap()

                // Online reloads show progress and pass true as the last argument; offline reloads
                // shake the banner and pass false.
                if (DataHelper.checkInternetConnection(this)) {

                    showProgressMain()

                    mapFragment.loadData(this, userId, routeId, -1, true)
                } else {
                    doAnimation()
                    mapFragment.loadData(this, userId, routeId, -1, false)
                }
            }

            eta(arrayOf(), "", 1,"")

            seekbar_text.text = "00:00"
            // Setting progress to 0 fires onProgressChanged only when the progress was not already
            // 0.
            seekBarParent.setProgress(0)
        } catch (e: Exception) {
            Crashlytics.logException(e)
            e.printStackTrace()
        }


    }

    /**
     * An empty list shows the empty area, optionally with the remote daily image; a non-empty list
     * is turned into timeline rows of message and time and shown in the list.
     */
    fun notifications(notifications: Array<Notifications.NotificationsData>, bannerMsg: String) {
        try {
            val size = notifications.size

            if (size == 0) {
                recyclerView.visibility = View.GONE
                lytNotificationsEmpty.visibility = View.VISIBLE

                // The image is requested only while the remote flag is on and no earlier load has
                // succeeded; with the flag on and the image already loaded, the empty area is left
                // unchanged.
                if(FirebaseConfig.showDailyImage && !dailyImageLoaded){
                    Glide.with(this).load(FirebaseConfig.dailyImageUrl).signature(Key { messageDigest -> messageDigest.update(System.currentTimeMillis().toString().toByteArray()) }).error(R.drawable.neo_large_icon1).placeholder(R.drawable.neo_large_icon1).centerCrop().listener(object : RequestListener<String, GlideDrawable> {

                        // On failure the banner message replaces the text when non-empty and the
                        // fallback image view is shown; returning false lets Glide still apply its
                        // error drawable.
                        override fun onException(e: java.lang.Exception?, model: String?, target: Target<GlideDrawable>?, isFirstResource: Boolean): Boolean {

                            if(bannerMsg.isNotEmpty()) {
                                lytNotificationsEmptyMessage.text = bannerMsg
                            }

                            lytNotificationsEmptyImage.visibility = View.GONE
                            lytNotificationsImage.visibility = View.VISIBLE

                            dailyImageLoaded = false
                            return false
                        }

                        // On success a greeting replaces the text when non-empty and the loaded
                        // image view is shown; returning false lets Glide set the image on the
                        // target itself.
                        override fun onResourceReady(resource: GlideDrawable?, model: String?, target: Target<GlideDrawable>?, isFromMemoryCache: Boolean, isFirstResource: Boolean): Boolean {

                            val greetingsMsg = DataHelper.greetings()

                            if(greetingsMsg.isNotEmpty()) {
                                lytNotificationsEmptyMessage.text = greetingsMsg
                            }

                            lytNotificationsEmptyImage.visibility = View.VISIBLE
                            lytNotificationsImage.visibility = View.GONE

                            dailyImageLoaded = true
                            return false
                        }
                    }).into(lytNotificationsEmptyImage)
                } else if(!FirebaseConfig.showDailyImage){
                    if(bannerMsg.isNotEmpty()) {
                        lytNotificationsEmptyMessage.text = bannerMsg
                    }

                    lytNotificationsEmptyImage.visibility = View.GONE
                    lytNotificationsImage.visibility = View.VISIBLE
                }

            } else {
                mDataList = ArrayList()

                for (data in notifications) {
                    mDataList.add(TimeLineModel(data.msg, data.time))
                }

                if (this.mDataList.size > 0) {
                    recyclerView.visibility = View.VISIBLE
                    lytNotificationsEmpty.visibility = View.GONE
                    initView()
                } else {
                    recyclerView.visibility = View.GONE
                    lytNotificationsEmpty.visibility = View.VISIBLE
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Crashlytics.logException(e)
        }

    }

    /**
     * An empty array shows the empty progress layout with etaEmptyMessage when non-empty.
     * Otherwise eta[0] drives the start and middle points and, when present, eta[1] the end point;
     * tripType 1 starts at the parking icon and ends at the school, any other value the reverse. A
     * covered value that is not a number throws and is logged.
     */
    fun eta(eta: Array<RouteTrack.Eta>, startTime: String, tripType:Int, etaEmptyMessage: String) {

        try {
            val vibrationAnimation = DataHelper.alphaAnimationInfinite()

            val size = eta.size

            if (size == 0) {
                lytProgressEmpty.visibility = View.VISIBLE
                lytProgress.visibility = View.GONE

                if(etaEmptyMessage.isNotEmpty()) {
                    lytProgressEmptyMessage.text = etaEmptyMessage
                }

                switchColor.visibility = View.VISIBLE

                switchColor.setImageDrawable(applicationContext.resources.getDrawable(R.drawable.circle_ontrip))

                switchColor.startAnimation(vibrationAnimation)
            } else {

                switchColor.visibility = View.VISIBLE

                switchColor.setImageDrawable(applicationContext.resources.getDrawable(R.drawable.circle_offtrip))

                switchColor.startAnimation(vibrationAnimation)

                imgStart.setImageResource(if(tripType == 1) R.drawable.parking_icn else R.drawable.school_icn)

                lytProgress.visibility = View.VISIBLE
                lytProgressEmpty.visibility = View.GONE

                // Covered values are parsed as float percentages. Example: eta[0] covered "100"
                // turns the middle icon into the home icon; "99.9" leaves it as it was.
                val progress = eta.first().getCovered()
                val percentage = java.lang.Float.parseFloat(progress)
                val startTripTime = DataHelper.convertTimeStampToDate(startTime, "hh:mm a")

                val destinationTime: String
                if (eta[0].getTime() != null) {
                    destinationTime = DataHelper.convertTimeStampToDate(eta[0].getTime()!!, "hh:mm a")
                } else {
                    destinationTime = ""
                }

                txtStartProgressTime.setText(startTripTime)
                txtMiddleProgressTime.setText(destinationTime)

                if (percentage == 100f) {
                    imgMiddle.setImageResource(R.drawable.home_icn)
                }

                if (eta.size > 1) {

                    // The end icon is coloured only at exactly 100 percent. Example: with tripType
                    // 1 and eta[1] covered "40.5" it shows the grey school icon.
                    val endTripPercentage = java.lang.Float.parseFloat(eta[1].getCovered())

                    if(tripType == 1){
                        imgEnd.setImageResource(if (endTripPercentage != 100f) R.drawable.school_icn_grey else R.drawable.school_icn)
                    } else{
                        imgEnd.setImageResource(if (endTripPercentage != 100f) R.drawable.parking_icn_grey else R.drawable.parking_icn)
                    }

                    var endTime = ""

                    if (eta[1].getTime() != null) {
                        endTime = DataHelper.convertTimeStampToDate(eta[1].getTime()!!, "hh:mm a")
                    }

                    txtEndProgressTime.setText(endTime)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Crashlytics.logException(e)
        }

    }

    /**
     * Returns false so the drag view still receives the touch after the side menu is closed.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        closeSidePanel()
        return false
    }

    fun closeSidePanel() {

        if (slidingRootNav != null) {

            if (slidingRootNav!!.isMenuOpened) {
                slidingRootNav!!.closeMenu()
            }

        }
    }

    /**
     * Anchors the dashed line's top to the bottom of the route spinner, clears the one-shot flag,
     * and sets the spinner width to half of DataHelper.screenWidth.
     */
    private fun setConstraint() {
        val constraintSet = ConstraintSet()
        constraintSet.clone(lytConstraint)

        constraintSet.connect(dashLine.getId(), ConstraintSet.TOP, lytSpinner.getId(), ConstraintSet.BOTTOM)
        constraintSet.applyTo(lytConstraint)

        setConstraint = false
        lytSpinner.layoutParams.width = DataHelper.screenWidth / 2
    }

    override fun onBackPressed() {

        // Exits only if the previous back press was under 3000 ms ago. lastBackPressTime starts at
        // 0, so the first press always shows the toast. Example: presses at t and t+2500 exit;
        // presses at t and t+3500 each show the toast again.
        if (lastBackPressTime + 3000 > System.currentTimeMillis()) {
            super.onBackPressed()
            // finishAffinity also finishes the activities below this one in the same task.
            finishAffinity()
        } else {
            Toast.makeText(this, "Press again to exit", Toast.LENGTH_SHORT).show()
        }

        // Recorded after every press, including the one that exits.
        lastBackPressTime = System.currentTimeMillis()
    }

    /**
     * Exceptions from releasing the network receiver are logged to Crashlytics instead of thrown.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            networkManager.destroyReceiver()
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }

    }

    /**
     * onResume and onPause report the foreground state to the map fragment; any exception from the
     * fragment is logged to Crashlytics rather than thrown.
     */
    override fun onResume() {

        super.onResume()
        try {
            mapFragment.appComesForeground(true)
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }

    }

    override fun onPause() {

        super.onPause()
        try {
            mapFragment.appComesForeground(false)
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }

    }

}
