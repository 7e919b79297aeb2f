/*
 * Robolectric tests of the login screens: mobile number with OTP, password credentials, the
 * support dial button and behaviour with no network. Each test boots a fresh Session, drives the
 * views directly and reads the started intents with Session.started. Results are checked through
 * toasts, the stored authToken and isAdmin prefs, and the OTPs that BackendStandIn records under
 * the full number. A full number is the dialling code 91 followed by the typed ten digits.
 */
package com.oblevan.attendance

import android.content.Intent
import android.view.View
import android.widget.EditText
import com.oblevan.attendance.activity.AdminMainActivity
import com.oblevan.attendance.activity.LoginWithCredentialsActivity
import com.oblevan.attendance.activity.LoginWithMobileActivity
import com.oblevan.attendance.activity.ManualAttendanceActivity
import com.oblevan.attendance.activity.OTPActivity
import com.oblevan.attendance.server.BackendStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LoginTest {
    /**
     * These are positions in the country picker's list passed to Session.chooseCountry, not
     * dialling codes.
     */
    private val india = 1
    private val qatar = 4

    private fun loginScreen(): LoginWithMobileActivity {
        Session.launcher()
        return AppHost.launch(Session.started(LoginWithMobileActivity::class.java))
    }

    /**
     * Puts one character into each of the four OTP boxes in order, so otp needs at least four
     * characters; for "1234", etFirst gets "1" and etFourth gets "4".
     */
    private fun typeOtp(a: OTPActivity, otp: String) =
        listOf(R.id.etFirst, R.id.etSecond, R.id.etThird, R.id.etFourth).forEachIndexed { i, id ->
            a.findViewById<EditText>(id).setText(otp.substring(i, i + 1))
        }

    private fun askOtp(a: LoginWithMobileActivity, number: String) {
        Session.chooseCountry(a.findViewById(R.id.countryCodePicker), india)
        a.findViewById<EditText>(R.id.etMobileNumber).setText(number)
        a.findViewById<View>(R.id.btnLogin).performClick()
        // The always-true condition gives the click's pending work a turn before the caller reads
        // toasts or started intents.
        AppHost.waitFor { true }
    }

    @Test
    fun mobileNumberAndOtpLogInToTheHomes() {
        // Each pair is a number and the home it must open: 9900000004 leads to
        // ManualAttendanceActivity and admin 9900000003 to AdminMainActivity. Each pass boots
        // again so the first login's prefs don't carry over.
        for ((number, home) in listOf("9900000004" to ManualAttendanceActivity::class.java, "9900000003" to AdminMainActivity::class.java)) {
            Session.boot()
            val login = loginScreen()
            askOtp(login, number)
            AppHost.shot(login, "login-mobile")
            val otpIntent = Session.started(OTPActivity::class.java)
            // The OTP screen gets the number with the country's code in front, so the India
            // position turns 9900000004 into 919900000004.
            assertEquals("91$number", otpIntent.getStringExtra("mobileNumber"))
            val otp = AppHost.launch<OTPActivity>(otpIntent)
            typeOtp(otp, BackendStandIn.lastOtp("91$number")!!)
            AppHost.shot(otp, "otp")
            Session.started(home)
            assertTrue(Session.prefs().getString("authToken", "")!!.isNotEmpty())
            // isAdmin is stored as the text "true" or "false", matched here against whether the
            // expected home is the admin one.
            assertEquals((home == AdminMainActivity::class.java).toString(), Session.prefs().getString("isAdmin", ""))
        }
    }

    @Test
    fun mobileScreenRules() {
        Session.boot()
        val a = loginScreen()
        val field = a.findViewById<EditText>(R.id.etMobileNumber)
        a.findViewById<View>(R.id.btnLogin).performClick()
        // Clicking with an empty field only toasts; no request is needed to reject it.
        assertEquals("Enter mobile number!", Session.toast())

        field.setText("5551234567")
        Session.chooseCountry(a.findViewById(R.id.countryCodePicker), qatar)
        // Changing the country empties the field. At the qatar position the field then holds at
        // most eight digits, so typing ten keeps "12345678".
        assertEquals("", field.text.toString())
        field.setText("1234567890")
        assertEquals("12345678", field.text.toString())

        askOtp(a, "9999999999")
        AppHost.waitFor { Session.toast() == "This mobile number is not registered" }
        // An unregistered number leaves the payment link hidden; only the pending-payment reply
        // below shows it.
        assertEquals(View.GONE, a.findViewById<View>(R.id.makePayment).visibility)

        a.findViewById<EditText>(R.id.etMobileNumber).setText("9900000002")
        a.findViewById<View>(R.id.btnLogin).performClick()
        AppHost.waitFor { Session.toast() == "Payment pending. Please pay the school fees to continue." }
        val pay = a.findViewById<View>(R.id.makePayment)
        assertEquals(View.VISIBLE, pay.visibility)
        Session.idle(1500) // the link blinks
        AppHost.shot(a, "login-payment")
        pay.performClick()
        val browse = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browse.action)
        // The payment link opens a VIEW intent on the backend's payment URL rather than a screen
        // of the app.
        assertEquals(BackendStandIn.url("payment"), browse.dataString)
    }

    @Test
    fun otpScreenWrongOtpThenResend() {
        Session.boot()
        val number = "919900000001"
        val a = AppHost.launch<OTPActivity>(Intent(Session.app, OTPActivity::class.java).putExtra("mobileNumber", number))
        val resend = a.findViewById<View>(R.id.btnResend)
        // Resend starts disabled; it is only checked as enabled after 60 000 ms of main-looper
        // time have passed.
        assertFalse(resend.isEnabled)
        typeOtp(a, "0000")
        AppHost.waitFor { Session.toast() == "Invalid OTP" }

        Session.idle(60_000)
        assertTrue(resend.isEnabled)
        resend.performClick()
        AppHost.waitFor { BackendStandIn.lastOtp(number) != null && a.findViewById<View>(R.id.lytProgressOTP).visibility == View.GONE }
        // After resending, the screen stays open and nothing is started, so the new OTP is typed
        // into the same activity and leads to the staff home.
        assertFalse(a.isFinishing)
        assertNull(shadowOf(Session.app).nextStartedActivity)
        AppHost.shot(a, "otp-resent")
        typeOtp(a, BackendStandIn.lastOtp(number)!!)
        Session.started(ManualAttendanceActivity::class.java)
    }

    @Test
    fun credentialsLogin() {
        Session.boot()
        val login = loginScreen()
        login.findViewById<View>(R.id.txtLoginWithCredentials).performClick()
        val a = AppHost.launch<LoginWithCredentialsActivity>(Session.started(LoginWithCredentialsActivity::class.java))
        Session.chooseCountry(a.findViewById(R.id.countryCodePickerCredentials), india)
        val number = a.findViewById<EditText>(R.id.etMobileNumberCredentials)
        val password = a.findViewById<EditText>(R.id.edtPassword)
        val btn = a.findViewById<View>(R.id.btnLogin)
        fun attempt(n: String, p: String) { number.setText(n); password.setText(p); btn.performClick() }

        attempt("", "admin1")
        assertEquals("Mobile number or Password could not be empty.", Session.toast())
        attempt("9900003", "admin1")
        assertEquals("Mobile number should contain minimum 8 characters", Session.toast())
        attempt("9900000003", "admin")
        assertEquals("Password should contain minimum 6 characters", Session.toast())

        attempt("9900000003", "wrong-password")
        AppHost.waitFor { Session.toast() == "Invalid mobile number or password" }
        attempt("9900000002", "parent2")
        AppHost.waitFor { Session.toast() == "Payment pending. Please pay the school fees to continue." }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.makePaymentCredentials).visibility)
        AppHost.shot(a, "login-credentials")

        attempt("9900000003", "admin1")
        Session.started(AdminMainActivity::class.java)
        assertEquals("true", Session.prefs().getString("isAdmin", ""))
    }

    @Test
    fun needSupportDialsContactOrFallback() {
        // Taps a support button, asserts that a DIAL intent was started and returns the number
        // after the URI's scheme.
        fun dialled(a: android.app.Activity, button: Int): String? {
            a.findViewById<View>(button).performClick()
            val i = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_DIAL, i.action)
            return i.data!!.schemeSpecificPart
        }
        // The default locale is process-wide, so it is saved here and put back in finally to keep
        // other tests unaffected.
        val locale = Locale.getDefault()
        try {
            Session.boot()
            Locale.setDefault(Locale("en", "IN"))
            val a = loginScreen() // picker starts on the device's country: the India desk is asked for
            // Both dial checks need the fetched support number stored under phoneNumber, so the
            // test waits for that pref to be non-empty.
            AppHost.waitFor { Session.prefs().getString("phoneNumber", "") != "" }
            assertEquals("+918040001234", dialled(a, R.id.txtNeedSupport))
            val c = AppHost.launch<LoginWithCredentialsActivity>(Intent(Session.app, LoginWithCredentialsActivity::class.java))
            assertEquals("+918040001234", dialled(c, R.id.txtNeedSupport))
            // Offline, the number comes from the locale's country on both login screens: a US
            // locale still gets the Indian fallback, and Qatar gets its own.
            for ((country, fallback) in listOf(Locale.US to "+91 00000 00000", Locale("en", "QA") to "+974 00000000")) {
                Session.boot()
                Session.offline() // no contact details fetched
                Locale.setDefault(country)
                assertEquals(fallback, dialled(loginScreen(), R.id.txtNeedSupport))
                val cr = AppHost.launch<LoginWithCredentialsActivity>(Intent(Session.app, LoginWithCredentialsActivity::class.java))
                assertEquals(fallback, dialled(cr, R.id.txtNeedSupport))
            }
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun offlineLoginActionsSendNothing() {
        Session.boot()
        Session.offline()
        askOtp(loginScreen(), "9900000001")
        // Offline, asking for an OTP only toasts, so BackendStandIn has no OTP recorded for the
        // full number.
        assertEquals("No internet connection", Session.toast())
        assertNull(BackendStandIn.lastOtp("919900000001"))

        val c = AppHost.launch<LoginWithCredentialsActivity>(Intent(Session.app, LoginWithCredentialsActivity::class.java))
        c.findViewById<EditText>(R.id.etMobileNumberCredentials).setText("9900000003")
        c.findViewById<EditText>(R.id.edtPassword).setText("admin1")
        // The toast is reset before each step so Session.toast returns this click's message and
        // not the one from the previous screen.
        ShadowToast.reset()
        c.findViewById<View>(R.id.btnLogin).performClick()
        assertEquals("No internet connection", Session.toast())

        val otp = AppHost.launch<OTPActivity>(Intent(Session.app, OTPActivity::class.java).putExtra("mobileNumber", "919900000001"))
        ShadowToast.reset()
        typeOtp(otp, "1234")
        assertEquals("No internet connection", Session.toast())
        AppHost.waitFor { true }
        // Neither the credentials login nor the OTP entry started a home screen while offline.
        assertNull(shadowOf(Session.app).nextStartedActivity)
    }
}
