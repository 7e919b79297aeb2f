/*
 * Holds a start time, an end time and a status code, all defaulting to zero.
 */
package com.oblevan.attendance.model

data class DrivenTrack(
    var startTime:Long = 0,
    var endTime:Long = 0,
    var status:Int = 0
)
