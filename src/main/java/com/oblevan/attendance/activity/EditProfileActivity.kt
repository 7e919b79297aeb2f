/*
 * Edits the first stored user profile and its child records, then sends the changes to the server.
 * onCreate fills the form from DataHelper.arrUserMeta and hands that array to
 * EditProfileChildListAdapter. On submit, onClick validates the fields; if the local mobile number
 * was changed it first requests an OTP (sendOTP, then otpResponse opens OTPActivity, then
 * onActivityResult), otherwise it calls updateProfile with an empty otp. The strings passed to
 * RequestManager match the public methods otpResponse and updateUserResponse, which take the
 * server's response text. The back paths return result code 1 once an update request has been
 * sent, and 2 otherwise.
 */
package com.oblevan.attendance.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.InputFilter
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.crashlytics.android.Crashlytics
import com.google.firebase.iid.FirebaseInstanceId
import com.oblevan.attendance.R
import com.oblevan.attendance.model.CountryCode
import com.oblevan.attendance.model.UserMeta.UserMetaDetails
import com.oblevan.attendance.model.adapter.EditProfileChildListAdapter
import com.oblevan.attendance.model.helper.DataHelper
import com.oblevan.attendance.model.helper.RequestManager
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.regex.Pattern

/**
 * The activity is its own focus listener and uses it to move the cursor to the end of a field's
 * text.
 */
class EditProfileActivity : Activity(), View.OnFocusChangeListener {
    /**
     * Stays null if the profile branch of onCreate does not run. onClick and updateProfile then
     * throw on the !! dereference, and their catch blocks log the exception.
     */
    private var childAdapter: EditProfileChildListAdapter? = null
    /**
     * Set true when an update request is sent and again when any update response arrives, whether
     * or not it succeeded.
     */
    var isUpdated = false
    /**
     * Element 0 supplies the parent fields, and the whole array feeds the child list.
     */
    private var arrUserMeta: Array<UserMetaDetails>? = arrayOf()
    /**
     * The loaded local number with the country prefix removed. Submit compares the field text with
     * it to decide whether an OTP is needed.
     */
    private var phoneNumber = ""
    /**
     * The stored phone including its prefix, never modified. The OTP request and OTPActivity both
     * use it.
     */
    private var originalPhoneNumber = ""

    private var otp = ""

    /**
     * Replaced in onCreate by the profile's countryCode; IN is kept only if loading fails before
     * that step.
     */
    var code: CountryCode = CountryCode.IN


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        try {
            arrUserMeta = DataHelper.arrUserMeta
            // With a null or empty array, every field stays blank and childAdapter stays null.
            if (null != arrUserMeta && arrUserMeta!!.isNotEmpty()) {
                (findViewById(R.id.etParentName) as EditText).setText(arrUserMeta!![0].userProfile.parentName)
                // The !! throws on a null phone, which skips the rest of the setup and is caught
                // below.
                phoneNumber = arrUserMeta!![0].userProfile.phone!!
                originalPhoneNumber = arrUserMeta!![0].userProfile.phone!!
                (findViewById(R.id.etAddress) as EditText).setText(arrUserMeta!![0].userProfile.address)
                (findViewById(R.id.etZipCode) as EditText).setText(arrUserMeta!![0].userProfile.zipCode)
                (findViewById(R.id.etCityName) as EditText).setText(arrUserMeta!![0].userProfile.cityName)
                (findViewById(R.id.etMobileCode) as EditText).setText(arrUserMeta!![0].userProfile.callingCode)
                (findViewById(R.id.etMobileCode) as EditText).isEnabled = false
                // valueOf throws for a name not in CountryCode; the catch below then leaves the
                // mobile field, child list and the other fields' focus listeners unset.
                code = CountryCode.valueOf(arrUserMeta!![0].userProfile.countryCode!!)
                // Strip the stored country prefix so only the local number is edited
                if (phoneNumber.startsWith(code.getValue().toString())) {
                    // With a prefix of 91 and a stored phone of "917700900123", the field shows
                    // "7700900123".
                    phoneNumber = phoneNumber.substringAfter(code.getValue().toString())
                }
                (findViewById(R.id.etMobileNumber) as EditText).setText(phoneNumber)
                // Caps input at the loaded number's length, so a new number can be no longer than
                // the old one. For example, "7700900123" allows at most 10 characters. With an
                // empty number no cap is set.
                if (phoneNumber.isNotEmpty()) {
                    setEditTextMaxLength(phoneNumber.length, findViewById<EditText>(R.id.etMobileNumber))
                }
                findViewById<RecyclerView>(R.id.rvChildList).setHasFixedSize(true)
                findViewById<RecyclerView>(R.id.rvChildList).layoutManager = LinearLayoutManager(this)
                // The adapter gets the whole metadata array, and submit reads the children back
                // through getData.
                childAdapter = EditProfileChildListAdapter(arrUserMeta)
                findViewById<RecyclerView>(R.id.rvChildList).adapter = childAdapter
                (findViewById(R.id.etParentName) as EditText).onFocusChangeListener = this
                (findViewById(R.id.etMobileNumber) as EditText).onFocusChangeListener = this
                (findViewById(R.id.etAddress) as EditText).onFocusChangeListener = this
                (findViewById(R.id.etCityName) as EditText).onFocusChangeListener = this
                (findViewById(R.id.etZipCode) as EditText).onFocusChangeListener = this
            }
        } catch (e: Exception) {
            // Failures are logged only, so the screen stays open with whatever fields were filled.
            Crashlytics.logException(e)
            e.printStackTrace()
        }
        (findViewById(R.id.etMobileNumber) as EditText).onFocusChangeListener = object : View.OnFocusChangeListener {
            // Replaces the activity listener set on the mobile field in the try block, and is
            // installed even when loading failed. It turns the hint black while the field is
            // focused and grey otherwise, then still moves the cursor through onFocusChange.
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                (findViewById(R.id.txtMobileHint) as TextView).setTextColor(ContextCompat.getColor(this@EditProfileActivity, if (hasFocus) R.color.black else R.color.bgColorGrey9))
                this@EditProfileActivity.onFocusChange(v, hasFocus)
            }
        }
    }

    /**
     * Replaces every existing input filter on the field with a single length filter.
     */
    private fun setEditTextMaxLength(length: Int, etMobileNumber: EditText) {
        val filterArray = arrayOfNulls<InputFilter>(1)
        filterArray[0] = InputFilter.LengthFilter(length)
        etMobileNumber.filters = filterArray
    }

    /**
     * Handles the back icon and the submit button. Any exception is logged and swallowed, and no
     * message is shown.
     */
    fun onClick(view: View?) {

        view?.let {
            try {
                when {
                    view.id == R.id.ic_back -> {
                        val resultIntent = Intent()
                        // The result intent carries no extras; the caller learns only the code, 1
                        // or 2.
                        setResult(if (isUpdated) 1 else 2, resultIntent)
                        finish() //End Activity after returning result
                    }

                    view.id == R.id.btnSubmit -> {

                        // If the adapter's array length differs from the loaded array, the loaded
                        // array is validated instead, so the edited child data is ignored.
                        var arrChildData: Array<UserMetaDetails> = childAdapter!!.getData()
                        if (arrChildData.size != arrUserMeta!!.size) {
                            arrChildData = arrUserMeta!!
                        }


                        // Matches any single digit, and find() succeeds if one appears anywhere.
                        // "Ann2" is rejected, and so is "2".
                        val pattern: Pattern = Pattern.compile("([0-9])")
                        // The checks run in this fixed order and stop at the first failure. Empty
                        // fields get an inline error and focus, while the length checks use
                        // toasts.
                        if (pattern.matcher((findViewById(R.id.etParentName) as EditText).text.toString().trim()).find()) {
                            (findViewById(R.id.etParentName) as EditText).requestFocus()
                            (findViewById(R.id.etParentName) as EditText).error = "Parent name should be alphabetic!"
                            return

                        } else if ((findViewById(R.id.etParentName) as EditText).text.toString().trim().isEmpty()) {
                            (findViewById(R.id.etParentName) as EditText).requestFocus()
                            (findViewById(R.id.etParentName) as EditText).error = "Parent name could not be empty!"
                            return

                        } else if ((findViewById(R.id.etMobileNumber) as EditText).text.toString().trim().isEmpty()) {
                            (findViewById(R.id.etMobileNumber) as EditText).requestFocus()
                            (findViewById(R.id.etMobileNumber) as EditText).error = "Mobile number could not be empty!"
                            return
                        } else if ((findViewById(R.id.etAddress) as EditText).text.toString().trim().isEmpty()) {
                            (findViewById(R.id.etAddress) as EditText).requestFocus()
                            (findViewById(R.id.etAddress) as EditText).error = "Address could not be empty!"
                            return
                        } else if ((findViewById(R.id.etCityName) as EditText).text.toString().trim().isEmpty()) {
                            (findViewById(R.id.etCityName) as EditText).requestFocus()
                            (findViewById(R.id.etCityName) as EditText).error = "City name could not be empty!"
                            return
                        } else if ((findViewById(R.id.etZipCode) as EditText).text.toString().trim().isEmpty()) {
                            (findViewById(R.id.etZipCode) as EditText).requestFocus()
                            (findViewById(R.id.etZipCode) as EditText).error = "Zip code could not be empty!"
                            return
                        } else if ((findViewById(R.id.etParentName) as EditText).text.toString().trim().length < 3) {
                            Toast.makeText(this@EditProfileActivity, "Parent name should contain at least 3 characters!", Toast.LENGTH_LONG).show()
                            return
                        } else if ((findViewById(R.id.etCityName) as EditText).text.toString().trim().length < 3) {
                            Toast.makeText(this@EditProfileActivity, "City name should contain at least 3 characters!", Toast.LENGTH_LONG).show()
                            return
                        } else if (!validateMobileNumber()) {
                            Toast.makeText(this@EditProfileActivity, "Phone number should be greater than 3 characters!", Toast.LENGTH_LONG).show()
                            return
                        } else if ((findViewById(R.id.etAddress) as EditText).text.toString().trim().length < 5) {
                            Toast.makeText(this@EditProfileActivity, "Address should contain at least 5 characters!", Toast.LENGTH_LONG).show()
                            return
                        } else if ((findViewById(R.id.etZipCode) as EditText).text.toString().trim().length < 3) {
                            Toast.makeText(this@EditProfileActivity, "ZipCode should contain at least 3 characters!", Toast.LENGTH_LONG).show()
                            return
                        } else if (validate(arrChildData)) {
                            if ((findViewById(R.id.etParentName) as EditText).text.toString().isEmpty() ||
                                    (findViewById(R.id.etMobileNumber) as EditText).text.toString().isEmpty() ||
                                    (findViewById(R.id.etAddress) as EditText).text.toString().isEmpty() ||
                                    (findViewById(R.id.etCityName) as EditText).text.toString().isEmpty() ||
                                    (findViewById(R.id.etZipCode) as EditText).text.toString().isEmpty()) {
                                Toast.makeText(this, "Enter all fields.", Toast.LENGTH_LONG).show()
                                return
                            } else {
                                // A changed mobile number must be verified by OTP before saving
                                if (phoneNumber != (findViewById(R.id.etMobileNumber) as EditText).text.toString().trim()) {
                                    (findViewById(R.id.lytProgressEditProfile) as RelativeLayout).visibility = View.VISIBLE
                                    // Triggered when the trimmed field differs from the
                                    // prefix-stripped loaded number. For example, loaded
                                    // "7700900123" and typed "7700900124" takes this path. The
                                    // profile is saved only after OTPActivity returns a code.
                                    sendOTP()
                                } else {
                                    // When the number is unchanged, the profile is saved
                                    // immediately with an empty otp.
                                    updateProfile("")
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Crashlytics.logException(e)
            }
        }
    }

    /**
     * Returns true for 3 or more characters after trimming: "123" passes and "12" fails.
     */
    private fun validateMobileNumber(): Boolean {
        return (findViewById(R.id.etMobileNumber) as EditText).text.toString().trim().length >= 3
    }

    /**
     * Builds the JSON request body from the form and the child data, then sends it if the device
     * is online. The otp argument is empty when the number was not changed.
     */
    private fun updateProfile(otp: String) {
        try {
            (findViewById(R.id.lytProgressEditProfile) as RelativeLayout).visibility = View.VISIBLE
            val data: JSONObject = JSONObject()

            data.put("parentName", (findViewById(R.id.etParentName) as EditText).text.toString())
            // The email is copied from the loaded profile, because this screen has no email field.
            data.put("email", arrUserMeta!![0].userProfile.email)

            // The country prefix is joined to the trimmed field text: prefix 91 and "7700900123"
            // give "917700900123".
            data.put("phone", code.getValue().toString() + (findViewById(R.id.etMobileNumber) as EditText).text.toString().trim())
            data.put("address", (findViewById(R.id.etAddress) as EditText).text.toString())
            // Trims the city and also removes every internal space, so "New Delhi " is sent as
            // "NewDelhi".
            data.put("city", (findViewById(R.id.etCityName) as EditText).text.toString().trim().replace(" ", ""))
            data.put("pinCode", (findViewById(R.id.etZipCode) as EditText).text.toString())
            // Uses the same fallback to the loaded array as onClick when the lengths differ.
            var arrChildData: Array<UserMetaDetails> = childAdapter!!.getData()
            val childArray: JSONArray = JSONArray()
            if (arrChildData.size != arrUserMeta!!.size) {
                arrChildData = arrUserMeta!!
            }
            // Each child contributes only userid, name and classStd to the request.
            for (index: Int in arrChildData.indices) {
                val child: JSONObject = JSONObject()
                child.put("userid", arrChildData[index].userProfile.userid)
                child.put("name", arrChildData[index].userProfile.name)
                child.put("classStd", arrChildData[index].userProfile.classStd)
                childArray.put(child)
            }
            data.put("childDetails", childArray)
            data.put("otp", otp)
            data.put("appType", "2")
            // The auth token is read from DataHelper's stored defaults under the "authToken" key.
            val token = DataHelper.getDefaults(this, "authToken")
            if (DataHelper.checkInternetConnection(this)) {
                // The button stays disabled until updateUserResponse re-enables it. isUpdated is
                // set before any reply arrives.
                findViewById<Button>(R.id.btnSubmit).isEnabled = false
                isUpdated = true
                RequestManager.updateUserProfile(this,
                        "updateUserResponse",
                        data.toString(),
                        token)
            } else {
                (findViewById(R.id.lytProgressEditProfile) as RelativeLayout).visibility = View.GONE
                // When offline, the spinner is hidden, the button stays enabled and isUpdated is
                // unchanged.
                Toast.makeText(this@EditProfileActivity, "No internet connection.", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
            // The spinner made visible at the start of this method is not hidden on this path.
            Toast.makeText(this@EditProfileActivity, "Error while saving data..Try again", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Returns false at the first child that fails a check, after showing a toast. The checks are:
     * untrimmed name shorter than 3, empty classStd, or a digit in the trimmed name. An exception
     * is logged and the method returns true.
     */
    private fun validate(arrChildData: Array<UserMetaDetails>): Boolean {
        try {
            for (i: Int in arrChildData.indices) {
                if (arrChildData[i].userProfile.name.length < 3) {
                    Toast.makeText(this, "Child name should contain at least 3 characters!", Toast.LENGTH_LONG).show()
                    return false
                } else if (arrChildData[i].userProfile.classStd.isEmpty()) {
                    Toast.makeText(this, "Child class should contain at least 3 characters!", Toast.LENGTH_LONG).show()
                    return false
                }
                val pattern: Pattern = Pattern.compile("([0-9])")
                if (pattern.matcher(arrChildData[i].userProfile.name.trim()).find()) {
                    Toast.makeText(this, "Child name should contain only alphabetic!", Toast.LENGTH_LONG).show()
                    return false
                }
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
        return true
    }


    /**
     * A JSONException from put propagates to onClick, whose catch logs it.
     */
    @Throws(JSONException::class)
    private fun sendOTP() {
        if (DataHelper.checkInternetConnection(this)) {
            val data: JSONObject = JSONObject()
            // Sends an empty deviceId when Firebase has no token yet.
            data.put("deviceId", FirebaseInstanceId.getInstance().token ?: "")
            data.put("deviceType", "1")
            // The OTP request goes to the number on record, not the newly typed one.
            data.put("mobileNumber", originalPhoneNumber)
            findViewById<Button>(R.id.btnSubmit).isEnabled = false
            (findViewById(R.id.lytProgressEditProfile) as RelativeLayout).visibility = View.VISIBLE
            RequestManager.otp(this,
                    "otpResponse",
                    data.toString())
        } else {
            (findViewById(R.id.lytProgressEditProfile) as RelativeLayout).visibility = View.GONE
            Toast.makeText(this@EditProfileActivity, "No internet connection", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Always re-enables the button and hides the spinner before parsing. Only "status" equal to
     * "success" opens OTPActivity; otherwise the server's message or a generic error is shown.
     */
    fun otpResponse(response: String, msg: String) {
        findViewById<Button>(R.id.btnSubmit).isEnabled = true
        (findViewById(R.id.lytProgressEditProfile) as RelativeLayout).visibility = View.GONE
        try {
            val data: JSONObject = JSONObject(response)
            if (data.has("status") && data.getString("status") == "success") {
                val intent: Intent = Intent(this, OTPActivity::class.java)
                // OTPActivity receives the number on record that the OTP went to, so a resend goes there too.
                intent.putExtra("mobileNumber", originalPhoneNumber)
                intent.putExtra("from", "profile")
                // Request code 1 is the code onActivityResult checks for.
                startActivityForResult(intent, 1)
            } else if (data.has("message")) {
                val message: String = data.getString("message")
                Toast.makeText(this@EditProfileActivity, message, Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this@EditProfileActivity, "Error While Sending OTP", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
            Toast.makeText(this@EditProfileActivity, "Error While Sending OTP", Toast.LENGTH_LONG).show()
        }
    }


    /**
     * Reacts only to request code 1 with non-null data, and does not check resultCode. Without an
     * "otp" extra, nothing happens and the spinner stays hidden.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            (requestCode == 1 && data != null) -> {
                try {
                    if (data.hasExtra("otp")) {
                        (findViewById(R.id.lytProgressEditProfile) as RelativeLayout).visibility = View.VISIBLE
                        otp = data.getStringExtra("otp")
                        updateProfile(otp)
                    }
                } catch (e: Exception) {
                    Crashlytics.logException(e)
                }
            }
        }
    }

    /**
     * Marks isUpdated even on a failed reply, so backing out afterwards still returns code 1.
     */
    fun updateUserResponse(response: String, type: String) {
        isUpdated = true
        findViewById<Button>(R.id.btnSubmit).isEnabled = true
        (findViewById(R.id.lytProgressEditProfile) as RelativeLayout).visibility = View.GONE
        try {
            val data: JSONObject = JSONObject(response)
            if (data.has("status") && data.getString("status") == "success") {
                // getString throws if a success reply lacks "message". The catch then shows the
                // generic error and the activity stays open.
                val message: String = data.getString("message")
                Toast.makeText(this@EditProfileActivity, message, Toast.LENGTH_LONG).show()
                setResult(1, Intent())
                finish()
            } else if (data.has("message")) {
                val message: String = data.getString("message")
                Toast.makeText(this@EditProfileActivity, message, Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this@EditProfileActivity, "Error while updating profile", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
            Toast.makeText(this@EditProfileActivity, "Error while updating profile", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Places the cursor at the end of the text both when a field gains focus and when it loses it.
     * A view that is not an EditText fails the cast, and the exception is logged.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        try {
            (v as EditText).setSelection(v.text.toString().length)
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
    }

    override fun onBackPressed() {
        val resultIntent = Intent()
        // Uses the same result codes as the back icon before the default back handling finishes
        // the activity.
        setResult(if (isUpdated) 1 else 2, resultIntent)

        super.onBackPressed()
    }


}
