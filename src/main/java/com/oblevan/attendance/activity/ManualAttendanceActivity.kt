/*
 * Lets a staff member choose a class and section, load its students and mark each one's attendance
 * for today, exchanging JSON with the server through RequestManager. Each request passes the name
 * of the method in this class that handles its reply. The profile reply sets userId and triggers
 * the class-list request, and the class and section spinners set className, section and
 * showSubmit. The "Get" button loads the students into the two adapters, and btnSubmit reads both
 * of them back. Because btnSubmit depends on those adapters, a details reply must arrive before a
 * submit can work.
 */
package com.oblevan.attendance.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.view.animation.CycleInterpolator
import android.view.animation.TranslateAnimation
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast

import com.crashlytics.android.Crashlytics
import com.google.gson.GsonBuilder
import com.oblevan.attendance.R
import com.oblevan.attendance.model.AttendanceDetails
import com.oblevan.attendance.model.AttendanceInfo
import com.oblevan.attendance.model.UserMeta
import com.oblevan.attendance.model.adapter.ManualAttendanceListAdapter
import com.oblevan.attendance.model.adapter.ManualAttendanceListUndefAdapter
import com.oblevan.attendance.model.helper.DataHelper
import com.oblevan.attendance.model.helper.DatabaseHelper
import com.oblevan.attendance.model.helper.NetworkManager
import com.oblevan.attendance.model.helper.RequestManager
import com.yarolegovich.slidingrootnav.SlidingRootNav
import com.yarolegovich.slidingrootnav.SlidingRootNavBuilder

import java.util.ArrayList
import java.util.Calendar

import kotlinx.android.synthetic.main.activity_manual_attendance.*
import kotlinx.android.synthetic.main.menu_left_drawer.*

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ManualAttendanceActivity : AppCompatActivity() {

    /**
     * Set to true only after a successful profile reply. It decides whether the delayed start
     * block shows the spinner, and it stops networkStatus from asking for the profile again.
     */
    private var isProfileLoaded: Boolean = false
    private var slidingRootNav: SlidingRootNav? = null
    private lateinit var networkManager: NetworkManager
    private var manualAdapter: ManualAttendanceListAdapter? = null
    private var undefManualAdap: ManualAttendanceListUndefAdapter? = null
    /**
     * Stays empty until profileResponse fills it, so any request built before then sends an empty
     * staffId.
     */
    private var userId = ""
    /**
     * className and section are written by the spinner selection listeners and read when the
     * details and submit requests are built.
     */
    var className = ""
    var section = ""
    /**
     * Holds the date label text as built in onCreate, and dateChanged compares the label against
     * it.
     */
    private var today = ""
    /**
     * True only when the selected section appears in that class's hasAccess array.
     * AttendanceDetailsResponse reads it to decide whether btnSubmit is shown.
     */
    var showSubmit = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manual_attendance)
        DataHelper.appContext = this
        networkManager = NetworkManager(this)
        networkManager.init()
        // Runs after 1000 ms, by which time the inject() call below has already added the drawer
        // layout, so the drawer views that initNavigationMenu wires up exist.
        Handler().postDelayed({ initNavigationMenu()
            if (DataHelper.checkInternetConnection(this@ManualAttendanceActivity)) {
                if (!isProfileLoaded) progressManualAttendance.visibility = View.VISIBLE
            } else {
                noNetwork.visibility = View.VISIBLE
            }
        }, 1000)
        // Adds menu_left_drawer as the sliding menu behind the content, and withSavedState
        // restores whether the menu was open.
        slidingRootNav = SlidingRootNavBuilder(this)
                .withToolbarMenuToggle(toolbar)
                .withRootViewScale(0.85f)
                .withDragDistance(270)
                .withContentClickableWhenMenuOpened(true)
                .withSavedState(savedInstanceState)
                .withMenuLayout(R.layout.menu_left_drawer)
                .inject()
        txtAppVersion.text = "Version 6.0"
        manualAttendanceList.setHasFixedSize(true)
        manualAttendanceList.layoutManager = LinearLayoutManager(this)

        manualAttendanceListUndef.setHasFixedSize(true)
        manualAttendanceListUndef.layoutManager = LinearLayoutManager(this)

        // Tapping the page content or the list area closes the drawer if it is open.
        manualAttendance.setOnClickListener { closeSidePanel() }
        scrollview.setOnClickListener { closeSidePanel() }

        btnSubmit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Both adapters are assigned only in a successful AttendanceDetailsResponse, so
                // this handler relies on that reply having arrived. The two lists are joined so
                // that one payload covers every student.
                val data = manualAdapter!!.getData()
                data.addAll((undefManualAdap!!.getData()))
                val token = DataHelper.getDefaults(this@ManualAttendanceActivity, "authToken")
                // Students already marked still go into jsonArray, but one student left at "0"
                // makes submit false and nothing is sent. For example, statuses "1", "0", "2" put
                // two entries in jsonArray, then show the toast instead of a request.
                var submit = true
                val jsonArray = JSONArray()
                val obj = JSONObject()
                // A status of "0" means the student has not been marked yet
                for (i in data.indices) {
                    if (!data[i].status.equals("0")) {
                        val studentObj = JSONObject()
                        studentObj.put("studentId", data[i].studentId)
                        studentObj.put("status", data[i].status)
                        jsonArray.put(studentObj)
                    } else {
                        submit = false
                    }
                }
                if (submit) {
                    // This has the same fields as requestAttendanceDetails plus data, except
                    // operationId, which is 2 here and 1 there.
                    obj.put("appType", 6)
                    obj.put("requestId", 103)
                    obj.put("operationId", 2)
                    obj.put("type", 1)
                    obj.put("staffId", userId)
                    obj.put("className", className)
                    obj.put("section", section)
                    obj.put("data", jsonArray)
                    progressManualAttendance.visibility = View.VISIBLE
                    // The callback name matches attendanceSubmitResponse below.
                    RequestManager.attendance(this@ManualAttendanceActivity, "attendanceSubmitResponse", obj.toString(), token)
                } else {
                    Toast.makeText(this@ManualAttendanceActivity, "Mark attendance for all the students", Toast.LENGTH_SHORT).show()
                }

            }
        })

        // The label adds 1 to the month because Calendar.MONTH counts from 0.
        val cal = Calendar.getInstance()
        val year = cal.get(Calendar.YEAR)
        val month = cal.get(Calendar.MONTH)
        val day = cal.get(Calendar.DAY_OF_MONTH)

        todateAtt.text = "Date : " + day.toString() + "-" + (month + 1) + "-" + year
        // The label text is kept as a snapshot for the comparison in dateChanged.
        today = todateAtt.text.toString()
        submitAtt.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                requestAttendanceDetails()
            }
        })
    }

    /**
     * When todateAtt no longer shows the date captured in onCreate, this hides the list, the
     * second row and the submit button, so only today's attendance can be viewed and sent; it
     * restores them when the dates match again.
     */
    fun dateChanged() {
        if (today != todateAtt.text.toString()) {
            btnSubmit.visibility = View.GONE
            scrollview.visibility = View.GONE
            row_2.visibility = View.GONE
        } else {
            btnSubmit.visibility = View.VISIBLE
            scrollview.visibility = View.VISIBLE
            row_2.visibility = View.VISIBLE
        }
    }

    /**
     * Reports whether the submit button is currently shown.
     */
    fun getVisibility(): Boolean {
        return (btnSubmit.visibility == View.VISIBLE)
    }

    /**
     * JSONObject.get throws JSONException when "message" is absent, and that exception leaves this
     * method as declared. Either way the spinner is already hidden.
     */
    @Throws(JSONException::class)
    fun attendanceSubmitResponse(response: String, type: String) {
        progressManualAttendance.visibility = View.GONE
        val obj = JSONObject(response)
        if (obj.get("message") != null) {
            // Only an exact "Success" hides the button, which keeps the same list from being sent
            // twice. The message is shown as a toast in every case.
            if (obj.get("message") == "Success") {
                btnSubmit.visibility = View.GONE
            }
            Toast.makeText(this, obj.get("message").toString(), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Builds the operationId 1 request for the student list of the currently selected className
     * and section. Failures while building it are logged, not shown.
     */
    fun requestAttendanceDetails() {
        try {
            progressManualAttendance.visibility = View.VISIBLE
            val obj = JSONObject()
            obj.put("appType", 6)
            obj.put("requestId", 103)
            obj.put("operationId", 1)
            obj.put("staffId", userId)
            obj.put("className", className)
            obj.put("section", section)
            obj.put("type", 1)
            val token = DataHelper.getDefaults(this, "authToken")
            RequestManager.attendance(this, "AttendanceDetailsResponse", obj.toString(), token)
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }


    }

    /**
     * Fills both student lists from the reply. On a non-success status the scroll area is made
     * visible and the spinner hidden, but the adapters keep their previous contents.
     */
    fun AttendanceDetailsResponse(response: String, type: String) {
        try {
            scrollview.visibility = View.VISIBLE
            progressManualAttendance.visibility = View.GONE
            val gson = GsonBuilder().create()
            val attDetails = gson.fromJson(response, AttendanceDetails::class.java)
            // Both spellings of the status are accepted as success.
            if (attDetails.status != null && (attDetails.status == "success" || attDetails.status == "sucess")) {
                emptyLayout.visibility = View.GONE
                row_2.visibility = View.VISIBLE
                recyclerScrollviewUndef.visibility = View.VISIBLE
                recyclerScrollview.visibility = View.VISIBLE
                // The button starts from the section access check and can still be hidden by the
                // loop below.
                if (showSubmit) {
                    btnSubmit.visibility = View.VISIBLE
                } else {
                    btnSubmit.visibility = View.GONE
                }
                val data = attDetails.data
                val defaultDataList = ArrayList<AttendanceDetails.Data>()
                val definedData = ArrayList<AttendanceDetails.Data>()
                for (i in data.indices) {
                    // Students with autoStatus "1" go to manualAttendanceList under the txtdef
                    // label. All others go to manualAttendanceListUndef.
                    if (data[i].autoStatus == "1") {
                        defaultDataList.add(data[i])
                    } else {
                        definedData.add(data[i])
                    }
                    // Attendance already marked for this student, so it can't be submitted again
                    if (!data[i].status.equals("0")) {
                        btnSubmit.visibility = View.GONE
                    }
                }


                // The txtdef label appears only when at least one student has autoStatus "1".
                if (defaultDataList.size > 0) {
                    txtdef.visibility = View.VISIBLE
                } else {
                    txtdef.visibility = View.GONE
                }
                undefManualAdap = ManualAttendanceListUndefAdapter(this, definedData)
                manualAttendanceListUndef.adapter = undefManualAdap
                manualAdapter = ManualAttendanceListAdapter(this, defaultDataList)
                manualAttendanceList.adapter = manualAdapter
            }

        } catch (e: Exception) {
            Crashlytics.logException(e)
        }


    }

    /**
     * Handles the profile reply. A timeout or an unavailable service shows a banner and asks again
     * after 5000 ms, and this repeats for as long as those replies keep coming.
     */
    fun profileResponse(response: String, type: String) {
        progressManualAttendance.visibility = View.GONE
        // A timeout is the exact text "Request Timeout"; an unavailable service is any reply
        // containing "Service Unavailable".
        val isTimeout = response == "Request Timeout"
        if (isTimeout || response.contains("Service Unavailable")) {
            noNetwork.visibility = View.VISIBLE
            noNetworkMsg.text = "Slow connection. Fetching data from server..."
            Handler().postDelayed({
                val token = DataHelper.getDefaults(this, "authToken")
                RequestManager.profile(this, "profileResponse", token)
            }, 5000)
        } else {
            try {
                val gson = GsonBuilder().create()
                val meta = gson.fromJson(response, UserMeta::class.java)
                if (meta.status != null && (meta.status == "success" || meta.status == "sucess")) {
                    isProfileLoaded = true
                    val userMeta = meta.data
                    val arrUserMeta = userMeta.userMetaDetails
                    DataHelper.arrUserMeta = arrUserMeta
                    // Only the first userMetaDetails entry is used. An empty array throws here,
                    // and the catch below turns that into the retry toast.
                    txtName.text = (arrUserMeta)[0].userProfile.parentName
                    userId = (arrUserMeta)[0].userProfile.userid
                    // Requests the class list now that the staff id is known.
                    getAttendanceInfo(userId)

                    // The stored token is replaced only by a non-empty one from the reply.
                    if (userMeta.token != null) {
                        if (userMeta.token.length > 0) {
                            DataHelper.setDefaults(this, "authToken", userMeta.token)
                        }
                    }
                } else if (meta.message != null) {
                    Toast.makeText(this, meta.message, Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this, "Error While getting profile data", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                Toast.makeText(this, "Error While getting profile data.Please try again!!", Toast.LENGTH_LONG).show()
            }

        }
    }

    /**
     * requestId 102 asks for the classes and sections available to this staff id, and the reply
     * goes to AttendancInfoResponse.
     */
    fun getAttendanceInfo(userId: String) {
        try {
            progressManualAttendance.visibility = View.VISIBLE
            val obj = JSONObject()
            obj.put("appType", 6)
            obj.put("requestId", 102)
            obj.put("operationId", 1)
            obj.put("staffId", userId)
            val token = DataHelper.getDefaults(this, "authToken")
            RequestManager.attendance(this, "AttendancInfoResponse", obj.toString(), token)
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }


    }

    fun AttendancInfoResponse(response: String, type: String) {
        try {
            progressManualAttendance.visibility = View.GONE
            val attInfo: AttendanceInfo
            val gson = GsonBuilder().create()
            attInfo = gson.fromJson(response, AttendanceInfo::class.java)
            if (attInfo.status != null && (attInfo.status == "success" || attInfo.status == "sucess")) {
                // The empty placeholder stays visible until a details reply hides it.
                emptyLayout.visibility = View.VISIBLE
                val adapter: ArrayAdapter<String>
                val classNames = attInfo.data.classNames
                var labels = ArrayList<String>()
                for (i in classNames.indices) {
                    labels.add("Class " + classNames[i].className)
                }
                adapter = ArrayAdapter(this, R.layout.list_layout, R.id.listText, labels)
                classAtt.adapter = adapter
                // Choosing a class stores its name and rebuilds the section spinner from the same
                // class entry.
                classAtt.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        className = classNames[position].className
                        // sections and hasAccess are read from the class entry at the same
                        // position as the chosen label.
                        val sections = attInfo.data.classNames[position].section
                        var hasAccess = arrayOf<String>()
                        hasAccess = attInfo.data.classNames[position].hasAccess

                        // labels is given a new list, so the class spinner's adapter keeps its own
                        // labels.
                        labels = ArrayList()
                        for (i in sections.indices) {
                            labels.add("Section " + sections[i])
                        }
                        val sectionAdapter: ArrayAdapter<String>
                        sectionAdapter = ArrayAdapter(this@ManualAttendanceActivity, R.layout.list_layout, R.id.listText, labels)
                        sectionAtt.adapter = sectionAdapter
                        sectionAtt.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                                section = sections[position]
                                // Submitting is only allowed for sections the staff member has access to
                                showSubmit = false
                                // Stops at the first match. For hasAccess ["A","B"] and section
                                // "B", i=0 gives false and i=1 gives true. An empty hasAccess
                                // leaves showSubmit false.
                                for (i in hasAccess.indices) {
                                    showSubmit = hasAccess[i] == section
                                    if (showSubmit) break
                                }
                                // Hides the previous section's students so they cannot be
                                // submitted under the newly chosen section.
                                row_2.visibility = View.GONE
                                btnSubmit.visibility = View.GONE
                                scrollview.visibility = View.GONE
                            }

                            override fun onNothingSelected(parent: AdapterView<*>?) {

                            }
                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {

                    }
                }
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }


    }

    /**
     * On a "success" status this clears the stored preferences and local database, then closes
     * every activity in the task and opens the mobile login screen. Any other status, or a parse
     * failure, shows the error toast.
     */
    fun logoutResponse(response: String, type: String) {
        try {
            val obj = JSONObject(response)
            if (obj.get("status") != null && obj.get("status") == "success") {
                DataHelper.clearDefaults(this)
                // clearDefaults has just erased everything, so the device id is written back from
                // ANDROID_ID.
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

        // The spinner is hidden on every path, including failures.
        progressManualAttendance.visibility = View.GONE
    }


    /**
     * Shows or hides the offline banner. When a connection is present and the profile has not
     * loaded yet, it requests the profile, which starts the chain of requests above.
     */
    fun networkStatus(hasNetwork: Boolean) {
        noNetwork.visibility = if (!hasNetwork) View.VISIBLE else View.GONE
        if (hasNetwork) {
            if (!isProfileLoaded) {
                val token = DataHelper.getDefaults(this, "authToken")
                RequestManager.profile(this, "profileResponse", token)
            }
        } else {
            noNetworkMsg.text = "No internet connection!!"
        }
    }

    /**
     * Wires the drawer items. It runs from the delayed block in onCreate, after the menu layout
     * has been injected.
     */
    private fun initNavigationMenu() {
        txtAbout.setOnClickListener {
            val about_us_intent = Intent(this, AboutUsActivity::class.java)
            startActivity(about_us_intent)
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_right)
        }

        changePasssword.setOnClickListener {
            slidingRootNav!!.closeMenu()
            startActivity(Intent(this, ChangePasswordActivity::class.java))
        }

        txtDashboard.setOnClickListener { closeSidePanel() }

        txtContactUs.setOnClickListener {
            val contactus_intent = Intent(this, ContactUsActivity::class.java)
            startActivity(contactus_intent)
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_right)
        }

        // Logout is sent only when online. Offline, the drawer closes and the offline banner
        // shakes instead.
        btnLogout.setOnClickListener {
            if (DataHelper.checkInternetConnection(this)) {
                slidingRootNav?.closeMenu()
                progressManualAttendance.visibility = View.VISIBLE
                RequestManager.logout(this, "logoutResponse", DataHelper.getDefaults(this, "authToken"))
            } else {
                closeSidePanel()
                doAnimation()
            }
        }
    }

    /**
     * Does nothing before slidingRootNav exists or while the menu is already closed.
     */
    fun closeSidePanel() {
        if (slidingRootNav != null) {
            if (slidingRootNav!!.isMenuOpened) {
                slidingRootNav!!.closeMenu()
            }
        }
    }

    /**
     * CycleInterpolator(7) makes the 20 px horizontal move swing back and forth seven times within
     * 750 ms, which gives the shake.
     */
    private fun doAnimation() {
        try {

            val shake = CycleInterpolator(7f)
            val localAnimation = TranslateAnimation(0f, 20f, 0f, 0f)
            localAnimation.duration = 750
            localAnimation.interpolator = shake
            noNetwork.visibility = View.VISIBLE
            noNetwork.startAnimation(localAnimation)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


}
