package com.oblevan.attendance.model

/**
 * Process-wide holder; both values stay null until a caller assigns them.
 */
object ReqResponse {
  var key:String? =null
  var json:String? =null
}
