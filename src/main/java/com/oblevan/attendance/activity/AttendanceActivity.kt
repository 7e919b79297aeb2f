/*
 * Lists attendance records for a chosen date range. On creation, both date labels are set to today
 * and an initial request is sent. The date pickers only rewrite the label text, and the submit
 * button re-reads those labels through getFromTo. reqAttendance converts the range to GMT
 * milliseconds, builds the JSON body and sends it with the stored auth token. It also shows a
 * progress overlay, which attendanceResponse hides before parsing the reply and binding a new
 * AttendanceListAdapter.
 */
package com.oblevan.attendance.activity

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.crashlytics.android.Crashlytics
import com.google.gson.GsonBuilder
import com.oblevan.attendance.R
import com.oblevan.attendance.model.Attendance
import com.oblevan.attendance.model.adapter.AttendanceListAdapter
import com.oblevan.attendance.model.helper.DataHelper
import com.oblevan.attendance.model.helper.RequestManager
import java.util.Calendar
import org.json.JSONObject

class AttendanceActivity : AppCompatActivity() {

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_attendance)

        findViewById<ImageButton>(R.id.btnBackAttendance).setOnClickListener {
            finish()
        }
        val c = Calendar.getInstance()
        val year = c[Calendar.YEAR]
        val month = c[Calendar.MONTH]
        val day = c[Calendar.DAY_OF_MONTH]
        // Calendar months are zero-based, so Calendar month 2 on day 5 is shown as "From :
        // 5-3-yyyy". getFromTo parses this exact label format.
        findViewById<TextView>(R.id.fromdateAtt).text = "From : $day-${month+1}-$year"
        findViewById<TextView>(R.id.todateAtt).text = "To : $day-${month + 1}-$year"
        getFromTo()

        findViewById<ImageView>(R.id.from).setOnClickListener {
            // The picker always opens at the date read in onCreate, not at the date currently
            // shown in the label.
            val datePickerDialog = DatePickerDialog(this,R.style.AlertDialogTheme,DatePickerDialog.OnDateSetListener { view, year , monthOfYear , dayOfMonth ->
                findViewById<TextView>(R.id.fromdateAtt).text = "From : $dayOfMonth-${monthOfYear + 1}-$year"
            },year,month,day)
            datePickerDialog.show()
        }

        findViewById<ImageView>(R.id.to).setOnClickListener{
            val datePickerDialog = DatePickerDialog(this, R.style.AlertDialogTheme,DatePickerDialog.OnDateSetListener { view, year , monthOfYear, dayOfMonth ->
                findViewById<TextView>(R.id.todateAtt).text = "To : $dayOfMonth-${monthOfYear + 1}-$year"
            },year,month,day)
            datePickerDialog.show()
        }

        // Submitting re-reads whatever the labels show, so picking dates alone sends nothing.
        findViewById<Button>(R.id.submitAtt).setOnClickListener { getFromTo() }

        val attendanceListAdap = findViewById<RecyclerView>(R.id.attendanceListAdap)
        attendanceListAdap.setHasFixedSize(true)
        attendanceListAdap.layoutManager = LinearLayoutManager(this)

    }
    fun getFromTo(){
        // The date labels have the form "From : d-m-yyyy" / "To : d-m-yyyy"
        val fromTime = findViewById<TextView>(R.id.fromdateAtt).text.split(": ")[1] + " 00:00:00"
        val toTime = findViewById<TextView>(R.id.todateAtt).text.split(": ")[1] + " 23:59:59"
        reqAttendance(fromTime,toTime)
    }

    fun reqAttendance(from:String, to:String){
        try {
            // The overlay stays visible until attendanceResponse hides it.
            findViewById<RelativeLayout>(R.id.lytProgressAttendance).visibility = View.VISIBLE
            val json = JSONObject()
            val convertedFrom = DataHelper.convertDateToGMTmillis(from)
            val convertedTo = DataHelper.convertDateToGMTmillis(to)
            json.put("from",convertedFrom)
            json.put("to",convertedTo)
            json.put("appType",2)
            json.put("requestId",103)
            json.put("operationId",5)

            // The token comes from the stored defaults under "authToken" and is passed apart from
            // the JSON body.
            val authToken = DataHelper.getDefaults(this, "authToken")

            val jsonString = json.toString()
            // The string argument matches the name of attendanceResponse below, so renaming one
            // requires renaming the other.
            RequestManager.attendance(this, "attendanceResponse", jsonString, authToken)
        }
        catch (e: Exception)
        {
            Crashlytics.logException(e)
        }
    }

    fun attendanceResponse(response: String,type:String){
        try {

            // The overlay is hidden before parsing, so it disappears even when the reply is
            // malformed or not a success.
            findViewById<RelativeLayout>(R.id.lytProgressAttendance).visibility = View.GONE

            val gson = GsonBuilder().create()

            val attendance = gson.fromJson(response,Attendance::class.java)

            // On any other status, the previous list stays on screen and no message is shown.
            if(attendance.status != null && attendance.status == "success"){
                val arrAttendance = attendance.data
                // The same list is kept in DataHelper.arrAttendance as well as being handed to the
                // adapter.
                DataHelper.arrAttendance = arrAttendance
                // pass the adapter to the recycler view
                val adapter = AttendanceListAdapter(this, arrAttendance)
                // Each successful reply replaces the adapter, so the old rows are dropped rather
                // than merged.
                findViewById<RecyclerView>(R.id.attendanceListAdap).adapter = adapter
            }
        }
        catch (e: Exception)
        {
            Crashlytics.logException(e)
        }
    }

}
