/*
 * Lists attendance entries in a RecyclerView, one row per entry with a date converted from the
 * entry's timestamp and the entry's status text. AttendanceListAdapter creates one of these for
 * each person's row and passes in that person's entries.
 */
package com.oblevan.attendance.model.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.oblevan.attendance.R
import com.oblevan.attendance.model.Attendance
import com.oblevan.attendance.model.helper.DataHelper

class AttendanceList(private val context: Context, private val arrList: Array<Attendance.Data.AttendanceData>) : RecyclerView.Adapter<AttendanceList.PagesViewHolder>() {

    inner class PagesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)


    override fun getItemCount(): Int {
        return arrList.size
    }

    override fun onBindViewHolder(holder: PagesViewHolder, position: Int) {
        // A holder marked not recyclable is not reused by RecyclerView for other positions, so
        // each bind fills a newly inflated row.
        holder.setIsRecyclable(false)
        // The date is turned into its string form and handed to DataHelper with the dd-MM-yyyy
        // pattern, giving two-digit day and month and a four-digit year.
        val date = DataHelper.convertTimeStampToDate("" + arrList[position].date, "dd-MM-yyyy")
        holder.itemView.findViewById<TextView>(R.id.date).text = date
        holder.itemView.findViewById<TextView>(R.id.status).text = arrList[position].status
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup,
                                    viewType: Int): PagesViewHolder {

        val itemView = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.attendance_list, viewGroup, false)
        return PagesViewHolder(itemView)
    }
}
