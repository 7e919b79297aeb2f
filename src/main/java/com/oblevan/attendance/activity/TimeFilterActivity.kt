/*
 * Lets the user pick a start and an end date-time and returns them as an activity result. The four
 * from/until date and time fields act as tabs. setSelection marks one as selected, shows either
 * the month grid or the hour/minute lists, and parses that field's text into the shared state:
 * selectedDate, hour, min and stage. Grid taps, list taps and AM/PM clicks then write back only
 * into the selected field. Apply parses all four fields into "yyyy-MM-dd HH:mm:ss" strings and
 * finishes only when the start is before the end.
 */
package com.oblevan.attendance.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.Window
import android.widget.TextView
import android.widget.Toast
import com.oblevan.attendance.R
import com.oblevan.attendance.model.adapter.CalendarAdapter
import com.oblevan.attendance.model.adapter.TimeAdapter
import kotlinx.android.synthetic.main.activity_time_filter.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class TimeFilterActivity : AppCompatActivity() {

    private var calendarAdapter: CalendarAdapter? = null
    /**
     * Six rows of seven days, enough for any month, since the 1st can fall on any weekday column.
     */
    private val daysCount = 42
    private var dateFormat: String? = null
    private val defaultDateFormat = "MMMM yyyy"
    /**
     * The month shown in the grid. The navigation buttons and goToCalenderDate change it in place,
     * while updateCalendar works on a clone so building the cells does not move it.
     */
    private val currentDate = Calendar.getInstance()
    private var minuteAdapter: TimeAdapter? = null
    private var hourAdapter: TimeAdapter? = null
    /**
     * min, hour and stage hold the time parts for whichever time field is selected, and updateTime
     * rebuilds that field's text from all three.
     */
    private var min: String = "01"
    private var hour: String = "12"
    private var stage: String = "AM"
    private var selectedDate = Date()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_time_filter)
        // Must run before updateCalendar, which formats the month header with dateFormat.
        loadDateFormat()
        assignClickHandlers()
        selectedDate = Date()
        updateCalendar()
        loadDateTime()
        // Runs last so that From date is the selected tab and the field texts are set once the
        // adapters exist.
        init()
    }

    private fun init() {
        try {
            txtFromDate.isSelected = true
            txtFromTime.isSelected = false
            txtUntilDate.isSelected = false
            txtUntilTime.isSelected = false
            lytCalender.visibility = View.VISIBLE
            lytTime.visibility = View.GONE
            // A tab separates the time from AM/PM. getTimeFromString and getFinalTime turn it into
            // a space before parsing with "hh:mm aa".
            txtFromTime.text = "12:01\tAM"
            txtUntilTime.text = "11:59\tPM"
            val simpleDateFormat = SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH)
            val date = simpleDateFormat.format(Date())
            txtFromDate.text = date
            txtUntilDate.text = date
        } catch (e: Exception) {

        }
    }

    private fun loadDateTime() {
        val minutes = getMinutes()
        val hours = getHours()
        minuteAdapter = TimeAdapter(this, android.R.layout.simple_spinner_item, minutes, true)
        hourAdapter = TimeAdapter(this, android.R.layout.simple_spinner_item, hours, false)
        lvMinutes.adapter = minuteAdapter
        lvHours.adapter = hourAdapter
        txtAM.isSelected = true
        // The tapped row's text is a value from getMinutes, such as "5", and is stored in min as
        // is before the adapter is told and redrawn.
        lvMinutes.setOnItemClickListener { parent, view, position, id ->
            updateTime((view as TextView).text.toString(), true)
            minuteAdapter?.minutes = min
            minuteAdapter?.notifyDataSetChanged()
        }

        lvHours.setOnItemClickListener({ parent, view, position, id ->
            updateTime((view as TextView).text.toString(), false)
            hourAdapter?.hour = hour
            hourAdapter?.notifyDataSetChanged()
        })

    }

    /**
     * Only the picked part changes. The other part and the AM/PM come from the tapped field's
     * text, stored by getTimeFromString.
     */
    private fun updateTime(value: String, isMinute: Boolean) {
        if (isMinute) {
            min = value
        } else {
            hour = value
        }
        // If neither time field is selected, min or hour still change but no text is updated.
        if (txtFromTime.isSelected) {
            txtFromTime.text = (hour) + ":" + (min) + "\t" + stage
        } else if (txtUntilTime.isSelected) {
            txtUntilTime.text = (hour) + ":" + (min) + "\t" + stage
        }
    }

    private fun updateCalendar() {
        try {
            val cells = ArrayList<Date>()
            val calendar = currentDate.clone() as Calendar

            // Start the grid on the first day of the week that contains the 1st of the month
            calendar.set(Calendar.DAY_OF_MONTH, 1)
            // DAY_OF_WEEK runs from 1 (Sunday) to 7. If the 1st is a Wednesday (4), this gives 3,
            // so the grid starts on the Sunday three days earlier.
            val monthBeginningCell = calendar.get(Calendar.DAY_OF_WEEK) - 1
            calendar.add(Calendar.DAY_OF_MONTH, -monthBeginningCell)

            // Forty-two consecutive days from that Sunday cover the whole month plus the leading
            // and trailing days of the neighbouring months.
            while (cells.size < daysCount) {
                cells.add(calendar.time)
                calendar.add(Calendar.DAY_OF_MONTH, 1)
            }

            calendarAdapter = CalendarAdapter(this, cells, currentDate.time)
            // A new adapter is built on every call, so the selected day is copied in to keep its
            // highlight across month changes.
            calendarAdapter!!.selectedDate = selectedDate
            calendarGrid.adapter = calendarAdapter

            val sdf = SimpleDateFormat(dateFormat, Locale.ENGLISH)
            calendar_date_display.text = sdf.format(currentDate.time)
        } catch (e: Exception) {

        }
    }

    private fun loadDateFormat() {
        // A null attribute set makes this read only from the theme. When the theme leaves
        // dateFormat unset the code falls back to "MMMM yyyy".
        val ta = obtainStyledAttributes(null, R.styleable.CalendarView)
        try {
            dateFormat = ta.getString(R.styleable.CalendarView_dateFormat)
            if (dateFormat == null)
                dateFormat = defaultDateFormat
        } catch (e: Exception) {

        } finally {
            ta.recycle()
        }
    }


    private fun assignClickHandlers() {


        calendar_next_button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Calendar.add rolls the year over, so December goes to January of the next year.
                currentDate.add(Calendar.MONTH, 1)
                updateCalendar()
                calendarAdapter?.selectedDate = selectedDate
            }

        })
        calendar_prev_button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                currentDate.add(Calendar.MONTH, -1)
                updateCalendar()
                calendarAdapter?.selectedDate = selectedDate
            }
        })

        calendarGrid.setOnItemClickListener { parent, view, position, id ->
            val date = parent?.getItemAtPosition(position) as Date
            val simpleDateFormat = SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH)
            val dateText = simpleDateFormat.format(date)
            if (txtFromDate.isSelected) {
                txtFromDate.text = dateText
            } else if (txtUntilDate.isSelected) {
                txtUntilDate.text = dateText
            }
            selectedDate = date
            calendarAdapter?.selectedDate = selectedDate
            calendarAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Dispatches clicks by view id for the AM/PM toggles, the four field tabs, back and apply.
     */
    fun onClick(view: View) {
        if (view.id == R.id.txtAM) {
            stage = "AM"
            txtAM.isSelected = true
            txtPM.isSelected = false
            // stage is set first. setStageValue then rewrites the AM/PM suffix of the selected
            // time field only.
            setStageValue("AM")
        } else if (view.id == R.id.txtFromDate || view.id == R.id.txtFromTime || view.id == R.id.txtUntilDate || view.id == R.id.txtUntilTime) {
            setSelection(view)
        } else if (view.id == R.id.txtPM) {
            stage = "PM"
            setStageValue("PM")
            txtPM.isSelected = true
            txtAM.isSelected = false
        } else if (view.id == R.id.back) {
            finish()
        } else if (view.id == R.id.btnApply) {
            getFinalTime()
        }
    }

    private fun getFinalTime() {
        try {
            // For example, "12:01\tAM" becomes "12:01 AM" and is reformatted as "00:01", while
            // "11:59\tPM" becomes "23:59".
            val startTime = txtFromTime.text.toString().replace("\t", " ")
            val outputformat: SimpleDateFormat = SimpleDateFormat("HH:mm", Locale.ENGLISH)
            val inputFormatter: SimpleDateFormat = SimpleDateFormat("hh:mm aa", Locale.ENGLISH)
            var output = outputformat.format(inputFormatter.parse(startTime))

            // The date text and the 24-hour time are joined with a space, parsed with "dd-MMM-yyyy
            // HH:mm", then written out with seconds as ":00".
            val dateWithTime = (txtFromDate.text.toString() + "\t" + output).replace("\t", " ")
            val dateFormat: SimpleDateFormat = SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.ENGLISH)
            val postFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
            val date = dateFormat.parse(dateWithTime)
            val start = postFormat.format(date)

            val endTime = txtUntilTime.text.toString().replace("\t", " ")
            output = outputformat.format(inputFormatter.parse(endTime))

            val endDateWithTime = (txtUntilDate.text.toString() + "\t" + output).replace("\t", " ")
            val endDate = dateFormat.parse(endDateWithTime)
            val end = postFormat.format(endDate)

            // before is strict, so an end equal to the start is rejected with the toast.
            if (date.before(endDate)) {
                val intent: Intent = Intent()
                intent.putExtra("startDate", start)
                intent.putExtra("endDate", end)
                // Apply and back both return code 1. Only this path adds the startDate and endDate
                // extras.
                setResult(1, intent)
                finish()
            } else {
                Toast.makeText(this, "End date should be after start date!!!", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Error while parsing date!", Toast.LENGTH_LONG).show()
        }

    }

    override fun onBackPressed() {
        // Returns code 1 with an empty intent, so the caller receives no date extras.
        setResult(1, Intent())
        super.onBackPressed()
        finish()
    }

    private fun setStageValue(stage: String) {
        if (txtFromTime.isSelected) {
            // stage is always "AM" or "PM", so replacing both tokens leaves exactly that suffix.
            // For example, "10:30\tAM" with PM becomes "10:30\tPM".
            txtFromTime.text = txtFromTime.text.toString().replace("AM", stage).replace("PM", stage)
        } else if (txtUntilTime.isSelected) {
            txtUntilTime.text = txtUntilTime.text.toString().replace("AM", stage).replace("PM", stage)
        }
    }

    private fun setSelection(view: View) {
        txtFromDate.isSelected = view.id == R.id.txtFromDate
        txtFromTime.isSelected = view.id == R.id.txtFromTime
        txtUntilDate.isSelected = view.id == R.id.txtUntilDate
        txtUntilTime.isSelected = view.id == R.id.txtUntilTime
        // The view is one of the four fields, so exactly one of the two panels becomes visible.
        lytCalender.visibility = if (view.id == R.id.txtFromDate || view.id == R.id.txtUntilDate) View.VISIBLE else View.GONE
        lytTime.visibility = if (view.id == R.id.txtFromTime || view.id == R.id.txtUntilTime) View.VISIBLE else View.GONE
        // A date field loads its date and moves the grid to that month. A time field loads hour,
        // minute and AM/PM into the lists.
        val isCalenderView = lytCalender.visibility == View.VISIBLE
        if (isCalenderView) {
            getDateFromString(view as TextView)
        } else {
            getTimeFromString(view as TextView)
        }
    }

    private fun getTimeFromString(view: TextView) {
        try {
            val text = view.text.toString().replace("\t", " ")
            val simpleDateFormat = SimpleDateFormat("hh:mm aa", Locale.ENGLISH)
            val date = simpleDateFormat.parse(text)
            val stage = if (text.contains("AM")) "AM" else "PM"
            // Parsing with "hh:mm aa" yields hours from 0 to 23. "12:01 AM" gives 0, which becomes
            // 12. "03:15 PM" gives 15, which becomes 3. "12:30 PM" gives 12, then 0, which becomes
            // 12.
            var hour = if (stage == "AM") date.hours else (date.hours - 12)
            if (hour == 0)
                hour = 12
            val minute = date.minutes
            if (stage == "AM") {
                txtAM.isSelected = true
                txtPM.isSelected = false
            } else {
                txtAM.isSelected = false
                txtPM.isSelected = true
            }
            setStageValue(stage)
            this.stage = stage
            // Zero-padded here, so a field rebuilt by updateTime right after selection reads like
            // "03:05".
            min = String.format("%02d", minute)
            this.hour = String.format("%02d", hour)
            minuteAdapter?.minutes = min
            hourAdapter?.hour = this.hour
            minuteAdapter?.notifyDataSetChanged()
            hourAdapter?.notifyDataSetChanged()
            // Minute rows hold 0 to 59, so a minute's value equals its position. Hour rows start
            // at 1, so hour 3 is at position 2.
            lvMinutes.smoothScrollToPosition(minute)
            val hourPosition = (hour - 1)
            lvHours.smoothScrollToPosition(if (hourPosition < 0) 0 else hourPosition)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun getDateFromString(view: TextView) {
        try {
            val startDate = view.text.toString()
            val sdf = SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH)
            selectedDate = sdf.parse(startDate)
            calendarAdapter?.selectedDate = selectedDate
            calendarAdapter?.notifyDataSetChanged()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Runs even if parsing failed, in which case it uses the previous selectedDate.
        goToCalenderDate(selectedDate.month)
    }

    private fun goToCalenderDate(month: Int) {
        // Date.year counts from 1900, and month is 0-based like Calendar.MONTH. Day 1 gives
        // updateCalendar the month's first day to start from.
        currentDate.set(selectedDate.year + 1900, month, 1)
        updateCalendar()
    }

    private fun getHours(): ArrayList<String> {
        val hours = arrayListOf<String>()
        // Values are not zero-padded, so the rows read "1" to "12".
        for (hour in 1..12) {
            hours.add("$hour")
        }
        return hours
    }

    private fun getMinutes(): ArrayList<String> {
        val minutes = arrayListOf<String>()
        // Row position equals the minute value, which getTimeFromString relies on for scrolling.
        for (minute in 0..59) {
            minutes.add("$minute")
        }
        return minutes
    }
}
