package com.oblevan.attendance.model.view

/**
 * One row of the trip timeline: a notification's text and its time (epoch milliseconds).
 */
class TimeLineModel(var message: String?, var date: String?)
