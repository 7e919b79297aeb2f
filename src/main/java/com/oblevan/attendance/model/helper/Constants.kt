/*
 * Holds HTTP method names and the app's endpoint URLs. On first access, the object's init fetches
 * remote config and builds each endpoint by appending a path to the base URL read from
 * FirebaseConfig. Every derived URL is fixed at that moment, so reassigning BASE_URL later does
 * not change them.
 */
package com.oblevan.attendance.model.helper

import com.oblevan.attendance.service.FirebaseConfig

object Constants {

    var TAG = "TRACKAPP"

    var POST = "POST"
    var GET = "GET"
    var PUT = "PUT"
    var DELETE = "DELETE"

    /**
     * These two are fixed and do not depend on the remote base.
     */
    var URL_ATTENDANCE = "https://attendance.example/app/"
    var URL_GEOCODE = "https://maps.googleapis.com/maps/api/geocode/json"
    /**
     * Stays empty until init replaces it with the remote value.
     */
    var BASE_URL = ""

    var URL_LOGIN: String
    var URL_LOGIN_PHONE: String
    var URL_CONTACT_US: String
    var URL_PROFILE: String
    var URL_OTP: String
    var URL_ROUTE_REFERENCE: String
    var URL_USER_TRACKING: String
    var URL_ADMIN_TRACKING: String
    var URL_LOCATION_SAVE: String
    var URL_GET_PBP: String
    var URL_UPDATE_USER_PROFILE: String
    var URL_GET_VEHICLE_LIST: String
    var URL_GET_VEHICLE_HISTORY: String
    var URL_NOTIFICATIONS: String
    var URL_LOGOUT: String
    var URL_CHANGE_PASSWORD: String
    var URL_CHANGE_IMAGE: String
    var URL_GET_PASSCODE: String
    var URL_REQ_PASSCODE: String
    var URL_GET_GUARDIAN: String
    var URL_EDIT_GUARDIAN: String
    var URL_DELETE_GUARDIAN: String
    var URL_ADD_GUARDIAN: String
    var URL_GET_GUARDIAN_IMAGE: String

    val databaseError = "DB Error"

    /**
     * Runs once, on first use of the object, and uses whatever vibgyorbaseUrl holds right after
     * fetchRemoteConfigValues returns.
     */
    init {
        FirebaseConfig.fetchRemoteConfigValues()
        BASE_URL = FirebaseConfig.vibgyorbaseUrl

        // Plain concatenation adds no separator, so the base must end with a slash: a base of b/
        // gives b/login.
        URL_LOGIN = BASE_URL + "login"
        URL_LOGIN_PHONE = BASE_URL + "login/phone"
        // Endpoints ending in = or / are prefixes that expect a value, such as a time zone,
        // version or id, to be appended.
        URL_CONTACT_US = BASE_URL + "contactus?appType=6&timeZone="
        URL_PROFILE = BASE_URL + "user/profile?appType=6&deviceType=1&appVersion="
        URL_OTP = BASE_URL + "otp"
        URL_ROUTE_REFERENCE = BASE_URL + "route/reference"
        URL_USER_TRACKING = BASE_URL + "user/track/new"
        URL_ADMIN_TRACKING = BASE_URL + "admin/track/new"
        URL_LOCATION_SAVE = BASE_URL + "user/bp"
        URL_GET_PBP = BASE_URL + "user/bp/route"
        URL_UPDATE_USER_PROFILE = BASE_URL + "user/profile/update"
        URL_GET_VEHICLE_LIST = BASE_URL + "admin/dashboard/"
        URL_GET_VEHICLE_HISTORY = BASE_URL + "vehicle/history"
        URL_NOTIFICATIONS = BASE_URL + "user/notification"
        URL_LOGOUT = BASE_URL + "logout"
        URL_CHANGE_PASSWORD = BASE_URL + "user/password/change"
        URL_CHANGE_IMAGE = BASE_URL + "photo/"
        URL_GET_PASSCODE = BASE_URL + "passcode"
        URL_REQ_PASSCODE = BASE_URL + "passcode/generate"
        URL_GET_GUARDIAN = BASE_URL + "user/guardian"
        URL_EDIT_GUARDIAN = BASE_URL + "user/guardian/"
        URL_DELETE_GUARDIAN = BASE_URL + "user/guardian/remove/"
        URL_ADD_GUARDIAN = BASE_URL + "user/guardian?name="
        URL_GET_GUARDIAN_IMAGE = BASE_URL + "guardian/photo/"
    }

}
