/*
 * Gives the map a whole custom window per marker: getInfoWindow inflates custom_info_window anew
 * on each call and fills its two texts from the marker's InfoWindow tag.
 */
package com.oblevan.attendance.service

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.oblevan.attendance.R
import com.oblevan.attendance.model.InfoWindow

/**
 * Info window of the map's markers. The marker's tag is the InfoWindow holder: its etaTxt
 * ("ETA" on the bus, empty on pins) is shown above its eta text, and hidden when empty.
 * A marker without that tag gets the map's default window.
 */
class CustomInfoWindowGoogleMap(private val context: Context) : GoogleMap.InfoWindowAdapter {

    override fun getInfoWindow(marker: Marker): View? {
        // as? yields null for a missing tag or one of another type, and returning null here makes
        // the map fall back to its default window.
        val info = marker.tag as? InfoWindow ?: return null
        // No parent is passed, so the root's layout params in the layout file are dropped.
        val view = LayoutInflater.from(context).inflate(R.layout.custom_info_window, null)
        val label = view.findViewById(R.id.txtInfoEtaLabel) as TextView
        // A null etaTxt becomes empty and so hides the label, the same as an empty one does.
        val etaTxt = info.getEtaTxt() ?: ""
        label.text = etaTxt
        label.visibility = if (etaTxt.isEmpty()) View.GONE else View.VISIBLE
        (view.findViewById(R.id.txtInfoEta) as TextView).text = info.getEta() ?: ""
        return view
    }

    // The whole window comes from getInfoWindow, so the default frame's contents are never used.
    override fun getInfoContents(marker: Marker): View? {
        return null
    }
}
