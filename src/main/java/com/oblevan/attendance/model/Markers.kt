/*
 * Builds Google Maps marker options at a given point, choosing the icon drawable from a type key
 * and, for most keys, setting the marker title to that same key. Callers get MarkerOptions ready
 * to add to a map, or null when building them throws.
 */
package com.oblevan.attendance.model

import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.oblevan.attendance.R

object Markers {

    /**
     * Keys match exactly and are case-sensitive, so "HomeColor" falls to the else branch. The else
     * branch uses the same placeholder icon as "pointLocation". "child", "pointLocation" and
     * unmatched keys get no title. Only "bus" sets anchor(0.5f, 0.5f), which centres its icon on
     * the point, and flat(true), which lays the icon on the map surface.
     */
    fun getMarker(type: String, data: LatLng): MarkerOptions? {

        // Every when branch assigns this, so it stays null only when an exception is thrown while
        // the options are built.
        var marker: MarkerOptions? = null
        // Any exception, for example from BitmapDescriptorFactory, is caught and dropped, leaving
        // marker null.
        try {
            when (type) {
                "homeColor" -> marker = MarkerOptions().position(data).title("homeColor").icon(
                    BitmapDescriptorFactory.fromResource(
                        R.drawable.home_pin_blue
                    )
                )
                "homeGrey" -> marker = MarkerOptions().position(data).title("homeGrey").icon(
                    BitmapDescriptorFactory.fromResource(
                        R.drawable.home_pin_grey
                    )
                )
                "schoolColor" -> marker = MarkerOptions().position(data).title("schoolColor").icon(
                    BitmapDescriptorFactory.fromResource(
                        R.drawable.school_pin_blue
                    )
                )
                "schoolGrey" -> marker = MarkerOptions().position(data).title("schoolGrey").icon(
                    BitmapDescriptorFactory.fromResource(
                        R.drawable.school_pin_grey
                    )
                )
                "parking" -> marker = MarkerOptions().position(data).title("parking").icon(
                    BitmapDescriptorFactory.fromResource(
                        R.drawable.parking_pin_blue
                    )
                )

                "parkingGrey" -> marker = MarkerOptions().position(data).title("parkingGrey").icon(
                    BitmapDescriptorFactory.fromResource(
                        R.drawable.parking_pin_grey
                    )
                )
                "bus" -> marker =
                    MarkerOptions().position(data).title("bus").anchor(0.5f, 0.5f).icon(
                        BitmapDescriptorFactory.fromResource(
                            R.drawable.bus_icon
                        )
                    ).flat(true)
                "busLive" -> marker = MarkerOptions().position(data).title("busLive").icon(
                    BitmapDescriptorFactory.fromResource(
                        R.drawable.bus_live
                    )
                )

                "busStop" -> marker = MarkerOptions().position(data).title("busStop").icon(
                    BitmapDescriptorFactory.fromResource(R.drawable.bus_stop)
                )
                "child" -> marker = MarkerOptions().position(data).icon(
                    BitmapDescriptorFactory.fromResource(
                        R.drawable.avatar
                    )
                )
                //Set placeholder marker
                "pointLocation" -> marker = MarkerOptions().position(data).icon(
                    BitmapDescriptorFactory.fromResource(
                        R.drawable.location_ph
                    )
                )
                else -> marker = MarkerOptions().position(data).icon(
                    BitmapDescriptorFactory.fromResource(
                        R.drawable.location_ph
                    )
                )
            }
        } catch (e: Exception) {
        }

        // Callers must handle null, since a failed build returns null rather than throwing.
        return marker
    }

}
