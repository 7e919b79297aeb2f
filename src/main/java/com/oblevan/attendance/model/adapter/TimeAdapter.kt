/*
 * Renders either the hour or the minute column of a time list, chosen by isMinute. Minutes are
 * aligned to the start with left padding, and hours to the end with right padding. Each entry is
 * parsed as an integer and shown as two digits, and the row whose text equals the current hour or
 * minutes string gets a selection background. Changing hour or minutes does not notify the list,
 * so a redraw has to be triggered for the highlight to move.
 */
package com.oblevan.attendance.model.adapter

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.oblevan.attendance.R
import com.oblevan.attendance.model.helper.DataHelper

import java.text.DecimalFormat

class TimeAdapter (private val context: Activity, resource: Int,private var arrData: ArrayList<String>,private var isMinute: Boolean) : ArrayAdapter<String>(context, resource,arrData) {

    /**
     * Both values are compared as text with the formatted row, so they must be two-digit strings
     * such as "07", not "7".
     */
    var hour="00"
    var minutes="00"

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val layoutInflater = context.layoutInflater
        val rowView = convertView ?: layoutInflater.inflate(R.layout.view_time_date, parent, false)

        val txtOptionName = rowView.findViewById<TextView>(R.id.txtTime)
        txtOptionName.gravity = if(isMinute) Gravity.START or Gravity.CENTER_VERTICAL else Gravity.END or Gravity.CENTER_VERTICAL
        txtOptionName.setPadding(
                if(isMinute){DataHelper.toDip(context, 16f).toInt()}else{0},
                0,
                if(isMinute){0}else{DataHelper.toDip(context, 16f).toInt()},
                0
        )
        val formatter = DecimalFormat("00")
        // DecimalFormat("00") pads to two digits, so "7" becomes "07". An entry that is not an
        // integer makes toInt throw.
        txtOptionName.text = formatter.format(arrData[position].toInt())
        txtOptionName.tag=position

        // Each branch sets a background, using 0 to clear it, so a reused row drops any earlier
        // highlight.
        if(isMinute){
            if(minutes==txtOptionName.text.toString()){
                txtOptionName.setBackgroundResource(R.drawable.bg_time_selection_left)
            }else{
                txtOptionName.setBackgroundResource(0)
            }
        }else{
            if(hour==txtOptionName.text.toString()){
                txtOptionName.setBackgroundResource(R.drawable.bg_time_selection_right)
            }else{
                txtOptionName.setBackgroundResource(0)
            }
        }


        return rowView
    }

}
