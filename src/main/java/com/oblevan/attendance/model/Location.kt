/*
 * A route point whose fields default to zero, with type OFF_TRIP and returnBackKey -1.
 */
package com.oblevan.attendance.model

data class Location(
    var ti: Long = 0,
    var lat: Double = 0.0,
    var lon: Double = 0.0,
    var sp: Int = 0,
    var di: Float = 0.0F,
    var co: Int = 0,
    var type: Type = Type.OFF_TRIP,
    var returnBackKey: Long = -1
)
