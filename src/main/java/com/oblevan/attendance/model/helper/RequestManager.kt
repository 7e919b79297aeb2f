/*
 * RequestManager sends HTTP requests to the backend off the main thread and hands each raw reply
 * back to a caller object by reflection. Each public method picks a URL, an optional body, an HTTP
 * verb, a trace name and, where needed, an Authorization header, then builds a MakeRequest whose
 * init starts the AsyncTask at once. doInBackground times the call with a performance trace and
 * goes through HttpHandlerGET or HttpHandlerPOST. onPostExecute stops the trace, turns a reply
 * with code 401 into a forced logout, and otherwise calls the listener's public method named
 * responseMethod with two String arguments: the reply text, which may be null, and the request's
 * name.
 */
package com.oblevan.attendance.model.helper

import android.content.ContentValues.TAG
import android.content.Intent
import android.os.AsyncTask
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import com.oblevan.attendance.activity.AdminMainActivity
import com.oblevan.attendance.activity.LoginWithMobileActivity
import com.oblevan.attendance.activity.ParentMainActivity
import com.oblevan.attendance.model.ReqResponse
import com.oblevan.attendance.service.FirebasePerformanceImpl
import java.lang.reflect.InvocationTargetException
import java.util.HashMap
import org.json.JSONObject

/**
 * A stateless singleton: every call creates its own MakeRequest, so requests run independently and
 * results arrive in whatever order they finish.
 */
object RequestManager {

    /**
     * Sends no Authorization header; the listener receives "loginWithOtp" as its second argument.
     */
    fun login(listener: Any, responseMethod: String, body: String) {
        MakeRequest(listener, responseMethod, Constants.URL_LOGIN, body, "loginWithOtp", Constants.POST, null)
    }

    fun loginWithCredentials(listener: Any, responseMethod: String, body: String) {
        MakeRequest(listener, responseMethod, Constants.URL_LOGIN_PHONE, body, "loginWithCredentials", Constants.POST, null)
    }

    fun contactUs(listener: Any, responseMethod: String, timeZone: String) {
        // The time zone is appended to the URL exactly as given, so the caller must supply text
        // that is already valid in a URL.
        MakeRequest(listener, responseMethod, Constants.URL_CONTACT_US + timeZone, null, "contactUs", Constants.GET, null)
    }

    fun profile(listener: Any, responseMethod: String, authData: String) {
        val headers = hashMapOf<String, String>().apply {
            put("Authorization", authData)
        }
        // The literal "6.0" is appended to the profile URL.
        MakeRequest(listener, responseMethod, Constants.URL_PROFILE + "6.0", null, "profile", Constants.GET, headers)
    }
    fun otp(listener: Any, responseMethod: String, body: String) {
        MakeRequest(listener, responseMethod, Constants.URL_OTP, body, "otp", Constants.POST, null)
    }

    fun routeReference(listener: Any, responseMethod: String, body: String, authData: String) {
        val headers = hashMapOf<String, String>().apply {
            put("Authorization", authData)
        }
        MakeRequest(listener, responseMethod, Constants.URL_ROUTE_REFERENCE, body, "routeReference", Constants.POST, headers)
    }

    fun userTracking(listener: Any, responseMethod: String, body: String, authData: String) {
        val headers = hashMapOf<String, String>().apply {
            put("Authorization", authData)
        }
        MakeRequest(listener, responseMethod, Constants.URL_USER_TRACKING, body, "userTracking", Constants.POST, headers)
    }

    fun adminTracking(listener: Any, responseMethod: String, body: String, authData: String) {
        val headers = hashMapOf<String, String>().apply {
            put("Authorization", authData)
        }
        MakeRequest(listener, responseMethod, Constants.URL_ADMIN_TRACKING, body, "adminTracking", Constants.POST, headers)
    }
    fun saveLocation(listener: Any, responseMethod: String, body: String, authData: String) {
        val headers = hashMapOf<String, String>().apply {
            put("Authorization", authData)
        }
        // This uses the name "userTracking", so the listener gets the same second argument and
        // trace name as for userTracking.
        MakeRequest(listener, responseMethod, Constants.URL_LOCATION_SAVE, body, "userTracking", Constants.POST, headers)
    }

    fun attendance(listener: Any, responseMethod: String, body: String, authData: String) {
        val headers = hashMapOf<String, String>().apply {
            put("Authorization", authData)
        }
        MakeRequest(listener, responseMethod, Constants.URL_ATTENDANCE, body, "attendance", Constants.POST, headers)
    }

    fun getGuardian(listener: Any, responseMethod: String, body: String, authData: String) {
        val headers = hashMapOf<String, String>().apply {
            put("Authorization", authData)
        }
        // This is a GET, and the GET branch in doInBackground passes only the URL and headers, so
        // the body is not sent.
        MakeRequest(listener, responseMethod, Constants.URL_GET_GUARDIAN, body, "getGuardian", Constants.GET, headers)
    }

    fun deleteGuardian(listener: Any, responseMethod: String, body: String, authData: String, id: String) {
        val headers = hashMapOf<String, String>().apply {
            put("Authorization", authData)
        }
        // The id is appended directly to the URL, while the body is still posted.
        MakeRequest(listener, responseMethod, Constants.URL_DELETE_GUARDIAN + id, body, "deleteGuardian", Constants.POST, headers)
    }

    fun geocoding(listener: Any, responseMethod: String, url: String) {
        // The caller supplies the complete URL, and no headers are sent.
        MakeRequest(listener, responseMethod, url, null, "geocodingResponse", Constants.GET, null)
    }

    fun getPasscode(listener: Any, responseMethod: String, authData: String) {
        val headers = hashMapOf<String, String>().apply {
            put("Authorization", authData)
        }
        MakeRequest(listener, responseMethod, Constants.URL_GET_PASSCODE, null, "getPasscode", Constants.GET, headers)
    }
    fun reqPasscode(listener: Any, responseMethod: String, authData: String) {
        val headers = hashMapOf<String, String>().apply {
            put("Authorization", authData)
        }
        MakeRequest(listener, responseMethod, Constants.URL_REQ_PASSCODE, null, "reqPasscode", Constants.GET, headers)
    }
    fun updateUserProfile(listener: Any, responseMethod: String, body: String, authData: String) {
        val headers = hashMapOf<String, String>().apply {
            put("Authorization", authData)
        }
        MakeRequest(listener, responseMethod, Constants.URL_UPDATE_USER_PROFILE, body, "updateUserProfile", Constants.PUT, headers)
    }
    fun changePassword(listener: Any, responseMethod: String, body: String, authData: String) {
        val headers = hashMapOf<String, String>().apply {
            put("Authorization", authData)
        }
        MakeRequest(listener, responseMethod, Constants.URL_CHANGE_PASSWORD, body, "changePassword", Constants.PUT, headers)
    }
    fun changeImage(listener: Any, responseMethod: String, body: String, authData: String,userId:String) {
        val headers = hashMapOf<String, String>().apply {
            put("Authorization", authData)
        }
        MakeRequest(listener, responseMethod, Constants.URL_CHANGE_IMAGE + userId, body, "changeimage", Constants.PUT, headers)
    }

    fun getPbpRoute(listener: Any, responseMethod: String, body: String, authData: String) {
        val headers = hashMapOf<String, String>().apply {
            put("Authorization", authData)
        }
        MakeRequest(listener, responseMethod, Constants.URL_GET_PBP, body, "getPbpRoute", Constants.POST, headers)
    }

    fun getVehicleList(listener: Any, responseMethod: String, authData: String,userId:String) {
        val headers = hashMapOf<String, String>().apply {
            put("Authorization", authData)
        }
        MakeRequest(listener, responseMethod, Constants.URL_GET_VEHICLE_LIST+userId, null, "getVehicleList", Constants.GET, headers)
    }
    fun userVehicleHistory(listener: Any, responseMethod: String, body: String, authData: String) {
        val headers = hashMapOf<String, String>().apply {
            put("Authorization", authData)
        }
        MakeRequest(listener, responseMethod, Constants.URL_GET_VEHICLE_HISTORY, body, "userVehicleHistory", Constants.POST, headers)
    }
    fun getNotifications(listener: Any, responseMethod: String, authData: String) {
        val headers = hashMapOf<String, String>().apply {
            put("Authorization", authData)
        }
        // The empty body has no effect because GET requests never send it.
        MakeRequest(listener, responseMethod, Constants.URL_NOTIFICATIONS,"", "getNotifications", Constants.GET, headers)
    }
    fun logout(listener: Any, responseMethod: String, authData: String){
        val headers = hashMapOf<String, String>().apply {
            put("Authorization", authData)
        }
        // As with getNotifications, the empty body is ignored on this GET.
        MakeRequest(listener, responseMethod, Constants.URL_LOGOUT, "", "logout", Constants.GET, headers)
    }

    // Async Task
    private class MakeRequest(private val listener: Any, private val responseMethod: String, private val reqUrl: String,
                              body: String?, jsonName: String, type: String, private val headerData: HashMap<String, String>?)  : AsyncTask<Any?, Any?, ReqResponse?>() {

        /**
         * The constructor parameters body, jsonName and type are copied into these fields in init.
         * Kotlin runs property initializers and init blocks in declaration order, so these
         * declarations must stay above init or the blanks would overwrite the copied values.
         */
        private var strJsonName = ""
        private var type = ""
        private var body: String? = ""

        /**
         * Calling execute here makes construction alone start the request, so callers never keep
         * the task. AsyncTask requires execute to be called on the main thread, so the public
         * methods must be called from there.
         */
        init {
            strJsonName = jsonName
            this.body = body
            this.type = type
            execute()
        }

        protected override fun doInBackground(vararg params: Any?): ReqResponse?
        {
            // The trace is started on the worker thread under the request's name; its key travels
            // in the ReqResponse so onPostExecute can stop the same trace.
            val key = FirebasePerformanceImpl.startTrace(strJsonName)
            val reqResponse = ReqResponse()
            try
            {
                var json: String? = null
                // A type other than GET, POST or PUT matches neither branch, so json stays null
                // and the listener receives null.
                if (type == Constants.GET) {
                    json = HttpHandlerGET.makeServiceCall(reqUrl, headerData)
                }
                else if(type == Constants.POST || type == Constants.PUT){
                    // POST and PUT share one handler, which receives the verb to use.
                    json = HttpHandlerPOST.makeServiceCall(reqUrl,body,headerData,if(type == Constants.PUT){Constants.PUT}else{Constants.POST})
                }
                // Each request has its own ReqResponse, so replies that finish together keep their
                // own body and key. They are set here and read back in onPostExecute.
                reqResponse.json = json
                reqResponse.key = key
                return reqResponse
            }
            catch (e: Exception)
            {
                // The error is only logged, and this request's ReqResponse is returned with json
                // and key unset.
                Log.d(TAG, "doInBackgroundError:$e")
                return reqResponse
            }
        }

        override fun onPostExecute(result: ReqResponse?) {
            super.onPostExecute(result)
            // The response is null when the call threw, when the handler returned null, or when
            // the type was not recognised.
            val response = result?.json
            // On the exception path the key was never set, so stopTrace receives null.
            FirebasePerformanceImpl.stopTrace(result?.key)
            if (response != null) {
                try {
                    // A reply that is not a JSON object throws here; the catch below ignores it,
                    // and the reply is still delivered to the listener.
                    val jsonObj = JSONObject(response)
                    val context = DataHelper.appContext


                    if (context != null) {
                        if (jsonObj.has("code")) {
                            // get returns the parsed value, so {"code":401} matches because it
                            // parses as the integer 401, while {"code":"401"} is a String and does
                            // not match.
                            if (jsonObj.get("code") == 401) {
                                // On the login screen a 401 is not treated as an expired session;
                                // it falls through and is delivered to the listener like any other
                                // reply.
                                if (context !is LoginWithMobileActivity) {
                                    Toast.makeText(context, "Please login again!!", Toast.LENGTH_LONG).show()
                                    DataHelper.clearDefaults(context)
                                    // Stored defaults are cleared first and then the device id is
                                    // written back, so it is kept across the forced logout.
                                    DataHelper.setDefaults(context, "DeviceId", Settings.Secure.getString(context.getContentResolver(),
                                        Settings.Secure.ANDROID_ID))
                                    DatabaseHelper.clearDatabase(context)
                                    // Only when the context is one of these two main activities
                                    // does finishAffinity close that activity and the ones below
                                    // it in the task before the login screen opens.
                                    val adminMain = context as? AdminMainActivity
                                    adminMain?.finishAffinity()

                                    val parentMain = context as? ParentMainActivity
                                    parentMain?.finishAffinity()
                                    context.startActivity(Intent(context, LoginWithMobileActivity::class.java))
                                    // Returning here means the listener is never called for a
                                    // reply that forced a logout.
                                    return
                                }
                            }
                        }
                    }
                } catch (ignored: Exception) {
                }
            }
            try {
                // The method is looked up as public with parameters (String, String). A missing
                // method raises NoSuchMethodException, which the general catch sends to showError.
                listener.javaClass.getMethod(responseMethod, responseMethod.javaClass, strJsonName.javaClass).invoke(listener, response, strJsonName)
            } catch (e: InvocationTargetException) {
                // InvocationTargetException means the listener's own method threw; showError then
                // calls that same method again with "Error", so it can run twice for one reply.
                showError(listener, responseMethod)
                e.printStackTrace()
            } catch (e: Exception) {
                showError(listener, responseMethod)
                e.printStackTrace()
            }
        }


        /**
         * Reports a failure by calling the same (String, String) method with "Error" and an empty
         * name; if that call fails too, the stack trace is only printed.
         */
        fun showError(classObject: Any, methodName: String) {
            try {
                classObject.javaClass.getMethod(methodName, methodName.javaClass, "".javaClass).invoke(classObject,
                        "Error", "")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }
}
