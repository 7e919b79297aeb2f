/*
 * Holds the login logic shared by screens that extend this class. OTP requests, OTP login and
 * password login each build a JSON body with the mobile number, fixed app and device fields and
 * the Firebase device token, show progressView, and hand the body to RequestManager with the name
 * of a handler. The handlers, loginResponse and otpResponse, hide progressView and set
 * responseCame. When a failed reply carries doPayment true, they show a payment prompt. On success
 * they open the next screen and finish this one. The handlers look up makePayment or
 * makePaymentCredentials in the current layout; if that lookup fails, the exception is caught and
 * the failure toast is shown.
 */
package com.oblevan.attendance.activity

import android.content.Intent
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.crashlytics.android.Crashlytics
import com.google.firebase.iid.FirebaseInstanceId
import com.oblevan.attendance.R
import com.oblevan.attendance.model.helper.DataHelper
import com.oblevan.attendance.model.helper.RequestManager

import org.json.JSONException
import org.json.JSONObject

open class LoginBaseActivity : AppCompatActivity() {
    /**
     * Set by sendOTP and read by otpResponse, which passes it to OTPActivity.
     */
    private var mobileNumber = ""
    /**
     * Set to true whenever a request ends, either by a reply or by an offline branch; nothing in
     * this class sets it to false.
     */
    var responseCame = true
    var progressView: RelativeLayout ?=null
    /**
     * When true, a successful OTP reply stays on this screen instead of opening OTPActivity.
     */
    var isResend = false
    /**
     * Changed only by a failed reply whose data holds doPayment. It keeps its last value, so a
     * later failed reply without the flag still shows the prompt if it was true.
     */
    var doPayment = false
    fun doLogin(phoneNo : String , otp: String ,type : String ) {
        if(DataHelper.checkInternetConnection(this)){
            progressView?.visibility=View.VISIBLE

            var obj = JSONObject()
            obj.put("type",type)
            obj.put("otp", otp)
            obj.put("mobileNumber", phoneNo)
            obj.put("appVersion", "6.0")
            obj.put("deviceType", "1")
            obj.put("appType", "6")
            val deviceToken = FirebaseInstanceId.getInstance().token
            // With no token, hasDeviceId is !"".isEmpty(), which is false, and deviceId is empty;
            // with a token, hasDeviceId is true unless the token is an empty string.
            if(deviceToken == null) {
                obj.put("hasDeviceId", !"".isEmpty())
                obj.put("deviceId", "")
            }else{
                obj.put("hasDeviceId", !deviceToken.isEmpty())
                obj.put("deviceId", deviceToken)
            }
            RequestManager.login(this, "loginResponse", obj.toString());
        }else{
            responseCame = true
            Toast.makeText(this, "No internet connection", Toast.LENGTH_LONG).show()
        }
    }
    @Throws(JSONException::class)
    fun doLoginWithCredentials(userName : String , pass: String ) {
        if(DataHelper.checkInternetConnection(this)){
            progressView?.visibility=View.VISIBLE
            val deviceToken = FirebaseInstanceId.getInstance().token
            var obj = JSONObject()
            obj.put("mobileNumber", userName)
            obj.put("password", pass)
            if(deviceToken == null){
                obj.put("deviceId", "")
            }else{
                obj.put("deviceId", deviceToken)
            }
            obj.put("appVersion", "6.0")
            obj.put("deviceType", "1")
            obj.put("appType", "6")
            // Gives the same result as the branches in doLogin: an absent or empty token makes
            // hasDeviceId false.
            obj.put("hasDeviceId", !(deviceToken ?: "").isEmpty())
            RequestManager.loginWithCredentials(this, "loginResponse", obj.toString());
        }else{
            responseCame = true
            Toast.makeText(this,"No internet connection", Toast.LENGTH_LONG).show()
        }
    }

    fun sendOTP(mobileNumber : String) {
        // The parameter is non-null, so the number is always stored, even when offline, for
        // otpResponse to forward.
        mobileNumber?.let{this.mobileNumber = mobileNumber }
        if(DataHelper.checkInternetConnection(this)){
            var mobileRequestBody = JSONObject()
            val deviceToken = FirebaseInstanceId.getInstance().token
            mobileRequestBody.put("deviceId", deviceToken ?: "")
            mobileRequestBody.put("appVersion", "6.0")
            mobileRequestBody.put("deviceType", "1")
            mobileRequestBody.put("appType", "6")
            mobileRequestBody.put("mobileNumber", mobileNumber)
            progressView?.visibility=View.VISIBLE

            RequestManager.otp(this, "otpResponse", mobileRequestBody.toString());
        }else{
            responseCame = true
            Toast.makeText(this,"No internet connection", Toast.LENGTH_LONG).show()
            // Unlike the two login methods, the offline branch here also hides progressView.
            progressView?.visibility=View.GONE
        }
    }

    fun loginResponse(response: String, msg: String) {
        responseCame = true
           try{
                progressView?.visibility=View.GONE

               val jsonObject = JSONObject(response)
               // data is read before the status check, so a reply without a data object throws and
               // ends in the catch with the "Failed to login." toast.
               val jsonObjectData = jsonObject.getJSONObject("data");
               // Example: {"status":"fail","data":{"doPayment":true},"message":"m"} shows and
               // animates makePaymentCredentials, and then the else branch below toasts "m".
               if(jsonObject.has("status") && jsonObject.getString("status").equals("fail")){
                     if(jsonObjectData.has("doPayment")){
                         this.doPayment = jsonObjectData.getBoolean("doPayment");
                     }
                    if(this.doPayment){
                        val makePayment = findViewById<TextView>(R.id.makePaymentCredentials);
                        makePayment.setVisibility(View.VISIBLE)
                        val animation = DataHelper.alphaAnimation();
                        findViewById<TextView>(R.id.makePaymentCredentials).startAnimation(animation)
                    }
               }
                if(jsonObject.has("status") && jsonObject.getString("status").equals("success") ){
                    var authToken = jsonObjectData.getString("token");
                    var isAdmin = jsonObjectData.getBoolean("admin");
                    // Both values are saved as strings, so isAdmin is stored as "true" or "false";
                    // GuardiansActivity reads the token back under "authToken".
                    DataHelper.setDefaults(this,"authToken",authToken);
                    DataHelper.setDefaults(this,"isAdmin",isAdmin.toString());
                    if(isAdmin){
                        startActivity(Intent(this,AdminMainActivity::class.java))
                    }else{
                        startActivity(Intent(this, ManualAttendanceActivity::class.java))
                    }
                    // Finishing removes the login screen, so Back from the next screen does not
                    // return here.
                    finish()
                }else{
                     if(jsonObject.has("message")){
                         var message = jsonObject.getString("message");
                         Toast.makeText(this,message, Toast.LENGTH_LONG).show()
                     }else
                         Toast.makeText(this,"Failed to login", Toast.LENGTH_LONG).show()
                }
           }
           catch(e: Exception){
                Crashlytics.logException(e)
                Toast.makeText(this,"Failed to login.", Toast.LENGTH_LONG).show()
           }

    }

    fun otpResponse(response: String, msg: String) {
        responseCame = true
        try{
            progressView?.visibility=View.GONE
            val jsonObject = JSONObject(response)
            // Unlike loginResponse, data is read only inside the fail branch, so a success reply
            // needs no data object. A fail reply without data throws and shows "Error While
            // getting OTP.".
            if(jsonObject.has("status") && jsonObject.getString("status").equals("fail")){
                var jsonData = jsonObject.getJSONObject("data")
                if(jsonData.has("doPayment")){
                    this.doPayment = jsonData.getBoolean("doPayment");
                }
                if(this.doPayment){
                    val makePayment = findViewById<TextView>(R.id.makePayment);
                    makePayment.setVisibility(View.VISIBLE)
                    val animation = DataHelper.alphaAnimation();
                    findViewById<TextView>(R.id.makePayment).startAnimation(animation)
                }
            }
            if (jsonObject.has("status") && jsonObject.getString("status").equals("success") ){
                // With isResend true, a success does nothing visible and the user stays on the
                // current screen.
                if(!this.isResend){
                    val otpIntent = Intent(this, OTPActivity::class.java)
                    otpIntent.putExtra("mobileNumber",mobileNumber)
                    startActivity(otpIntent)
                    finish()
                }
            }else{
                if(jsonObject.has("message")) {
                    var message = jsonObject.getString("message");
                    Toast.makeText(this,message, Toast.LENGTH_LONG).show()
                }
                else
                    Toast.makeText(this,"Error While getting OTP", Toast.LENGTH_LONG).show()
            }

        }catch(e: Exception){
            Crashlytics.logException(e)
            Toast.makeText(this,"Error While getting OTP.", Toast.LENGTH_LONG).show()
        }
    }

}
