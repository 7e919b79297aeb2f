/*
 * Hosts the full-screen map screen for pinning a boarding point. Content is drawn under a
 * transparent or translucent status bar, and PinBoardingViewFragment is added into
 * lytBoardingMapContainer only after that container's first global layout. The back button
 * finishes the activity, and the save button hands off to the fragment's saveLocation.
 * setAddressText lets other code replace the text in the txtAddress label.
 */
package com.oblevan.attendance.activity

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView

import com.oblevan.attendance.R
import com.oblevan.attendance.fragment.PinBoardingViewFragment

class PinBoardingPointActivity : AppCompatActivity() {
    private lateinit var pinBoardingViewFragment: PinBoardingViewFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Above LOLLIPOP_MR1 means API 23 and up, where SYSTEM_UI_FLAG_LIGHT_STATUS_BAR gives dark
        // icons on the transparent bar; older versions use the translucent-status flag instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.statusBarColor = Color.TRANSPARENT
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        setContentView(R.layout.activity_pin_boarding_point)
        initMapFragment()
        findViewById<View>(R.id.btnBackPinPoint).setOnClickListener { finish() }
        findViewById<View>(R.id.btnSave).setOnClickListener {
            // pinBoardingViewFragment is assigned in initMapFragment before this listener is set,
            // so the lateinit field is initialised by the time a tap can arrive.
            pinBoardingViewFragment.saveLocation()
        }
    }

    private fun initMapFragment() {
        pinBoardingViewFragment = PinBoardingViewFragment()
        // The map fragment is added once, after the container has been laid out
        findViewById<FrameLayout>(R.id.lytBoardingMapContainer).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                supportFragmentManager.beginTransaction()
                        .add(R.id.lytBoardingMapContainer, pinBoardingViewFragment).commit()
                // Removing the listener inside its own callback stops later layout passes from
                // committing a second add of the same fragment.
                findViewById<FrameLayout>(R.id.lytBoardingMapContainer).viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    fun setAddressText(strAddress: String) {
        findViewById<TextView>(R.id.txtAddress).text = strAddress
    }
}
