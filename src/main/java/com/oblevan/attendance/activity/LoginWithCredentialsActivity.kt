/*
 * Signs a user in with a mobile number and password, with links to a payment page and a support
 * call. onCreate wires the country picker, decides the timezone once from the picker's starting
 * country and captures the payment link. onClick routes taps on the back, support and login views
 * by id. Login input is checked locally and, if it passes, handed to the inherited
 * doLoginWithCredentials with the dial code prefixed. The inherited responseCame flag gates login:
 * a tap does nothing while it is false, and this class clears it before each request.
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

import com.hbb20.CountryCodePicker
import com.oblevan.attendance.R
import com.oblevan.attendance.model.CountryCode
import com.oblevan.attendance.model.Timezone
import com.oblevan.attendance.model.helper.DataHelper
import com.oblevan.attendance.service.FirebaseConfig
import kotlinx.android.synthetic.main.activity_login_with_credentials.*
import org.json.JSONException

class LoginWithCredentialsActivity: LoginBaseActivity() {

    /**
     * Starts from DataHelper.getLocalCountryCode() and is replaced in onCreate when the picker's
     * starting country is one of the seven listed. It is saved under "timezone" on each login tap
     * and picks the fallback support number.
     */
    var timezone: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_login_with_credentials)

        progressView = findViewById<RelativeLayout>(R.id.lytProgressCredential)

        FirebaseConfig.fetchRemoteConfigValues()

        // Both remote-config values are read once, right after the fetch call, and the click
        // handler below uses this captured URL.
        val mPaymentUrl = FirebaseConfig.payment_url
        val mPaymentMessage = FirebaseConfig.make_payment
        var makePayment : TextView = findViewById(R.id.makePaymentCredentials)
        makePayment.setText(mPaymentMessage)

        timezone = DataHelper.getLocalCountryCode()

        var ccp: CountryCodePicker = findViewById(R.id.countryCodePickerCredentials)
        var countryCode = ccp!!.selectedCountryCodeAsInt

        // Only the length limit follows a country change; the timezone keeps the value decided at
        // startup. The field is cleared first because a new length filter does not shorten text
        // already typed, e.g. 11 digits entered for DE would otherwise stay after switching to
        // QA's 8. A country outside the seven keeps the previous limit.
        ccp!!.setOnCountryChangeListener(CountryCodePicker.OnCountryChangeListener {
            ccp = findViewById(R.id.countryCodePickerCredentials)
            countryCode = ccp!!.selectedCountryCodeAsInt
            etMobileNumberCredentials.setText("")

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

        // Runs once with the picker's starting country; any other code keeps the
        // getLocalCountryCode() value.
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

        makePayment.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(mPaymentUrl))
                startActivity(browserIntent)
            }
        })
    }

    private fun setEditTextMaxLength(length: Int) {
        var filterArray: Array<InputFilter> = arrayOf(InputFilter.LengthFilter(length))
        var etMobile: EditText = findViewById(R.id.etMobileNumberCredentials)
        etMobile.setFilters(filterArray);
    }

    @Throws(JSONException::class)
    fun onClick(view: View) {
        if(view.getId() == R.id.lytBack) {
            finish()
        }else if(view.getId() == R.id.txtNeedSupport) {
            val intent = Intent(Intent.ACTION_DIAL)
            // A number stored by an earlier contact-us reply is used when non-empty. Otherwise a
            // built-in number is chosen by timezone: QA gets its own, every other zone the +91
            // one.
            var phoneNumber: String = DataHelper.getDefaults(this, "phoneNumber")
            if(phoneNumber.length == 0) {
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
        }else if(view.getId() == R.id.btnLogin) {
            // Saved before the responseCame check, so it is stored even when the tap is ignored.
            DataHelper.setDefaults(this, "timezone", timezone)
            if(responseCame) {
                // Emptiness is tested on the raw text but the length rules on trimmed text, so a
                // password of six spaces passes this test and fails the next ones.
                if (!etMobileNumberCredentials.getText().toString().equals("") && !edtPassword.getText().toString().equals("")) {
                    // Needs at least 8 characters after trimming: "1234567" is rejected,
                    // "12345678" passes.
                    if(etMobileNumberCredentials.getText().toString().trim().length > 7) {
                        if(edtPassword.text.toString().trim().length > 5) {

                            responseCame = false
                            // The picker's code string is joined straight to the untrimmed number
                            // with no separator, e.g. "974" + "55123456" gives "97455123456".
                            val mobileNo: String = countryCodePickerCredentials.selectedCountryCode + etMobileNumberCredentials.text.toString()
                            doLoginWithCredentials(mobileNo, edtPassword.getText().toString())
                        }else {
                            Toast.makeText(this, "Password should contain minimum 6 characters", Toast.LENGTH_LONG).show()
                        }
                    }else {
                        Toast.makeText(this, "Mobile number should contain minimum 8 characters", Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(this, "Mobile number or Password could not be empty.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
