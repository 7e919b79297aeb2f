/*
 * Shows a row of dates as day-of-month numbers. Days whose number is in arrSelectedDates are drawn
 * in the disabled colour and ignore taps. Tapping any other day stores its position and rebinds
 * every row. The bind of the highlighted row then passes its date to AdminMapActivity.setDate, so
 * the context must be that activity.
 */
package com.oblevan.attendance.model.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.oblevan.attendance.R
import com.oblevan.attendance.activity.AdminMapActivity
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

class CalenderDatesAdapter(private val context: Context, private val arrDates: List<Date>, private val arrSelectedDates: ArrayList<Int>) : RecyclerView.Adapter<CalenderDatesAdapter.AssetChooserHolder>() {
    /**
     * -1 means no date is highlighted, and null is treated the same way.
     */
    var selectedPosition: Int? = -1


    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): AssetChooserHolder {
        val itemView = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.lst_cell_calender_dates, viewGroup, false)
        return AssetChooserHolder(itemView)
    }

    override fun onBindViewHolder(holder: AssetChooserHolder, position: Int) {

        val date = arrDates[position]
        val calendar = Calendar.getInstance()
        calendar.time = date

        val day = calendar.get(Calendar.DATE)
        holder.itemView.findViewById<TextView>(R.id.txtDate).text = day.toString()

        // Only the day of the month is compared. For example, if 5 is in arrSelectedDates, the 5th
        // of every month in arrDates is disabled.
        if (arrSelectedDates.contains(day)) {
            holder.itemView.findViewById<TextView>(R.id.txtDate).setTextColor(ContextCompat.getColor(context, R.color.textColorDisabled))
        } else {
            holder.itemView.findViewById<TextView>(R.id.txtDate).setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
        }

        // setDate runs on each bind of the highlighted row, so every full refresh calls it again.
        if (selectedPosition == null || selectedPosition != position) {
            holder.itemView.findViewById<TextView>(R.id.txtDate).setBackgroundResource(0)
        } else {
            holder.itemView.findViewById<TextView>(R.id.txtDate).setBackgroundResource(R.drawable.date_selected)
            (context as AdminMapActivity).setDate(arrDates[position])
        }

        holder.itemView.findViewById<TextView>(R.id.txtDate).setOnClickListener {

            if (!arrSelectedDates.contains(day)) {
                selectedPosition = position
                // A full refresh is needed so that the previously highlighted row loses its
                // background.
                notifyDataSetChanged()
            }

        }

    }

    override fun getItemCount(): Int {
        return arrDates.size
    }


    inner class AssetChooserHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
