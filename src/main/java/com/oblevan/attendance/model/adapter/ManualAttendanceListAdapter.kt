/*
 * Lists students for manual attendance and marks every one of them present (status "1") with a
 * visible check icon. The list handed in is the same object that getData returns, and its elements
 * are changed in place. After display, the caller reads that list back from getData.
 */
package com.oblevan.attendance.model.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.oblevan.attendance.R
import com.oblevan.attendance.model.AttendanceDetails
import java.util.ArrayList

/**
 * The constructor overwrites status on the caller's own AttendanceDetails.Data objects.
 */
class ManualAttendanceListAdapter(private val context: Context, private val arrList: ArrayList<AttendanceDetails.Data>) : RecyclerView.Adapter<ManualAttendanceListAdapter.PagesViewHolder>() {

    /**
     * This holds the same reference as arrList, not a copy. It is never reassigned, so the !! uses
     * can't fail.
     */
    private var arrUpdatingData: ArrayList<AttendanceDetails.Data>? = arrList

    init {
        // Every row is marked present, bound or not: rows below the screen are never bound before
        // getData is read.
        arrUpdatingData!!.forEach { it.status = "1" }
    }

    override fun onBindViewHolder(holder: PagesViewHolder, position: Int) {
        // Rows are never recycled, so each holder shows only the row it was first bound to.
        holder.setIsRecyclable(false)
            // Name and roll number are filled only when autoStatus is "1". Other rows keep
            // whatever text the layout defines.
            if (arrList[position].autoStatus == "1") {
                holder.itemView.findViewById<TextView>(R.id.name).text = arrList[position].name
                holder.itemView.findViewById<TextView>(R.id.rollno).text = arrList[position].id

            }
        // Every row is present, whatever its autoStatus (see init).
        arrUpdatingData!![position].status = "1"
        holder.itemView.findViewById<ImageView>(R.id.check).visibility = View.VISIBLE
    }

    /**
     * Every element has status "1", whether or not its row was ever bound.
     */
    fun getData(): ArrayList<AttendanceDetails.Data> {
        return arrUpdatingData!!
    }

    /**
     * The row count follows the list size, so the list must not change size without the adapter
     * being notified.
     */
    override fun getItemCount(): Int {
        return arrList.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ManualAttendanceListAdapter.PagesViewHolder {
        val itemView = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.manual_attendance_list, viewGroup, false)
        return PagesViewHolder(itemView)
    }

    inner class PagesViewHolder(view: View) : RecyclerView.ViewHolder(view)

}
