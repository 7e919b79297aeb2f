/*
 * Robolectric tests of the guardians screen, reached from the parent drawer, that check the listed
 * names, the passcode and adding, editing and deleting guardians. Names are read off the
 * RecyclerView's current child rows, and loaded waits until both the row count and a six-character
 * passcode are there. Adding or editing goes through ChangeImageActivity. Its upload finishes that
 * screen and opens a new GuardiansActivity, so the tests reassign g after every upload and read
 * rows only from the newest screen.
 */
package com.oblevan.attendance

import android.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.oblevan.attendance.activity.ChangeImageActivity
import com.oblevan.attendance.activity.GuardiansActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GuardiansTest {
    /**
     * Only rows the RecyclerView has already bound and laid out are children, so a guardian not
     * yet shown is missing here; callers wait through loaded before they compare.
     */
    private fun names(g: GuardiansActivity): List<String> {
        val rv = g.findViewById<RecyclerView>(R.id.rvGuardianList)
        return (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.txtName).text.toString() }
    }

    /** The list once it shows n guardians and the passcode. */
    private fun loaded(g: GuardiansActivity, n: Int): GuardiansActivity {
        // Both checks are needed: the row count can match before the passcode text arrives, and
        // requiring length 6 rules out an empty passcode field.
        AppHost.waitFor { names(g).size == n && ProfileFlows.text(g, R.id.txtPasscode).length == 6 }
        return g
    }

    /** Fills the image screen with a name and a picked photo, uploads, and returns the list it opens. */
    private fun upload(ci: ChangeImageActivity, name: String): GuardiansActivity {
        ci.findViewById<EditText>(R.id.guardianNameEdit).setText(name)
        ProfileFlows.pickPhoto(ci)
        ci.findViewById<View>(R.id.btnUpload).performClick()
        // The image screen finishing marks the end of the upload; only after that is the next
        // started activity the list it opened.
        AppHost.waitFor { ci.isFinishing }
        return AppHost.next() as GuardiansActivity
    }

    private fun row(g: GuardiansActivity, i: Int) = g.findViewById<RecyclerView>(R.id.rvGuardianList).getChildAt(i)

    @Test
    fun listPasscodeGenerateAndAddUpToThree() {
        AppHost.boot()
        var g = loaded(ProfileFlows.fromParentDrawer(R.id.txtGuardian) as GuardiansActivity, 1)
        AppHost.shot(g, "guardians")
        assertEquals(listOf("Meera Rao"), names(g))
        assertEquals("482913", ProfileFlows.text(g, R.id.txtPasscode))
        g.findViewById<View>(R.id.generatePasscode).performClick()
        // The test waits for any value other than the old one, since the generated passcode can't
        // be known in advance; the next line checks that it keeps six characters.
        AppHost.waitFor { ProfileFlows.text(g, R.id.txtPasscode) != "482913" }
        assertEquals(6, ProfileFlows.text(g, R.id.txtPasscode).length)

        val ci = ProfileFlows.tap(g, R.id.addGuardian) as ChangeImageActivity
        assertEquals(View.VISIBLE, ci.findViewById<View>(R.id.guardianNameEdit).visibility)
        g = loaded(upload(ci, "Ravi Kumar"), 2)
        assertEquals(listOf("Meera Rao", "Ravi Kumar"), names(g))
        assertEquals(View.VISIBLE, g.findViewById<View>(R.id.addGuardian).visibility)
        // The row's photo loads after the row itself, so shown can return null at first; the
        // square-crop check needs the loaded image, hence the wait and then the non-null
        // assertion.
        AppHost.waitFor { ProfileFlows.shown(row(g, 1).findViewById(R.id.imgGuardian)) != null }
        assertTrue(ProfileFlows.isSquareCrop(ProfileFlows.shown(row(g, 1).findViewById(R.id.imgGuardian))!!))
        // A third guardian is the limit of this flow: with two, addGuardian stays visible, but
        // after the third loads it must be GONE.
        g = loaded(upload(ProfileFlows.tap(g, R.id.addGuardian) as ChangeImageActivity, "Sunita"), 3)
        AppHost.waitFor { ProfileFlows.shown(row(g, 2).findViewById(R.id.imgGuardian)) != null }
        ProfileFlows.shotAfterFades(g, "guardians-three")
        assertEquals(View.GONE, g.findViewById<View>(R.id.addGuardian).visibility)
    }

    @Test
    fun editNameAndPhotoThenDeleteAfterConfirming() {
        AppHost.boot()
        var g = loaded(ProfileFlows.fromParentDrawer(R.id.txtGuardian) as GuardiansActivity, 1)
        val ci = ProfileFlows.tap(row(g, 0), R.id.edit) as ChangeImageActivity
        assertEquals("Change guardian's image here", ProfileFlows.text(ci, R.id.descChangeImage))
        g = loaded(upload(ci, "Meera S Rao"), 1)
        assertEquals(listOf("Meera S Rao"), names(g))
        AppHost.waitFor { ProfileFlows.shown(row(g, 0).findViewById(R.id.imgGuardian)) != null }
        ProfileFlows.shotAfterFades(g, "guardian-edited")

        row(g, 0).findViewById<View>(R.id.delete).performClick()
        // The negative button only dismisses the confirmation, so after 100 ms of idling the name
        // must still be listed; removal happens only after the positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        ProfileFlows.idle(100)
        assertEquals(listOf("Meera S Rao"), names(g))
        row(g, 0).findViewById<View>(R.id.delete).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Checking the toast and the empty list in one condition keeps the test from passing on
        // the toast before the row is gone.
        AppHost.waitFor { ProfileFlows.toast() == "Guardian Removed." && names(g).isEmpty() }
    }
}
