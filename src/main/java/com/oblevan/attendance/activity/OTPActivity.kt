/*
 * Screen for entering a four-digit OTP, one character per EditText. Focus moves to the next box as
 * each fills. When all four are filled, doNavigate joins the digits. It then either returns them
 * to the calling screen as an activity result or passes them to the inherited doLogin, depending
 * on the "from" extra. A 60-second CountDownTimer keeps Resend disabled until it finishes. Resend
 * restarts the timer and calls the inherited sendOTP with the stored mobile number.
 */
package com.oblevan.attendance.activity

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.widget.EditText

import com.crashlytics.android.Crashlytics
import com.oblevan.attendance.R
import com.oblevan.attendance.model.helper.DataHelper
import kotlinx.android.synthetic.main.activity_otp.*

class OTPActivity : LoginBaseActivity(), View.OnFocusChangeListener {

    // Both stay empty when the intent lacks the extra; if both are empty, a complete OTP never
    // triggers doNavigate.
    var mobileNumber  = ""
    var from          = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_otp)

        // Gives the inherited progressView this screen's progress layout.
        progressView = lytProgressOTP

        if(intent.hasExtra("mobileNumber"))
            mobileNumber    = intent.getStringExtra("mobileNumber")

        if(intent.hasExtra("from"))
            from            = intent.getStringExtra("from")

        // Matches the timer's starting state: Resend is disabled and marked selected until
        // onFinish re-enables it.
        txtOtpTimer.text    = "60 Secs"
        btnResend.isEnabled = false
        btnResend.isSelected= true

        setTimer()

        // With onFocusChange below, focusing any box clears it, so tapping a filled box empties it
        // for retyping.
        etFirst.onFocusChangeListener   = this
        etSecond.onFocusChangeListener  = this
        etThird.onFocusChangeListener   = this
        etFourth.onFocusChangeListener  = this

        etFirst.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (etFirst.text.length > 0)
                    // Moving focus here also clears etSecond through onFocusChange, so retyping
                    // the first digit wipes the second.
                    etSecond.requestFocus()
            }
        })

        etSecond.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (etSecond.text.length > 0)
                    etThird.requestFocus()
            }
        })

        etThird.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (etThird.text.length > 0)
                    etFourth.requestFocus()
            }
        })


        etFourth.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable?) {

                // All four boxes are checked, not just this one, because earlier boxes may have
                // been cleared by focus changes.
                if (etFirst.text.length > 0 && etSecond.text.length > 0 && etThird.text.length > 0 && etFourth.text.length > 0) {
                    if(mobileNumber != "" || from != "")
                        doNavigate()
                }
            }
        })

        // The countdown restarts and Resend is locked before a new OTP is requested.
        btnResend.setOnClickListener { v ->
            setTimer()
            btnResend.isEnabled   = false
            btnResend.isSelected  = true

            isResend = true
            sendOTP(mobileNumber)
        }

    }

    private fun doNavigate() {
        DataHelper.hideKeyboard(etFourth, this@OTPActivity)

        // For example, boxes holding 1, 2, 3 and 4 give otp = "1234".
        var otp  = etFirst.text.toString() + etSecond.text.toString() + etThird.text.toString() + etFourth.text.toString()

        when(from) {

            "changePassword" -> {
                val intent = Intent(this, ChangePasswordActivity::class.java)
                intent.putExtra("otp", otp)
                // Result code 2 carries the otp extra back to the caller; this value distinguishes
                // it from the profile case.
                setResult(2, intent)
                finish()
            }

            "profile" -> {
                val intent = Intent()
                intent.putExtra("otp", otp)
                // Result code 1 marks an OTP collected for the profile flow.
                setResult(1, intent)
                finish()
            }

            else -> doLogin(mobileNumber, otp, "otp")
        }
    }

    override fun onFocusChange(v: View?, hasFocus: Boolean) {

        // The cast relies on this listener being set only on the four EditTexts in onCreate.
        if(hasFocus)
            (v as EditText).setText("")

    }

    // Holds the timer most recently started, so onDestroy can cancel it.
    private var timer: CountDownTimer? = null

    // Every call starts a new timer, kept until the screen goes.
    private fun setTimer() {

        try {

            // Runs 60000 ms with 1000 ms ticks; each tick shows whole seconds, so 59400 ms left
            // displays "59 Secs".
            timer = object : CountDownTimer(60 * 1000.toLong(), 1000) {
                override fun onTick(millisUntilFinished: Long) {

                    txtOtpTimer.text = (millisUntilFinished / 1000).toString() + " Secs"

                }

                override fun onFinish() {
                    txtOtpTimer.text = "00 Secs"
                    btnResend.isEnabled   = true
                    btnResend.isSelected  = false
                }
            }.start()

        } catch (e: Exception) {
            Crashlytics.logException(e)
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown so its callbacks don't update views after the activity is destroyed.
        timer?.cancel()
    }

    // Only btnBack is handled here; clicks from any other view id are ignored.
    fun onClick(v: View) {

        if(v.id == R.id.btnBack)
            finish()
    }
}
