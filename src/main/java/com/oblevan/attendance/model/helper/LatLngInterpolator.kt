/*
 * Finds the point a given fraction of the way between two map coordinates, where LinearFixed takes
 * the shorter way across the 180° meridian for longitude.
 */
package com.oblevan.attendance.model.helper

import com.google.android.gms.maps.model.LatLng

interface LatLngInterpolator {
    fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng

    class LinearFixed : LatLngInterpolator {
        override fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng {
            val lat = (b.latitude - a.latitude) * fraction + a.latitude
            // For example, with a.longitude 170 and b.longitude -170, the delta -340 becomes 20,
            // so fraction 0.5 gives 180.
            val lngDelta = b.longitude - a.longitude
            // Takes care of wrapping around the +/- 180 meridian
            val lng = (if (Math.abs(lngDelta) > 180) (lngDelta - (360 * Math.signum(lngDelta))) else lngDelta) * fraction + a.longitude
            return LatLng(lat, lng)
        }
    }
}
