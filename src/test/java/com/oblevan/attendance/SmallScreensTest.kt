/*
 * Each test boots AppHost and opens its screen either by a direct intent or, for contact us and
 * about us, by logging the parent in and tapping an entry in the home's drawer. Where a screen
 * fetches from the backend, the test waits on a condition rather than a fixed time. Once the data
 * shows, it takes a screenshot. It then checks texts, visibility, selection state, or the intents
 * that taps start. DataHelper defaults are the preferences shared with the app, both for setting a
 * timezone and for seeing what a screen cached.
 */
package com.oblevan.attendance

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.oblevan.attendance.activity.AboutUsActivity
import com.oblevan.attendance.activity.ContactUsActivity
import com.oblevan.attendance.activity.FeedBackActivity
import com.oblevan.attendance.activity.ForgotPasswordActivity
import com.oblevan.attendance.activity.OffersActivity
import com.oblevan.attendance.activity.SelectionActivity
import com.oblevan.attendance.model.helper.DataHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Offers, contact us, about us, feedback, class selection and forgot password. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SmallScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun <T : Activity> open(cls: Class<T>): T = AppHost.launch(Intent(app, cls))

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Logs the parent in, opens the home the app sends it to and taps the drawer entry. */
    private fun fromDrawer(entry: Int): Activity {
        NotificationsTest.login("919900000001", "parent1", clear = false)
        val home = AppHost.next()!!
        // Two seconds of looper time let the home wire its drawer, which SessionTest notes happens
        // a second after start, before the entry is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        home.findViewById<View>(entry).performClick()
        return AppHost.next()!!
    }

    /** The colour the view shows at its centre. */
    private fun centre(v: View): Int {
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        // Draws the view into a bitmap of its own size and reads the middle pixel, with integer
        // division: a 100 by 60 view gives pixel (50, 30). A view not yet laid out has size 0,
        // which Bitmap.createBitmap rejects with an exception.
        return b.getPixel(v.width / 2, v.height / 2)
    }

    @Test
    fun offersShowTheirCardsAndToggleDetails() {
        AppHost.boot()
        val a = open(OffersActivity::class.java)
        val rv = a.findViewById<RecyclerView>(R.id.recyclerViewOffers)
        // Up to three seconds for both offer cards to arrive and be bound.
        AppHost.waitFor(3000) { rv.childCount == 2 }
        val card = rv.getChildAt(0)
        val image = card.findViewById<ImageView>(R.id.companyImage)
        // 0xFF1E88E5 is a Long literal in Kotlin because it exceeds Int.MAX_VALUE; toInt keeps its
        // 32 bits, giving the negative Int that getPixel returns for that opaque colour.
        AppHost.waitFor { centre(image) == 0xFF1E88E5.toInt() }
        assertEquals(listOf("City Book House", "15% off on school books and stationery.", "BOOKS15", "Valid on purchases above 500. One use per family."),
            listOf(R.id.companyName, R.id.offerDescription, R.id.offerCode, R.id.terms).map { card.findViewById<TextView>(it).text.toString() })
        val details = card.findViewById<View>(R.id.offers)
        assertEquals(View.GONE, details.visibility)
        card.findViewById<View>(R.id.showOffers).performClick()
        assertEquals(View.VISIBLE, details.visibility)
        assertEquals("Hide Details", card.findViewById<TextView>(R.id.showOffersTxt).text.toString())
        // Runs what is pending on the main looper so the expanded card is laid out before the
        // shot.
        shadowOf(Looper.getMainLooper()).idle()
        AppHost.shot(a, "offers")
        card.findViewById<View>(R.id.showOffers).performClick()
        assertEquals(View.GONE, details.visibility)
        assertEquals("Show Details", card.findViewById<TextView>(R.id.showOffersTxt).text.toString())
    }

    @Test
    fun contactUsShowsTheBackendDetailsAndOpensThem() {
        AppHost.boot()
        DataHelper.setDefaults(app, "timezone", "Asia/Kolkata") // as the login screens store it for India
        val a = fromDrawer(R.id.txtContactUs)
        assertEquals(ContactUsActivity::class.java, a.javaClass)
        // Waits until the fetched number replaces the layout's own value, which
        // contactUsOfflineServesTheLayoutValues shows is "+91 00000 00000".
        AppHost.waitFor { text(a, R.id.txtPhone) == "+918040001234" }
        AppHost.shot(a, "contact-us")
        assertEquals(listOf("www.schoolbus.example/in", "help.in@schoolbus.example", "2nd Floor, 5 Residency Road, Bengaluru 560025"),
            listOf(R.id.txtWebAddress, R.id.txtEmail, R.id.txtAddress).map { text(a, it) })
        assertEquals(listOf("http://www.schoolbus.example/in", "tel:+918040001234", "mailto:help.in@schoolbus.example"), taps(a))
    }

    /** What the web, phone and email texts and their buttons open, each pair the same. */
    private fun taps(a: Activity): List<String> {
        val s = shadowOf(a)
        return listOf(R.id.txtWebAddress to R.id.browserButton, R.id.txtPhone to R.id.callButton, R.id.txtEmail to R.id.mailButton).map { (t, b) ->
            a.findViewById<View>(t).performClick()
            val viaText = s.nextStartedActivity
            a.findViewById<View>(b).performClick()
            // toUri(0) encodes the action, data and extras, so the text and its button must start
            // the very same intent.
            assertEquals(viaText.toUri(0), s.nextStartedActivity.toUri(0))
            viaText.data.toString()
        }
    }

    @Test
    fun contactUsOfflineServesTheLayoutValues() {
        AppHost.boot()
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        val a = open(ContactUsActivity::class.java)
        // With no network the layout's placeholders are used, and the phone keeps its spaces
        // inside the tel: URI.
        assertEquals(listOf("http://www.example.com", "tel:+91 00000 00000", "mailto:support@example.com"), taps(a))
    }

    @Test
    fun aboutUsShowsItsTextAndCachesTheContactDetails() {
        AppHost.boot()
        val a = fromDrawer(R.id.txtAbout)
        assertEquals(AboutUsActivity::class.java, a.javaClass)
        // The stored description marks that the backend reply has been handled.
        AppHost.waitFor { DataHelper.getDefaults(a, "description").isNotEmpty() }
        AppHost.shot(a, "about-us")
        // The shown text is the string resource, not the fetched description.
        assertEquals(app.getString(R.string.about_text), text(a, R.id.txtContent))
        assertTrue(DataHelper.getDefaults(a, "phoneNumber").isNotEmpty())
    }

    @Test
    fun feedbackTopicsToggleAndOneRatingIsChosen() {
        AppHost.boot()
        val a = open(FeedBackActivity::class.java)
        // Ends with Unit so the lambda fits forEach, since performClick returns a Boolean.
        val click = { id: Int -> a.findViewById<View>(id).performClick(); Unit }
        val selected = { ids: List<Int> -> ids.filter { a.findViewById<View>(it).isSelected } }
        val topics = listOf(R.id.txtTiming, R.id.txtPickup, R.id.txtTracking, R.id.txtDriving, R.id.txtDriving1, R.id.txtOthers)
        val ratings = listOf(R.id.btnBad, R.id.txtBad, R.id.btnOkay, R.id.txtOkay, R.id.btnGood, R.id.txtGood, R.id.btnGreat, R.id.txtGreat)
        listOf(R.id.txtTiming, R.id.txtOthers, R.id.txtPickup, R.id.txtTiming).forEach(click)
        // Timing, Others and Pickup are switched on and Timing off again, leaving Pickup and
        // Others; filter keeps the topics list's order, so Pickup comes first whatever the click
        // order.
        assertEquals(listOf(R.id.txtPickup, R.id.txtOthers), selected(topics))
        click(R.id.btnGood)
        AppHost.shot(a, "feedback")
        // A rating marks both its button and its label.
        assertEquals(listOf(R.id.btnGood, R.id.txtGood), selected(ratings))
        click(R.id.btnBad)
        assertEquals(listOf(R.id.btnBad, R.id.txtBad), selected(ratings))
        // Choosing a rating leaves the topics as they were.
        assertEquals(listOf(R.id.txtPickup, R.id.txtOthers), selected(topics))
    }

    @Test
    fun selectionTapShowsTheClassName() {
        AppHost.boot()
        val a = open(SelectionActivity::class.java)
        shadowOf(Looper.getMainLooper()).idle()
        AppHost.shot(a, "selection")
        val list = a.findViewById<ListView>(R.id.classList)
        // Position and id 2 are the third row, which shows "Class 3"; the row exists only after
        // the idle above laid the list out.
        list.performItemClick(list.getChildAt(2), 2, 2)
        assertEquals("Class 3", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun forgotPasswordWithNoNumberGivesTheMessage() {
        AppHost.boot()
        val a = open(ForgotPasswordActivity::class.java)
        a.findViewById<View>(R.id.btnSubmit).performClick()
        AppHost.shot(a, "forgot-password")
        assertEquals("Mobile number could not be empty.", ShadowToast.getTextOfLatestToast())
    }
}
