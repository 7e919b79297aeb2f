/*
 * Shows a title-less screen with a back button and a mobile-number field. On submit it checks only
 * that the number is not blank, and shows a long toast when it is. The activity is itself the
 * click listener for both buttons and tells them apart by view id.
 */
package com.oblevan.attendance.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast

import com.oblevan.attendance.R

class ForgotPasswordActivity : AppCompatActivity(),View.OnClickListener {
    override fun onClick(view: View?) {
        if(view!!.id==R.id.btnBack){
            onBackPressed()
        }else if(view!!.id==R.id.btnSubmit){
            val et = findViewById<EditText>(R.id.etMobile)
            val mobileNumber = et.getText().toString()
            // Trimming first means a value of only spaces, such as "   ", counts as empty.
            if(mobileNumber.trim().length == 0){
                Toast.makeText(this,"Mobile number could not be empty.",Toast.LENGTH_LONG).show()
            }
        }
    }

    lateinit var btnBack: ImageButton
    lateinit var btnSubmit: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_forgot_password)
        btnBack = findViewById(R.id.btnBack)
        btnSubmit = findViewById(R.id.btnSubmit)
        btnBack!!.setOnClickListener(this)
        btnSubmit!!.setOnClickListener(this)
    }

    override fun onBackPressed() {
         super.onBackPressed()
        finish()
    }
}
