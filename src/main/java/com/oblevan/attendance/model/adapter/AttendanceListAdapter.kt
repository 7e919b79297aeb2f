/*
 * Shows one row per person with the name and a nested list of that person's attendance, each
 * nested list driven by its own AttendanceList. The row count comes from arrList, but the nested
 * entries are read from DataHelper.arrAttendance at the same position. Both arrays must therefore
 * be in the same order, and arrAttendance must be non-null and hold at least as many items, or the
 * !! and the index throw.
 */
package com.oblevan.attendance.model.adapter

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.oblevan.attendance.R
import com.oblevan.attendance.model.Attendance
import com.oblevan.attendance.model.helper.DataHelper

class AttendanceListAdapter(private val context: Context, private val arrList: Array<Attendance.Data>) : RecyclerView.Adapter<AttendanceListAdapter.PagesViewHolder>() {

    inner class PagesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)


    override fun getItemCount(): Int {
        return arrList.size
    }

    override fun onBindViewHolder(holder: PagesViewHolder, position: Int) {
        // Because the row is not recycled, a fresh nested adapter is built on each bind.
        holder.setIsRecyclable(false)
        holder.itemView.findViewById<TextView>(R.id.nameAtt).text = arrList[position].name
        val recyclerView = holder.itemView.findViewById<RecyclerView>(R.id.attendanceList)
        // Tells the nested RecyclerView that changes to its adapter's contents do not change its
        // own size.
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        val attendance: Array<Attendance.Data.AttendanceData> = DataHelper.arrAttendance!![position].attendance!!
        val adapter = AttendanceList(recyclerView.context, attendance)
        recyclerView.adapter = adapter
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup,
                                    viewType: Int): PagesViewHolder {
        val itemView = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.attendance_list_adap, viewGroup, false)
        return PagesViewHolder(itemView)
    }
}
