/*
 * Serves as a sign-in screen that sends a one-time code to a mobile number, with links to password
 * login, a payment page and support. onCreate sets up the country picker and fixes the timezone
 * from the picker's starting country. If online, it then requests contact details for that
 * timezone. contactUsResponse stores the support phone number and other contact fields in
 * defaults, which the support branch of onClick reads later. Login taps go to the inherited
 * sendOTP, gated by the inherited responseCame flag.
 */
package com.oblevan.attendance.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.crashlytics.android.Crashlytics
import com.google.gson.GsonBuilder
import com.hbb20.CountryCodePicker
import com.oblevan.attendance.R
import com.oblevan.attendance.model.ContactUs
import com.oblevan.attendance.model.CountryCode
import com.oblevan.attendance.model.Timezone
import com.oblevan.attendance.model.helper.DataHelper
import com.oblevan.attendance.model.helper.RequestManager
import com.oblevan.attendance.service.FirebaseConfig
import kotlinx.android.synthetic.main.activity_login_mobile.*

class LoginWithMobileActivity : LoginBaseActivity() {

    var timezone: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_login_mobile)

        // Stores this activity as DataHelper's shared appContext.
        DataHelper.appContext = this

        progressView = findViewById<RelativeLayout>(R.id.lytProgress)

        FirebaseConfig.fetchRemoteConfigValues()

        // Read once, right after the fetch call; the click handler uses this captured URL.
        val mPaymentUrl = FirebaseConfig.payment_url
        val mPaymentMessage = FirebaseConfig.make_payment
        var makePayment : TextView = findViewById(R.id.makePayment)
        makePayment.setText(mPaymentMessage)

        timezone = DataHelper.getLocalCountryCode()

        var ccp: CountryCodePicker = findViewById(R.id.countryCodePicker)
        var countryCode = ccp!!.selectedCountryCodeAsInt

        // Only the length limit follows a country change, never the timezone. The field is cleared
        // because a new length filter does not shorten text already typed.
        ccp!!.setOnCountryChangeListener(CountryCodePicker.OnCountryChangeListener {
            ccp = findViewById(R.id.countryCodePicker)
            countryCode = ccp!!.selectedCountryCodeAsInt
            etMobileNumber.setText("")

            when{
                countryCode == CountryCode.IN.value -> {
                    setEditTextMaxLength(10)
                }
                countryCode == CountryCode.QA.value -> {
                    setEditTextMaxLength(8)
                }
                countryCode == CountryCode.MY.value -> {
                    setEditTextMaxLength(9)
                }
                countryCode == CountryCode.SG.value -> {
                    setEditTextMaxLength(8)
                }
                countryCode == CountryCode.US.value -> {
                    setEditTextMaxLength(10)
                }
                countryCode == CountryCode.DE.value -> {
                    setEditTextMaxLength(11)
                }
                countryCode == CountryCode.PH.value -> {
                    setEditTextMaxLength(10)
                }
            }
        })

        // Has to run before the contactUs request below, which sends this timezone; a code outside
        // these seven keeps the getLocalCountryCode() value.
        when{
            countryCode == CountryCode.IN.value -> {
                timezone = Timezone.IN.zone
            }
            countryCode == CountryCode.QA.value -> {
                timezone = Timezone.QA.zone
            }
            countryCode == CountryCode.SG.value -> {
                timezone = Timezone.SG.zone
            }
            countryCode == CountryCode.MY.value -> {
                timezone = Timezone.MY.zone
            }
            countryCode == CountryCode.US.value -> {
                timezone = Timezone.US.zone
            }
            countryCode == CountryCode.DE.value -> {
                timezone = Timezone.DE.zone
            }
            countryCode == CountryCode.PH.value -> {
                timezone = Timezone.PH.zone
            }
        }

        // The response is delivered to contactUsResponse, looked up by name
        if (DataHelper.checkInternetConnection(this)) {
            // Skipped when offline; the support number then comes from earlier stored defaults or
            // the built-in fallback.
            RequestManager.contactUs(this, "contactUsResponse", timezone)
        }


        makePayment.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(mPaymentUrl))
                startActivity(browserIntent)
            }
        })

    }

    fun setEditTextMaxLength(length: Int) {
        var filterArray: Array<InputFilter> = arrayOf(InputFilter.LengthFilter(length))
        var etMobile: EditText = findViewById(R.id.etMobileNumber)
        etMobile.setFilters(filterArray)
    }

    fun onClick(view: View) {
        if(view.getId() == R.id.btnLogin) {
            DataHelper.setDefaults(this, "timezone", timezone)
            if(responseCame) {
                // Only emptiness is checked, with no trimming or minimum length, so a single space
                // is accepted.
                if (etMobileNumber.getText().toString().length == 0) {
                    Toast.makeText(this, "Enter mobile number!", Toast.LENGTH_LONG).show()
                } else {
                    lytProgress.setVisibility(View.VISIBLE)
                    val dialCode:String = countryCodePicker.selectedCountryCode
                    DataHelper.hideKeyboard(view, this)
                    // Both inherited flags are set before sendOTP; with responseCame false,
                    // further login taps do nothing until it becomes true again.
                    isResend = false
                    responseCame = false
                    // The dial code is joined with no separator, e.g. "65" + "81234567" gives
                    // "6581234567".
                    sendOTP(dialCode+etMobileNumber.getText().toString())
                }
            }
        }else if (view.getId() == R.id.txtLoginWithCredentials) {
            // This screen is not finished, so finishing the credentials screen returns here.
            startActivity(Intent(this, LoginWithCredentialsActivity::class.java))
        }else if (view.getId() == R.id.txtNeedSupport) {
            val intent = Intent(Intent.ACTION_DIAL)
            var phoneNumber: String = DataHelper.getDefaults(this, "phoneNumber")
            // A non-empty stored number is used unchanged. An empty one is replaced by a built-in
            // number chosen by timezone: QA gets its own, all others the +91 one.
            if(phoneNumber.length != 0) {

            }else {
                if(Timezone.IN.zone == timezone) {
                    phoneNumber = "+91 00000 00000"
                }else if(Timezone.QA.zone == timezone) {
                    phoneNumber = "+974 00000000"
                }else if(Timezone.PH.zone == timezone) {
                    phoneNumber = "+91 00000 00000"
                }else {
                    phoneNumber = "+91 00000 00000"
                }
            }
            intent.data = Uri.parse("tel:" + phoneNumber)
            startActivity(intent)
        }
    }

    // Gson maps the JSON onto ContactUs, and only a status of exactly "success" stores the six
    // contact fields. "phoneNumber" is the key the support tap reads. A malformed reply or a
    // missing data object throws; the exception is logged to Crashlytics and earlier stored values
    // stay in place.
    fun contactUsResponse(response: String, msg: String) {
        try {
            var gson = GsonBuilder().create()
            var contactUsData = gson.fromJson(response, ContactUs::class.java)

            if (contactUsData.status != null && contactUsData.status.equals("success")) {

                var data = contactUsData.getData()

                DataHelper.setDefaults(this, "phoneNumber", data.getPhoneNumber())
                DataHelper.setDefaults(this, "email", data.getEmail())
                DataHelper.setDefaults(this, "website", data.getWebsite())
                DataHelper.setDefaults(this, "description", data.getDescription())
                DataHelper.setDefaults(this, "address", data.getAddress())
                DataHelper.setDefaults(this, "whatsApp", data.getWhatsApp())
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
    }
}
