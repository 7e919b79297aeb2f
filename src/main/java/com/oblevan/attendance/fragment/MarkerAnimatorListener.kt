/*
 * Moves a map marker between two points as a ValueAnimator runs. On each frame the animator's
 * current fraction goes to the interpolator to get a point between start and end, and the marker
 * is placed there; any failure is logged to Crashlytics.
 */
package com.oblevan.attendance.fragment

import android.animation.ValueAnimator
import com.crashlytics.android.Crashlytics
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.oblevan.attendance.model.helper.LatLngInterpolator

internal class MarkerAnimatorListener(private val latLngInterpolator: LatLngInterpolator.LinearFixed, private val startPosition: LatLng, private val endPosition: LatLng, private val marker: Marker, private val bearing: Int) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        try {
            val fraction = valueAnimator.animatedFraction
            val newPosition = latLngInterpolator.interpolate(fraction, startPosition, endPosition)
            marker.position = newPosition
            // The rotation is the same bearing on every frame, so only the position changes over
            // the animation.
            marker.rotation = bearing.toFloat()
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }

    }
}
