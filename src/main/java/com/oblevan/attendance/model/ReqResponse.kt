package com.oblevan.attendance.model

/**
 * One request's reply and trace key; both values stay null until a caller assigns them.
 */
class ReqResponse {
  var key:String? =null
  var json:String? =null
}
