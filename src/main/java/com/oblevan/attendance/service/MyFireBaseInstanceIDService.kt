/*
 * Runs when the instance ID token is refreshed: it reads the token, discards its value, and stores
 * "hasToken" as "true" through DataHelper, only printing any exception.
 */
package com.oblevan.attendance.service

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService
import com.oblevan.attendance.model.helper.DataHelper

class MyFireBaseInstanceIDService : FirebaseInstanceIdService() {
    override fun onTokenRefresh() {
        try {
            FirebaseInstanceId.getInstance().token
            DataHelper.setDefaults(this, "hasToken", "true");
        }catch (ex:Exception){
            ex.printStackTrace()
        }
    }
}
