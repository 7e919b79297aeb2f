/*
 * Shows a list of TimeLineModel entries in a RecyclerView, one row per entry with its time and
 * message. getItemViewType lets TimelineView pick a row type from the position and the total
 * count. onCreateViewHolder inflates the same row layout for any type, and onBindViewHolder fills
 * the row's two text views by id.
 */
package com.oblevan.attendance.model.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.support.graphics.drawable.VectorDrawableCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.oblevan.attendance.R
import com.oblevan.attendance.model.helper.DataHelper
import com.oblevan.attendance.model.view.TimeLineModel
import com.oblevan.attendance.model.view.TimelineView

class TimeLineAdapter(private var mFeedList: List<TimeLineModel>?) : RecyclerView.Adapter<TimeLineAdapter.TimeLineViewHolder>() {
    private var mLayoutInflater: LayoutInflater? = null
    private var mContext: Context? = null

    override fun getItemViewType(position: Int) =
        TimelineView.getTimeLineViewType(position, itemCount)

    /**
     * Only swaps the list reference and makes no notify call, so the view shows the new data only
     * after the caller triggers a refresh.
     */
    fun setDataList(mFeedList: List<TimeLineModel>?) {
        this.mFeedList = mFeedList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeLineViewHolder {
        mContext = parent.context
        mLayoutInflater = LayoutInflater.from(mContext)
        val view: View = mLayoutInflater!!.inflate(R.layout.item_timeline_line_padding, parent, false)
        return TimeLineViewHolder(view, viewType)
    }

    override fun onBindViewHolder(holder: TimeLineViewHolder, position: Int) {
        // Rows are bound only while getItemCount is above zero, so the list is non-null here; a
        // null date still throws.
        val timeLineModel: TimeLineModel = mFeedList!![position]
        // The pattern asks for a 12-hour clock time with an AM/PM marker.
        val date = DataHelper.convertTimeStampToDate(timeLineModel.date!!, "hh:mm aa")
        holder.itemView.findViewById<TextView>(R.id.text_timeline_date).text = date
        holder.itemView.findViewById<TextView>(R.id.text_timeline_title).text = timeLineModel.message
    }

    override fun getItemCount() = mFeedList?.size ?: 0

    inner class TimeLineViewHolder(view: View, viewType: Int) : RecyclerView.ViewHolder(view)

    private fun getDrawable(context: Context, drawableResId: Int): Drawable? {
        /**
         * From API 24 on, the framework loads the drawable with the theme; older versions go
         * through VectorDrawableCompat.
         */
        return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            context.resources.getDrawable(drawableResId, context.theme)
        } else {
            VectorDrawableCompat.create(context.resources, drawableResId, context.theme)
        }
    }
}
