/*
 * Renders each date of a month grid as a TextView showing the day of the month. Days in
 * currentDate's month are white and not clickable. Other days are grey and clickable. The day
 * matching selectedDate by day, month and year gets a highlight background.
 */
package com.oblevan.attendance.model.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.oblevan.attendance.R
import java.util.ArrayList
import java.util.Date

class CalendarAdapter(context: Context, days: ArrayList<Date>, private var currentDate: Date) : ArrayAdapter<Date>(context, R.layout.control_calendar_day, days) {
    /**
     * Defaults to the moment the adapter is built, so today is highlighted until a caller assigns
     * another date.
     */
    var selectedDate = Date()

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        var view: View? = view

        // Inflates only when there is no view to reuse, and the layout's root must be a TextView
        // for the cast below.
        if (view == null) {
            view = inflater.inflate(R.layout.control_calendar_day, parent, false)
        }

        val date = getItem(position)

        val textView = view as TextView

        textView.setTypeface(Typeface.createFromAsset(context.assets, "fonts/gotham_htf_medium.otf"), Typeface.NORMAL)
        // White is the colour for days of the shown month.
        textView.setTextColor(Color.WHITE)

        // The deprecated Date month and year getters are compared on both sides, so the year
        // offset they share cancels out.
        if (date!!.month == currentDate.month && date.year == currentDate.year) {
            textView.isClickable = false
        } else {
            textView.setTextColor(context.resources.getColor(R.color.bgColorGrey4))
            textView.isClickable = true
        }

        if (selectedDate.date == date.date && selectedDate.month == date.month && selectedDate.year == date.year) {
            view.setBackgroundResource(R.drawable.date_selected_cal)
        } else {
            // A background of 0 clears a highlight left on a reused view.
            view.setBackgroundResource(0)
        }

        textView.text = date.date.toString()

        return view
    }
}
