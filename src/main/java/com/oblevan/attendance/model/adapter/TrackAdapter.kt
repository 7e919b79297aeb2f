/*
 * Backs a list widget with one row per tracker entry, showing the entry's name and a bus icon that
 * marks the selected row. selectedPosition starts at 0, so the first row is highlighted until
 * setSelectedPositionValue moves the mark and redraws.
 */
package com.oblevan.attendance.model.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.oblevan.attendance.R
import com.oblevan.attendance.model.UserMeta

class TrackAdapter(val childTrackerDetails: Array<UserMeta.TrackerDetails>) : BaseAdapter() {
    var selectedPosition: Int = 0
    override fun getCount(): Int {
        return childTrackerDetails.size
    }

    /**
     * Returns the position itself, not the tracker entry.
     */
    override fun getItem(i: Int): Any? {
        return i
    }

    override fun getItemId(i: Int): Long {
        return 0
    }

    fun setSelectedPositionValue(pos: Int) {
        selectedPosition = pos
        // Rebinds the visible rows so the old selection loses its highlighted icon.
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
        var convertView = convertView
        if (convertView == null) {
            convertView = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.lst_cell_track, viewGroup, false)
        }
        if (childTrackerDetails.isNotEmpty()) {
            val details: UserMeta.TrackerDetails = childTrackerDetails.get(position)

            convertView!!.findViewById<TextView>(R.id.txtRoute).text = details.name

            // The row's position is stored as a tag on the name view.
            convertView.findViewById<TextView>(R.id.txtRoute).tag = position
        }

        // Both branches set the icon because a recycled row keeps the image from its previous
        // position.
        if (selectedPosition == position) {
            convertView!!.findViewById<ImageView>(R.id.imgBus)
                .setImageResource(R.drawable.school_bus_select)
        } else {
            convertView!!.findViewById<ImageView>(R.id.imgBus)
                .setImageResource(R.drawable.school_bus)
        }
        return convertView
    }
}
