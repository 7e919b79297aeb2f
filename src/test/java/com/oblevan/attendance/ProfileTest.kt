/*
 * Robolectric tests of the profile, edit-profile, child-photo and change-password screens, with
 * ProfileFlows holding the steps they share. A flow logs in through the launcher screens, opens a
 * home by its explicit intent and taps a drawer entry. From there it moves on with tap, which
 * launches the activity a click started, and deliver, which feeds a finished screen's result back
 * to its caller through the shadow. OTP steps read the code the backend last sent. Photo steps
 * pass a known two-coloured picture through the chooser and cropper, so the image shown can be
 * checked by its pixels. Saved values are also checked in DataHelper.arrUserMeta once it has been
 * reloaded.
 */
package com.oblevan.attendance

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.TransitionDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.oblevan.attendance.activity.AdminMainActivity
import com.oblevan.attendance.activity.ChangeImageActivity
import com.oblevan.attendance.activity.ChangePasswordActivity
import com.oblevan.attendance.activity.EditProfileActivity
import com.oblevan.attendance.activity.OTPActivity
import com.oblevan.attendance.activity.ParentMainActivity
import com.oblevan.attendance.activity.ProfileActivity
import com.oblevan.attendance.model.helper.DataHelper
import com.oblevan.attendance.server.BackendStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/** Steps a user takes on the way to the profile, photo and guardian screens (used by GuardiansTest too). */
object ProfileFlows {
    val app: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Runs the main-looper tasks due within ms of simulated time, so delayed posts and timers fire
     * without real waiting.
     */
    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** From the app's start, the number-and-password login, sent; returns the login screen. */
    fun login(mobile: String, password: String): Activity {
        // Clearing this preferences file and the cached profile first means nothing from an
        // earlier login carries over into this one.
        app.getSharedPreferences("NeoTrack", Context.MODE_PRIVATE).edit().clear().commit()
        DataHelper.arrUserMeta = null
        AppHost.launch<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        AppHost.next()!!.findViewById<View>(R.id.txtLoginWithCredentials).performClick()
        // The credentials screen, with its country code picker, number and password fields.
        val s = AppHost.next()!!
        s.findViewById<View>(R.id.countryCodePickerCredentials).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1) // India, +91
        s.findViewById<EditText>(R.id.etMobileNumberCredentials).setText(mobile)
        s.findViewById<EditText>(R.id.edtPassword).setText(password)
        s.findViewById<View>(R.id.btnLogin).performClick()
        return s
    }

    /** Logs in and returns the intent of the home that the login opened. */
    fun loggedIn(mobile: String, password: String): Intent {
        val s = login(mobile, password)
        // The login screen finishes once the login succeeds. nextStartedActivity then takes the
        // home's intent off the shadow's queue, so that intent is returned once only.
        AppHost.waitFor { s.isFinishing }
        return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    }

    /** Opens a home by its explicit intent, waits till it is ready, taps the drawer entry and returns the screen it opens. */
    fun fromHome(home: Class<out Activity>, ready: (Activity) -> Boolean, entry: Int): Activity {
        val h = AppHost.launch<Activity>(Intent(app, home))
        idle(1100) // the drawer menu and the profile load start a second after onCreate
        // ready lets a caller also wait for data its home shows, such as the admin's vehicle list.
        AppHost.waitFor { DataHelper.arrUserMeta != null && ready(h) }
        return tap(h, entry)
    }

    /** A parent's drawer entry, after a parent login (ParentMainActivity opens by its explicit intent). */
    fun fromParentDrawer(entry: Int): Activity {
        loggedIn("9900000001", "parent1")
        return fromHome(ParentMainActivity::class.java, { true }, entry)
    }

    /** Taps a view and launches the screen it started. */
    fun tap(a: Activity, id: Int): Activity = tap(a.window.decorView, id)

    fun tap(v: View, id: Int): Activity {
        // AppHost.next gives the activity this click started; the !! fails the test when the click
        // started none.
        v.findViewById<View>(id).performClick()
        return AppHost.next()!!
    }

    /** Hands the result of a finished screen back to the screen that started it for result. */
    fun deliver(from: Activity, to: Activity) {
        assertTrue(from.isFinishing)
        // receiveResult matches the pending request by from.intent, the intent that started the
        // finished screen, and passes on the result code and data that screen set.
        shadowOf(to).receiveResult(from.intent, shadowOf(from).resultCode, shadowOf(from).resultIntent)
    }

    /** Types the OTP last sent to the number into the four boxes. */
    fun typeOtp(otp: OTPActivity, mobile: String, code: String = BackendStandIn.lastOtp(mobile)!!) {
        // Box i gets character i of the code, so a four-character code fills one box per
        // character; a code shorter than four characters makes substring throw.
        listOf(R.id.etFirst, R.id.etSecond, R.id.etThird, R.id.etFourth).forEachIndexed { i, id ->
            otp.findViewById<EditText>(id).setText(code.substring(i, i + 1))
        }
    }

    /** Taps the image, picks a 300x200 picture (left half red, right half blue) and lets the cropper run. */
    fun pickPhoto(ci: ChangeImageActivity) {
        val b = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
        // drawColor first fills the whole bitmap blue. Then, clipped to columns 0 to 149, it
        // paints that half red, giving a 300x200 picture whose colour changes at x = 150.
        Canvas(b).apply { drawColor(Color.BLUE); clipRect(0, 0, 150, 200); drawColor(Color.RED) }
        val f = File(app.cacheDir, "pick.png")
        // PNG is lossless and ignores the quality argument, so the colours reach the cropper
        // exactly as drawn.
        FileOutputStream(f).use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        ci.findViewById<View>(R.id.changeAvatar).performClick()
        // The avatar tap starts a chooser, and its result carries the file's Uri. The activity
        // started after that is finished and its result delivered back to this screen.
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        shadowOf(ci).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        deliver(AppHost.next()!!, ci)
    }

    /** The picture an image view shows once Glide has loaded it, or null while it shows the avatar. */
    fun shown(iv: ImageView): Bitmap? {
        var d = iv.drawable ?: return null
        // A cross-fade holds the image in a TransitionDrawable, and its last layer is the loaded
        // picture.
        if (d is TransitionDrawable) d = d.getDrawable(d.numberOfLayers - 1)
        // Drawables with no size report -1 and createBitmap rejects sizes below 1, so each side is
        // floored at 1.
        val b = Bitmap.createBitmap(d.intrinsicWidth.coerceAtLeast(1), d.intrinsicHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        d.setBounds(0, 0, b.width, b.height)
        d.draw(Canvas(b))
        // A strongly red pixel a tenth of the way across the middle row marks the picked picture;
        // anything else, such as the avatar, gives null.
        return if (Color.red(b.getPixel(b.width / 10, b.height / 2)) > 200) b else null
    }

    /** True when the picture is the square crop of the picked one: red on the left, blue on the right. */
    fun isSquareCrop(b: Bitmap): Boolean {
        // Samples a tenth and nine tenths of the way across the middle row. A 200x200 crop, for
        // example, is sampled at x = 20 and x = 180, which must be red and blue, so the crop must
        // keep the colour split between those columns.
        val l = b.getPixel(b.width / 10, b.height / 2)
        val r = b.getPixel(b.width * 9 / 10, b.height / 2)
        return b.width == b.height && Color.red(l) > 200 && Color.blue(l) < 60 && Color.blue(r) > 200 && Color.red(r) < 60
    }

    /** A screen's PNG once Glide's cross-fades, which start at their first draw, have ended. */
    fun shotAfterFades(a: Activity, name: String) {
        // The off-screen draw starts the fades, and 500 ms of looper time lets them end before the
        // shot.
        a.window.decorView.draw(Canvas(Bitmap.createBitmap(a.window.decorView.width, a.window.decorView.height, Bitmap.Config.ARGB_8888)))
        idle(500)
        AppHost.shot(a, name)
    }

    fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Null when no toast has been shown since the last ShadowToast.reset.
     */
    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileTest {
    /**
     * The profile screen as opened from the drawer after the parent login in fromParentDrawer.
     */
    private fun profile(): ProfileActivity = ProfileFlows.fromParentDrawer(R.id.txtMyProfile) as ProfileActivity

    private fun edit(p: ProfileActivity): EditProfileActivity {
        val e = ProfileFlows.tap(p, R.id.btnEditProfile) as EditProfileActivity
        // Waits until both child rows are laid out, because the tests index rows 0 and 1.
        AppHost.waitFor { e.findViewById<RecyclerView>(R.id.rvChildList).childCount == 2 }
        return e
    }

    private fun set(a: Activity, id: Int, s: String) = a.findViewById<EditText>(id).setText(s)

    private fun childRow(a: Activity, i: Int) = a.findViewById<RecyclerView>(R.id.rvChildList).getChildAt(i)

    @Test
    fun parentSeesNameNumberAddressAndChildren() {
        AppHost.boot()
        val p = profile()
        AppHost.shot(p, "profile-parent")
        assertEquals("Anil Rao", ProfileFlows.text(p, R.id.txtName))
        // The number is shown with the 91 country code before the ten digits typed at login.
        assertEquals("919900000001", ProfileFlows.text(p, R.id.txtMobileNumber))
        assertEquals("12 HAL 2nd Stage", ProfileFlows.text(p, R.id.txtAddress))
        AppHost.waitFor { p.findViewById<RecyclerView>(R.id.rvChildList).childCount == 2 }
        assertEquals("Riya Rao", (childRow(p, 0).findViewById<TextView>(R.id.txtName)).text.toString())
        assertEquals("[ 6 A ]", (childRow(p, 1).findViewById<TextView>(R.id.txtGrade)).text.toString())
        // For a parent, the school-name row is hidden.
        assertEquals(View.GONE, p.findViewById<View>(R.id.lytSchoolName).visibility)
    }

    @Test
    fun adminSeesSchoolNameAndVehicleCount() {
        AppHost.boot()
        ProfileFlows.loggedIn("9900000003", "admin1")
        // The admin home counts as ready once its vehicle list has at least one item.
        val vehicles = { a: Activity -> (a.findViewById<RecyclerView>(R.id.rvVehicles).adapter?.itemCount ?: 0) > 0 }
        val p = ProfileFlows.fromHome(AdminMainActivity::class.java, vehicles, R.id.txtMyProfile)
        AppHost.shot(p, "profile-admin")
        assertEquals("Greenfield Public School", ProfileFlows.text(p, R.id.txtSchoolName))
        assertEquals("3", ProfileFlows.text(p, R.id.txtTotalVehicles))
        assertEquals(View.GONE, p.findViewById<View>(R.id.rvChildList).visibility)
        // For an admin, there is no child list and no edit button.
        assertEquals(View.GONE, p.findViewById<View>(R.id.btnEditProfile).visibility)
    }

    @Test
    fun editedProfileIsStoredAndShown() {
        AppHost.boot()
        val p = profile()
        val e = edit(p)
        set(e, R.id.etParentName, "Anil Kumar Rao")
        set(e, R.id.etAddress, "14 Indiranagar 2nd Stage")
        set(e, R.id.etCityName, "New Town")
        set(e, R.id.etZipCode, "560038")
        childRow(e, 0).findViewById<EditText>(R.id.txtChildName).setText("Riya R Rao")
        childRow(e, 1).findViewById<EditText>(R.id.txtChildClass).setText("7 B")
        AppHost.shot(e, "edit-profile")
        // Submitting finishes the edit screen. Its result is then delivered to the profile, which
        // must come to show the new name.
        e.findViewById<View>(R.id.btnSubmit).performClick()
        AppHost.waitFor { e.isFinishing }
        ProfileFlows.deliver(e, p)
        AppHost.waitFor { ProfileFlows.text(p, R.id.txtName) == "Anil Kumar Rao" }
        AppHost.shot(p, "profile-after-edit")
        assertEquals("14 Indiranagar 2nd Stage", ProfileFlows.text(p, R.id.txtAddress))
        // the profile shown is the backend's: a fresh load returns the stored values
        val stored = DataHelper.arrUserMeta!!
        assertEquals("NewTown", stored[0].userProfile.cityName) // the code sends the city without spaces
        assertEquals("560038", stored[0].userProfile.zipCode)
        // The first child's new name is read from entry 0 and the second child's new class from
        // entry 1.
        assertEquals("Riya R Rao", stored[0].userProfile.name)
        assertEquals("7 B", stored[1].userProfile.classStd)
    }

    @Test
    fun changedMobileNumberIsConfirmedByOtpFirst() {
        AppHost.boot()
        val p = profile()
        val e = edit(p)
        set(e, R.id.etMobileNumber, "9900000009")
        e.findViewById<View>(R.id.btnSubmit).performClick()
        AppHost.waitFor { shadowOf(ProfileFlows.app as android.app.Application).peekNextStartedActivity() != null }
        val otp = AppHost.next() as OTPActivity
        AppHost.shot(otp, "edit-profile-otp")
        // A minute of looper time passes before Resend is tapped, and the resend must end with its
        // progress hidden and no toast shown.
        ProfileFlows.idle(60_000)
        otp.findViewById<View>(R.id.btnResend).performClick() // sent again to the number the first went to
        AppHost.waitFor { otp.findViewById<View>(R.id.lytProgressOTP).visibility == View.GONE }
        assertNull(ProfileFlows.toast())
        ProfileFlows.typeOtp(otp, "919900000001") // the code is sent to the number on record
        // The OTP result goes back to the edit screen. That screen then finishes and hands its own
        // result to the profile, which must show the new number with its country code.
        ProfileFlows.deliver(otp, e)
        AppHost.waitFor { e.isFinishing }
        ProfileFlows.deliver(e, p)
        AppHost.waitFor { ProfileFlows.text(p, R.id.txtMobileNumber) == "919900000009" }
        // A fresh login with the new number and the unchanged password must succeed, shown by the
        // login screen finishing.
        ProfileFlows.login("9900000009", "parent1").let { s -> AppHost.waitFor { s.isFinishing } }
    }

    @Test
    fun editProfileChecksGiveTheirMessages() {
        AppHost.boot()
        val e = edit(profile())
        fun submit(): String? {
            // Resetting first makes a null return mean that this submit showed no toast, rather
            // than reading one left from an earlier submit.
            ShadowToast.reset()
            e.findViewById<View>(R.id.btnSubmit).performClick()
            return ProfileFlows.toast()
        }
        set(e, R.id.etParentName, "Anil2")
        submit()
        // Name and address faults appear as field errors. The city and child checks answer with
        // toasts instead.
        assertEquals("Parent name should be alphabetic!", e.findViewById<EditText>(R.id.etParentName).error.toString())
        set(e, R.id.etParentName, "Anil Rao")
        set(e, R.id.etAddress, " ")
        submit()
        assertEquals("Address could not be empty!", e.findViewById<EditText>(R.id.etAddress).error.toString())
        set(e, R.id.etAddress, "12 HAL 2nd Stage")
        set(e, R.id.etCityName, "Bl")
        assertEquals("City name should contain at least 3 characters!", submit())
        set(e, R.id.etCityName, "Bengaluru")
        childRow(e, 1).findViewById<EditText>(R.id.txtChildName).setText("Al")
        assertEquals("Child name should contain at least 3 characters!", submit())
        childRow(e, 1).findViewById<EditText>(R.id.txtChildName).setText("Arjun")
        childRow(e, 1).findViewById<EditText>(R.id.txtChildClass).setText("")
        // An empty class fails the same three-character rule.
        assertEquals("Child class should contain at least 3 characters!", submit())
        // offline, the save is refused and the screen stays usable
        childRow(e, 1).findViewById<EditText>(R.id.txtChildClass).setText("6 A")
        // With no active network the save is refused: progress stays hidden, the screen stays open
        // and no screen is started.
        shadowOf(e.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        assertEquals("No internet connection.", submit())
        assertEquals(View.GONE, e.findViewById<View>(R.id.lytProgressEditProfile).visibility)
        assertFalse(e.isFinishing)
        assertNull(shadowOf(ProfileFlows.app as android.app.Application).peekNextStartedActivity())
    }

    @Test
    fun childPhotoIsCroppedSquareUploadedAndShown() {
        AppHost.boot()
        val e = edit(profile())
        val ci = ProfileFlows.tap(childRow(e, 0), R.id.editImage) as ChangeImageActivity
        // Opening the image screen finishes the edit screen, so after the upload a new
        // EditProfileActivity is started in its place.
        assertTrue(e.isFinishing)
        assertEquals("Change child's image here", ProfileFlows.text(ci, R.id.descChangeImage))
        ShadowToast.reset()
        ci.findViewById<View>(R.id.btnUpload).performClick()
        // Upload with no picture chosen only shows a toast.
        assertEquals("Select an image.", ProfileFlows.toast())
        ProfileFlows.pickPhoto(ci)
        AppHost.shot(ci, "child-photo-picked")
        ci.findViewById<View>(R.id.btnUpload).performClick()
        AppHost.waitFor { ci.isFinishing }
        val e2 = AppHost.next() as EditProfileActivity
        AppHost.waitFor { e2.findViewById<RecyclerView>(R.id.rvChildList).childCount == 2 }
        var photo: Bitmap? = null
        // Polls until Glide has put the red-left picture into the first child's image view.
        AppHost.waitFor { photo = ProfileFlows.shown(childRow(e2, 0).findViewById(R.id.imgChild)); photo != null }
        ProfileFlows.shotAfterFades(e2, "child-photo-edit-profile")
        assertTrue(ProfileFlows.isSquareCrop(photo!!))
        assertNull(ProfileFlows.shown(childRow(e2, 1).findViewById(R.id.imgChild))) // the other child keeps the avatar
    }

    @Test
    fun newPasswordIsConfirmedByOtpAndTakesTheNextLogin() {
        AppHost.boot()
        val cp = ProfileFlows.fromParentDrawer(R.id.changePasssword) as ChangePasswordActivity
        cp.findViewById<EditText>(R.id.edtNewPassword).setText("secret7")
        cp.findViewById<EditText>(R.id.edtConfirmNewPassword).setText("secret7")
        AppHost.shot(cp, "change-password")
        // With matching passwords, Update opens the OTP screen. The success toast comes only after
        // the OTP result is delivered and the screen finishes.
        cp.findViewById<View>(R.id.btnUpdate).performClick()
        AppHost.waitFor { shadowOf(ProfileFlows.app as android.app.Application).peekNextStartedActivity() != null }
        val otp = AppHost.next() as OTPActivity
        ProfileFlows.typeOtp(otp, "919900000001")
        ProfileFlows.deliver(otp, cp)
        AppHost.waitFor { cp.isFinishing }
        assertEquals("Password changed successfully", ProfileFlows.toast())
        // The old password is now refused with a toast and its login screen stays open, while the
        // new password logs in.
        val old = ProfileFlows.login("9900000001", "parent1")
        AppHost.waitFor { ProfileFlows.toast() == "Invalid mobile number or password" }
        assertFalse(old.isFinishing)
        ProfileFlows.loggedIn("9900000001", "secret7")
    }

    @Test
    fun passwordChecks() {
        AppHost.boot()
        val cp = ProfileFlows.fromParentDrawer(R.id.changePasssword) as ChangePasswordActivity
        cp.findViewById<EditText>(R.id.edtNewPassword).setText("secret7")
        cp.findViewById<EditText>(R.id.edtConfirmNewPassword).setText("secret8")
        cp.findViewById<View>(R.id.btnUpdate).performClick()
        // A mismatch is caught on the screen: the toast shows at once, and no OTP has been sent to
        // the number.
        assertEquals("Password Mismatch", ProfileFlows.toast())
        assertNull(BackendStandIn.lastOtp("919900000001"))
        // the backend's own check comes back as its message, and the screen stays
        cp.findViewById<EditText>(R.id.edtNewPassword).setText("ab")
        cp.findViewById<EditText>(R.id.edtConfirmNewPassword).setText("ab")
        cp.findViewById<View>(R.id.btnUpdate).performClick()
        // Two letters pass the screen's own check, so an OTP is sent and delivered before the
        // refusal comes back.
        AppHost.waitFor { shadowOf(ProfileFlows.app as android.app.Application).peekNextStartedActivity() != null }
        val otp = AppHost.next() as OTPActivity
        ProfileFlows.typeOtp(otp, "919900000001")
        ProfileFlows.deliver(otp, cp)
        AppHost.waitFor { ProfileFlows.toast() == "Password must have at least 4 characters" }
        assertFalse(cp.isFinishing)
    }
}
