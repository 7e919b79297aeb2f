/*
 * Shows the app's contact details and turns each one into an action. onCreate styles the labels
 * and, only when online, asks RequestManager.contactUs for the details, passing a time zone and
 * the callback name "contactUsResponse". That callback parses the JSON reply with Gson into
 * ContactUs, writes the fields into the labels and wires the WhatsApp taps. email, call and web
 * build their intents from the labels' current text, so they use the server's values once the
 * reply has been applied, and the layout's text before that. Each of the four actions logs an
 * analytics event under a shared event name, with a "button_events" value naming the button,
 * before doing anything else.
 */
package com.oblevan.attendance.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.crashlytics.android.Crashlytics
import com.google.gson.GsonBuilder
import com.oblevan.attendance.R
import com.oblevan.attendance.model.ContactUs
import com.oblevan.attendance.model.helper.DataHelper
import com.oblevan.attendance.model.helper.RequestManager
import com.oblevan.attendance.service.AnalyticsApplication
import com.oblevan.attendance.service.FirebaseConfig

import java.util.TimeZone

class ContactUsActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_us)
        FirebaseConfig.fetchRemoteConfigValues()

        val btnBack = findViewById<ImageButton>(R.id.btnBack)
        btnBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })

        val txtWebAddress = findViewById<TextView>(R.id.txtWebAddress)
        // Each label loads the same asset font again through a separate createFromAsset call, and
        // the path is relative to the app's assets folder.
        txtWebAddress.setTypeface(Typeface.createFromAsset(assets, "fonts/gotham_htf_book.otf"))
        val txtPhone = findViewById<TextView>(R.id.txtPhone)
        txtPhone.setTypeface(Typeface.createFromAsset(assets, "fonts/gotham_htf_book.otf"))
        val txtEmail = findViewById<TextView>(R.id.txtEmail)
        txtEmail.setTypeface(Typeface.createFromAsset(assets, "fonts/gotham_htf_book.otf"))
        val txtAddress = findViewById<TextView>(R.id.txtAddress)
        txtAddress.setTypeface(Typeface.createFromAsset(assets, "fonts/gotham_htf_book.otf"))
        val txtTitle = findViewById<TextView>(R.id.txtTitle)
        txtTitle.setTypeface(Typeface.createFromAsset(assets, "fonts/gotham_htf_book.otf"))

        // The stored value is used as a non-null String, so a missing entry has to come back as an
        // empty string for the fallback below to apply.
        var timeZone: String = DataHelper.getDefaults(this, "timezone")

        // With no connection no request is sent, and the labels keep the text from the layout.
        if (DataHelper.checkInternetConnection(this)) {
            // Fall back to the device time zone when none has been stored
            if (timeZone.isEmpty()) {
                val tz = TimeZone.getDefault()
                if (tz != null) {
                    timeZone = tz.getID()
                } else {
                    timeZone = "Asia/India"
                }
            }
            val responseMethod = "contactUsResponse"
            // responseMethod matches the name of contactUsResponse below.
            RequestManager.contactUs(this, responseMethod, timeZone)
        }

        // This is the same view as txtEmail above; the labels and the image buttons share
        // handlers, so email, call and web each have two tap targets.
        val txtEmailContact = findViewById<TextView>(R.id.txtEmail)
        txtEmailContact.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                email()
            }
        })

        val txtPhoneContact = findViewById<TextView>(R.id.txtPhone)
        txtPhoneContact.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                call()
            }
        })

        val txtWebContact = findViewById<TextView>(R.id.txtWebAddress)
        txtWebContact.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                web()
            }
        })
        val mailButton = findViewById<ImageButton>(R.id.mailButton)
        mailButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                email()
            }
        })
        val callButton = findViewById<ImageButton>(R.id.callButton)
        callButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                call()
            }
        })
        val browserButton = findViewById<ImageButton>(R.id.browserButton)
        browserButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                web()
            }
        })
        // Underline the contact links
        (findViewById(R.id.txtEmail) as TextView).paintFlags = findViewById<TextView>(R.id.txtEmail).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        (findViewById(R.id.txtPhone) as TextView).paintFlags = findViewById<TextView>(R.id.txtPhone).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        (findViewById(R.id.txtWebAddress) as TextView).paintFlags = findViewById<TextView>(R.id.txtPhone).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        (findViewById(R.id.whatsappText) as TextView).paintFlags = findViewById<TextView>(R.id.whatsappText).paintFlags or Paint.UNDERLINE_TEXT_FLAG
    }

    fun whatsapp(whatsAppNumber: String) {
        val bundle = Bundle()
        bundle.putString("button_events", "whatsappContactus")
        (application as AnalyticsApplication).logEvent("neotrack_button_events", bundle)
        try {
            // This is only an installed check: a missing package throws NameNotFoundException,
            // which is caught below, so no intent is started and a toast is shown instead.
            packageManager.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES)
            // The number goes in as the phone parameter, and the prefilled text is padding, a
            // separator line, then the app version and the device SDK level.
            val uri = Uri.parse("https://api.whatsapp.com/send?phone=" + whatsAppNumber +
                    "&text=                                                                                                                                                    "
                    + "**********************************"
                    + "App Version - 6.0 Android Version - " + Build.VERSION.SDK)
            val waIntent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(waIntent)
        } catch (e: PackageManager.NameNotFoundException) {
            Toast.makeText(this, "WhatsApp not Installed. Install WhatsApp to continue..", Toast.LENGTH_SHORT).show()
        }
    }

    fun email() {
        val bundle = Bundle()
        bundle.putString("button_events", "emailContactus")
        (application as AnalyticsApplication).logEvent("neotrack_button_events", bundle)
        var regards = ""
        var phoneNumber = ""
        try {
            // Index 0 throws on an empty list, and the catch keeps what was set so far: both
            // strings stay empty, or regards alone is filled if only the phone line throws.
            regards = if (DataHelper.arrUserMeta != null) DataHelper.arrUserMeta!![0].userProfile.parentName else ""
            phoneNumber = if (DataHelper.arrUserMeta != null) DataHelper.arrUserMeta!![0].userProfile.phone else ""
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }

        try {
            val txtEmail = findViewById<TextView>(R.id.txtEmail)
            // ACTION_SENDTO with a mailto URI restricts the chooser to mail apps, and the address
            // is whatever the label currently shows.
            val uriText = "mailto:" + txtEmail.text.toString()
            val emailIntent = Intent(Intent.ACTION_SENDTO)
            emailIntent.data = Uri.parse(uriText)
            // The subject and body carry the user's phone number and a query template for the user
            // to fill in, signed with the parent name.
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback - $phoneNumber")
            emailIntent.putExtra(Intent.EXTRA_TEXT, "Hi NeoTrack,\n\nQuery:<Please enter query here>,\nPhone:$phoneNumber\nCallback:Yes/No\n\n\nRegards,\n $regards")
            // If no app can handle the intent, startActivity throws; the throw is logged and the
            // screen stays as it is.
            startActivity(emailIntent)
        } catch (e: Exception) {
            Crashlytics.logException(e)
            e.printStackTrace()
        }
    }

    fun call() {
        val bundle = Bundle()
        bundle.putString("button_events", "callContactus")
        (application as AnalyticsApplication).logEvent("neotrack_button_events", bundle)
        try {
            // ACTION_DIAL only opens the dialer with the number filled in, so no call-phone
            // permission is needed.
            val intent = Intent(Intent.ACTION_DIAL)
            val txtPhone = findViewById<TextView>(R.id.txtPhone)
            val uri = "tel:" + txtPhone.text.toString()
            intent.data = Uri.parse(uri)
            startActivity(intent)
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
    }

    fun web() {
        val bundle = Bundle()
        bundle.putString("button_events", "webContactus")
        (application as AnalyticsApplication).logEvent("neotrack_button_events", bundle)
        try {

            val txtWeb = findViewById<TextView>(R.id.txtWebAddress)
            val uri = "http://" + txtWeb.text.toString()
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(uri)
            startActivity(intent)
        } catch (e: Exception) {
            Crashlytics.logException(e)
            e.printStackTrace()
        }

    }

    /**
     * This receives the raw response body; msg is not read here.
     */
    fun contactUsResponse(response: String, msg: String) {

        try {
            val gson = GsonBuilder().create()
            val contactUs = gson.fromJson(response, ContactUs::class.java)
            var status = contactUs.status
            // The match is case-sensitive, so a status of "Success" falls through to the message
            // or failure toast.
            if (status != null && status.equals("success")) {
                val contactUsData = contactUs.data
                findViewById<TextView>(R.id.txtWebAddress).text = contactUsData.website
                findViewById<TextView>(R.id.txtPhone).text = contactUsData.phoneNumber
                findViewById<TextView>(R.id.txtEmail).text = contactUsData.email
                findViewById<TextView>(R.id.txtAddress).text = contactUsData.address
                findViewById<TextView>(R.id.whatsappText).text = contactUsData.whatsApp
                // The WhatsApp row is kept hidden in both cases
                if (contactUsData.whatsApp != null && contactUsData.whatsApp!!.length > 0) {
                    (findViewById(R.id.whatsappLayout) as LinearLayout).setVisibility(View.GONE)
                } else {
                    (findViewById(R.id.whatsappLayout) as LinearLayout).setVisibility(View.GONE)
                }
                // The WhatsApp listeners are attached only here, after a successful reply, and
                // capture contactUsData, so each tap uses the number from this response.
                val whatsApp = findViewById<ImageButton>(R.id.whatsapp)
                whatsApp.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        whatsapp(contactUsData.whatsApp)
                    }
                })

                val whatsAppText = findViewById<TextView>(R.id.whatsappText)
                whatsAppText.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        whatsapp(contactUsData.whatsApp)
                    }
                })

            } else if (contactUs.message != null) {
                Toast.makeText(this, contactUs.message, Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this, "Failed to Load contact details", Toast.LENGTH_LONG).show()
            }


        } catch (e: Exception) {
            // Malformed JSON, or a null data object that is dereferenced above, lands here and
            // gets a generic toast, which differs from the other failure toast only by its
            // trailing period.
            Crashlytics.logException(e)
            Toast.makeText(this, "Failed to Load contact details.", Toast.LENGTH_LONG).show()
        }
    }


}
