/*
 * Lists students for manual attendance and lets the teacher toggle each one between present ("1")
 * and absent ("2"). Each row's current state is held in the visibility of its check and uncheck
 * icons. Taps write the new status into the shared list, which getData then returns to the caller.
 * Taps are honoured only while the host ManualAttendanceActivity's getVisibility() returns true.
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
import com.oblevan.attendance.activity.ManualAttendanceActivity
import com.oblevan.attendance.model.AttendanceDetails
import java.util.ArrayList

/**
 * The context must be a ManualAttendanceActivity, because the click handler casts it.
 */
class ManualAttendanceListUndefAdapter(private val context: Context, private val arrList: ArrayList<AttendanceDetails.Data>) : RecyclerView.Adapter<ManualAttendanceListUndefAdapter.PagesViewHolder>() {

    /**
     * This is the same reference as arrList, so status changes reach the caller's objects.
     */
    private var arrUpdatingData: ArrayList<AttendanceDetails.Data>? = arrList

    override fun onBindViewHolder(holder: PagesViewHolder, position: Int) {
        // Binding only ever sets icons to VISIBLE and never resets them to GONE. Keeping holders
        // out of recycling stops one row's icons from showing on another row.
        holder.setIsRecyclable(false)
        holder.itemView.findViewById<TextView>(R.id.name).text = arrList[position].name
        holder.itemView.findViewById<TextView>(R.id.rollno).text = arrList[position].id
        // Status "1" shows the check icon and "2" shows the uncheck icon. Any other value, such as
        // "0", shows neither, so the row counts as unmarked.
        if (arrList[position].status.equals("1")) {
            holder.itemView.findViewById<ImageView>(R.id.check).visibility = View.VISIBLE
        } else if (arrList[position].status.equals("2")) {
            holder.itemView.findViewById<ImageView>(R.id.uncheck).visibility = View.VISIBLE

        }
        holder.itemView.findViewById<ImageView>(R.id.checkTxt).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Unmarked rows become present; marked rows toggle between present and absent
                if ((context as ManualAttendanceActivity).getVisibility()) {
                    if (holder.itemView.findViewById<ImageView>(R.id.check).visibility == View.VISIBLE || holder.itemView.findViewById<ImageView>(R.id.uncheck).visibility == View.VISIBLE) {
                        // Trace for an absent row: uncheck is hidden, check is shown and the
                        // status becomes "1".
                        if (holder.itemView.findViewById<ImageView>(R.id.uncheck).visibility == View.VISIBLE) {
                            holder.itemView.findViewById<ImageView>(R.id.uncheck).visibility = View.GONE
                            holder.itemView.findViewById<ImageView>(R.id.check).visibility = View.VISIBLE
                            arrUpdatingData!![position].status = "1"

                        } else if (holder.itemView.findViewById<ImageView>(R.id.check).visibility == View.VISIBLE) {
                            // Trace for a present row: check is hidden, uncheck is shown and the
                            // status becomes "2".
                            holder.itemView.findViewById<ImageView>(R.id.check).visibility = View.GONE
                            holder.itemView.findViewById<ImageView>(R.id.uncheck).visibility = View.VISIBLE
                            arrUpdatingData!![position].status = "2"

                        }
                    } else {
                        // An unmarked row becomes present. From then on, each tap toggles it
                        // between "1" and "2".
                        holder.itemView.findViewById<ImageView>(R.id.check).visibility = View.VISIBLE
                        arrUpdatingData!![position].status = "1"
                    }
                }
            }
        })
    }

    /**
     * Rows that were never tapped keep their original status, including values other than "1" or
     * "2".
     */
    fun getData(): ArrayList<AttendanceDetails.Data> {
        return arrUpdatingData!!
    }

    override fun getItemCount(): Int {
        return arrList.size
    }

    /**
     * This adapter inflates the same manual_attendance_list layout as ManualAttendanceListAdapter,
     * so both use the same check, uncheck and checkTxt view ids.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ManualAttendanceListUndefAdapter.PagesViewHolder {
        val itemView = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.manual_attendance_list, viewGroup, false)
        return PagesViewHolder(itemView)
    }

    inner class PagesViewHolder(view: View) : RecyclerView.ViewHolder(view)

}
