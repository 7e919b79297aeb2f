/*
 * Runs a feedback screen with toggleable topic labels and a four-level rating that behaves as a
 * single choice. One onClick handles both: topic labels flip their own selected flag
 * independently, and rating buttons go through setFeedBack. All choices live only in the views'
 * selected flags, so reading the feedback means querying those views.
 */
package com.oblevan.attendance.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.Window
import android.widget.ImageButton
import android.widget.TextView

import com.oblevan.attendance.R

class FeedBackActivity : AppCompatActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature has to come before setContentView; calling it afterwards throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_feedback)
    }

    override fun onClick(v: View?) {
        when {
            // This first when has no else branch, so a rating button's id matches nothing here and
            // passes through to the check below.
            v!!.id == R.id.txtOthers -> findViewById<TextView>(R.id.txtOthers).isSelected = !findViewById<TextView>(R.id.txtOthers).isSelected
            v.id == R.id.txtTiming -> findViewById<TextView>(R.id.txtTiming).isSelected = !findViewById<TextView>(R.id.txtTiming).isSelected
            v.id == R.id.txtPickup -> findViewById<TextView>(R.id.txtPickup).isSelected = !findViewById<TextView>(R.id.txtPickup).isSelected
            v.id == R.id.txtDriving -> findViewById<TextView>(R.id.txtDriving).isSelected = !findViewById<TextView>(R.id.txtDriving).isSelected
            v.id == R.id.txtTracking -> findViewById<TextView>(R.id.txtTracking).isSelected = !findViewById<TextView>(R.id.txtTracking).isSelected
            v.id == R.id.txtDriving1 -> findViewById<TextView>(R.id.txtDriving1).isSelected = !findViewById<TextView>(R.id.txtDriving1).isSelected
        }
        when {
            // The second when runs on every click, but the topic ids never match it, so only the
            // four rating buttons reach setFeedBack.
            v!!.id == R.id.btnBad || v.id == R.id.btnOkay || v.id == R.id.btnGood || v.id == R.id.btnGreat -> setFeedBack(v)
        }
    }

    // Selects the tapped rating and clears the others
    private fun setFeedBack(v: View) {
        // Each button and its label is selected only when its id matches the tapped view. For
        // example, tapping btnGood sets btnGood and txtGood to true and the other six views to
        // false.
        findViewById<ImageButton>(R.id.btnBad).isSelected = v.id == R.id.btnBad
        findViewById<ImageButton>(R.id.btnOkay).isSelected = v.id == R.id.btnOkay
        findViewById<ImageButton>(R.id.btnGood).isSelected = v.id == R.id.btnGood
        findViewById<ImageButton>(R.id.btnGreat).isSelected = v.id == R.id.btnGreat
        findViewById<TextView>(R.id.txtBad).isSelected = v.id == R.id.btnBad
        findViewById<TextView>(R.id.txtOkay).isSelected = v.id == R.id.btnOkay
        findViewById<TextView>(R.id.txtGood).isSelected = v.id == R.id.btnGood
        findViewById<TextView>(R.id.txtGreat).isSelected = v.id == R.id.btnGreat
    }
}
