/*
 * Shows a static about-us screen and fills a cache of contact details held in DataHelper defaults.
 * onCreate sets up the back button and font, then asks RequestManager for the contact details only
 * if none are stored yet and a connection is available. contactUsResponse parses the reply with
 * Gson and stores the five fields on success. On a failure status it shows a toast, and on any
 * parse error it logs the exception and shows a toast.
 */
package com.oblevan.attendance.activity

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import com.crashlytics.android.Crashlytics
import com.google.gson.GsonBuilder
import com.oblevan.attendance.R
import com.oblevan.attendance.model.ContactUs
import com.oblevan.attendance.model.helper.DataHelper
import com.oblevan.attendance.model.helper.RequestManager
import java.util.TimeZone

class AboutUsActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us)

        findViewById<ImageButton>(R.id.btnBackAboutUs).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.txtContent).typeface = Typeface.createFromAsset(assets, "fonts/gotham_htf_book.otf")

        // Only fetch the contact details when they have not been cached yet
        if (DataHelper.getDefaults(this,"description") == "") {
            if (DataHelper.checkInternetConnection(this)) {
                // The string argument matches the name of contactUsResponse below, so the two must
                // stay in step if either is renamed; the device's time zone ID goes with the
                // request.
                RequestManager.contactUs(this, "contactUsResponse", TimeZone.getDefault()?.id ?: "Asia/India")
            }
        }
    }

    fun contactUsResponse(response: String, msg: String) {
        // Malformed JSON or a missing data object throws here, and the catch turns it into a
        // logged exception plus a generic toast.
        try {
            val gson = GsonBuilder().create()

            val contactUsObject = gson.fromJson(response,ContactUs::class.java)

            // Nothing is stored unless the status is exactly "success", so a failed reply leaves
            // the cache empty and the next onCreate tries again.
            if (contactUsObject.status != null && contactUsObject.status == "success") {
                val data = contactUsObject.data
                DataHelper.setDefaults(this,"phoneNumber",data.phoneNumber)
                DataHelper.setDefaults(this,"email",data.email)
                DataHelper.setDefaults(this,"website",data.website)
                // Storing description is what makes the check in onCreate skip later fetches.
                DataHelper.setDefaults(this,"description",data.description)
                DataHelper.setDefaults(this,"address",data.address)
            } else {
                // The server's own message is preferred; the generic text is only the fallback.
                if (contactUsObject.message != null)
                    Toast.makeText(this, contactUsObject.message, Toast.LENGTH_LONG).show()
                else {
                    Toast.makeText(this,"Error While Loading information",Toast.LENGTH_LONG).show()
                }
            }

        }
        catch (e:Exception)
        {
            Crashlytics.logException(e)
            Toast.makeText(this,"Error While Loading information",Toast.LENGTH_LONG).show()
        }
    }
}
