/*
 * Feeds a RecyclerView with notification rows, each showing a formatted date and the message, with
 * the message text dimmed once the notification is read. The row view type comes from
 * TimelineView.getTimeLineViewType, which gets both the position and the total item count.
 * onCreateViewHolder stores the parent's context, and onBindViewHolder later reads that stored
 * context to resolve colors, so binding relies on a holder having been created first.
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
import com.oblevan.attendance.model.Notifications
import com.oblevan.attendance.model.helper.DataHelper
import com.oblevan.attendance.model.view.TimelineView

class NotificationsAdapter(private var arrNotificationList: Array<Notifications.NotificationsData>?)
    : RecyclerView.Adapter<NotificationsAdapter.TimeLineViewHolder>() {

    private var mLayoutInflater: LayoutInflater? = null

    private lateinit var mContext:Context

    override fun getItemViewType(position: Int): Int = TimelineView.getTimeLineViewType(position, itemCount)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeLineViewHolder {
        // The context is kept in a field because onBindViewHolder has no parent of its own and
        // needs it for the read/unread colors.
        mContext = parent.context
        mLayoutInflater = LayoutInflater.from(mContext)
        val view = mLayoutInflater!!.inflate(R.layout.lst_cell_notifications, parent, false)
        return TimeLineViewHolder(view)
    }

    override fun onBindViewHolder(holder: TimeLineViewHolder, position: Int) {
        val obj = arrNotificationList?.get(position)
        obj?.let {

            //format the date and show to view
            val notificationDate: TextView = holder.itemView.findViewById(R.id.txtDate)
            // The raw time value is turned into text by DataHelper.convertTimeStampToDate with the
            // pattern dd-MMM-yyyy: two-digit day, short month name and four-digit year, separated
            // by hyphens.
            notificationDate.text = DataHelper.convertTimeStampToDate(it.time,"dd-MMM-yyyy")

            //calling the notification object and showing it to the view
            val notificationMsg: TextView = holder.itemView.findViewById(R.id.txtDesc)
            notificationMsg.text = it.msg

            // Both branches set a color, so a recycled row never keeps the read-state color of the
            // notification it showed before.
            if (it.read) {
                holder.itemView.findViewById<TextView>(R.id.txtDesc).setTextColor(ContextCompat.getColor(mContext,R.color.textColorBlackAlpha))
            } else {
                holder.itemView.findViewById<TextView>(R.id.txtDesc).setTextColor(ContextCompat.getColor(mContext,R.color.black))
            }
        }
    }

    override fun getItemCount(): Int = arrNotificationList!!.size

    inner class TimeLineViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
