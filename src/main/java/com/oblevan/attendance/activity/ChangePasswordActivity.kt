/*
 * The activity changes the signed-in user's password in two server round trips. Tapping update
 * checks connectivity and that both password fields match, then requests an OTP for the phone of
 * the first entry in DataHelper.arrUserMeta. The string "otpResponse" passed to RequestManager
 * matches the handler below. On success, OTPActivity starts with request code 2, and the "otp"
 * extra it returns drives changePassword, whose reply arrives in changePasswordResponse. Each
 * request disables btnUpdate and shows the progress bar, and each response handler restores both
 * before parsing.
 */
package com.oblevan.attendance.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Toast
import com.crashlytics.android.Crashlytics
import com.google.firebase.iid.FirebaseInstanceId
import com.oblevan.attendance.R
import com.oblevan.attendance.model.helper.DataHelper
import com.oblevan.attendance.model.helper.RequestManager
import kotlinx.android.synthetic.main.activity_change_password.*
import org.json.JSONObject

class ChangePasswordActivity : AppCompatActivity() {
     override fun onCreate(savedInstanceState: Bundle?) {
         super.onCreate(savedInstanceState)
         setContentView(R.layout.activity_change_password)
     }
    /**
     * Dispatches on the tapped view's id; ids other than btnBack and btnUpdate do nothing.
     */
    fun onClick(view : View){
        var id = view.id
        if(id == R.id.btnBack){
            finish()
        } else if (id == R.id.btnUpdate){
            if(DataHelper.checkInternetConnection(this)){
                var strPass = edtNewPassword.text.toString()
                var strConfirmPass = edtConfirmNewPassword.text.toString()
                // Compares the raw text, while changePassword later sends the trimmed new
                // password.
                if(strPass == strConfirmPass){
                    sendOTP()
                } else {
                    Toast.makeText(this, "Password Mismatch", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this, "No internet connection", Toast.LENGTH_LONG).show()
            }

        }
    }
    private fun sendOTP(){
        if (DataHelper.checkInternetConnection(this)) {
            var json = JSONObject()
            json.put("deviceId", FirebaseInstanceId.getInstance().getToken() ?: "")
            json.put("deviceType", "1")
            // The !! throws if the user meta, its first profile or the phone is null, and nothing
            // here catches it.
            json.put("mobileNumber", DataHelper.arrUserMeta?.get(0)?.userProfile?.phone!!)
            // Stays disabled until otpResponse runs, so a second tap cannot send a duplicate
            // request.
            btnUpdate.isEnabled = false
            progressEditProfile.visibility = View.VISIBLE
            RequestManager.otp(this@ChangePasswordActivity, "otpResponse", json.toString())
        } else {
            Toast.makeText(this@ChangePasswordActivity, "No internet connection", Toast.LENGTH_LONG).show()
        }
    }
    fun otpResponse(response: String, msg: String) {
        btnUpdate.isEnabled = true
        progressEditProfile.visibility = View.GONE
        try {
            var jsonObject = JSONObject(response)
            // Only an exact "success" status moves on; otherwise the server's message is preferred
            // over the generic error text.
            if (jsonObject.has("status") && jsonObject.getString("status") == "success") {
                var intent = Intent(this@ChangePasswordActivity, OTPActivity::class.java)
                intent.putExtra("mobileNumber", DataHelper.arrUserMeta?.get(0)?.userProfile?.phone!!)
                intent.putExtra("from", "changePassword")
                // Request code 2 is the value onActivityResult checks for.
                startActivityForResult(intent, 2)
            } else if (jsonObject.has("message")) {
                Toast.makeText(this@ChangePasswordActivity, jsonObject.getString("message"), Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this@ChangePasswordActivity, "Error While Sending OTP", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            // Malformed JSON in the response lands here after the controls have already been
            // restored.
            Crashlytics.logException(e)
            Toast.makeText(this@ChangePasswordActivity, "Error While Sending OTP.", Toast.LENGTH_LONG).show()
        }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result with no data, or one without an "otp" extra, sends no request.
        if (requestCode == 2 && data != null) {
            try{
                if(data.hasExtra("otp")){
                    var otp = data.getStringExtra("otp")
                    changePassword(otp)
                }
            }catch (e : Exception){
                Crashlytics.logException(e)
            }
        }
    }
    fun changePassword(otp : String){
         if(DataHelper.checkInternetConnection(this)){
             try{
                 var json = JSONObject()
                 json.put("deviceId", FirebaseInstanceId.getInstance().getToken() ?: "")
                 json.put("deviceType", "1")
                 json.put("mobileNumber", DataHelper.arrUserMeta?.get(0)?.userProfile?.phone!!)
                 json.put("appVersion", "2.9.7")
                 json.put("appType", "2")
                 // Surrounding whitespace is trimmed, so " abc " is sent as "abc".
                 json.put("password", edtNewPassword.text.trim().toString())
                 json.put("otp",otp)
                 btnUpdate.isEnabled = false
                 progressEditProfile.visibility = View.VISIBLE
                 // The stored auth token goes with the request alongside the JSON body.
                 var authToken = DataHelper.getDefaults(this,"authToken");
                 RequestManager.changePassword(this@ChangePasswordActivity, "changePasswordResponse", json.toString(),authToken)
             }catch (e:Exception){
                 Crashlytics.logException(e)
             }


         } else {
             Toast.makeText(this@ChangePasswordActivity, "No internet connection", Toast.LENGTH_LONG).show()
         }
    }
     /**
      * Any server message is shown whatever the status, but the screen closes only on "success".
      */
     fun changePasswordResponse(response: String, msg: String) {
        btnUpdate.isEnabled = true
        progressEditProfile.visibility = View.GONE
        try {
            var jObject = JSONObject(response)
            if(jObject.has("message")){
                var strMessage = jObject.getString("message")
                Toast.makeText(this@ChangePasswordActivity,strMessage,Toast.LENGTH_LONG).show()
            }
            if(jObject.has("status")){
                var status = jObject.getString("status")

                if(status == "success"){
                   finish()
                }

            }

        }catch (e : Exception){

        }
     }
 }
