/*
 * Lists the user's guardians and the current passcode, sending the saved authToken with every
 * request. Each RequestManager call passes, as a string, the name of the method below that takes
 * its reply: getGuardians pairs with guardiansResponse, the two passcode calls with
 * PasscodeResponse, and deleteGuardian with deleteGuardianResponse. A successful delete reloads
 * the list, and each successful list load also fetches the passcode. Each request and response
 * method catches its own exceptions and only logs them to Crashlytics, so a bad reply leaves the
 * screen unchanged.
 */
package com.oblevan.attendance.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.crashlytics.android.Crashlytics
import com.google.gson.GsonBuilder
import com.oblevan.attendance.R
import com.oblevan.attendance.model.Guardians
import com.oblevan.attendance.model.adapter.GuardianListAdapter
import com.oblevan.attendance.model.helper.DataHelper
import com.oblevan.attendance.model.helper.RequestManager

import org.json.JSONObject

class GuardiansActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guardians)
        // Fixed size lets the RecyclerView skip re-measuring itself when its contents change; the
        // adapter is attached later by guardiansResponse.
        var recyclerGulist = findViewById<RecyclerView>(R.id.rvGuardianList);
        recyclerGulist.setHasFixedSize(true)
        recyclerGulist.setLayoutManager(LinearLayoutManager(applicationContext))
        getGuardians()
        val btnBack = findViewById<ImageButton>(R.id.btnBackGuardian)
        btnBack.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        });
        val addGuardian = findViewById<Button>(R.id.addGuardian)
        addGuardian.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // Opens the image screen tagged "guardian", with image_url and guardian_id passed
                // empty because no guardian is selected from this button.
                val intent = Intent(this@GuardiansActivity,ChangeImageActivity::class.java)
                intent.putExtra("activity","guardian")
                intent.putExtra("image_url","")
                intent.putExtra("guardian_id","")
                startActivity(intent)
            }
        })
        val generatePasscode = findViewById<TextView>(R.id.generatePasscode)
        generatePasscode.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                requestPasscode()
            }
        })
    }
    /**
     * Unlike getGuardians, this checks connectivity first and shows a toast instead of sending
     * when offline; id is passed on unchanged.
     */
    fun deleteGuardian(id: String){
        try{
            if(DataHelper.checkInternetConnection(this)){
                val authToken = DataHelper.getDefaults(this, "authToken")
                RequestManager.deleteGuardian(this,"deleteGuardianResponse", "", authToken, id)
            }else{
                Toast.makeText(this,"No internet connection.",Toast.LENGTH_SHORT).show()
            }
        }catch (e: Exception){
            Crashlytics.logException(e)
        }
    }
    fun deleteGuardianResponse(response: String, type: String){
        try{
               var jsonResponse = JSONObject(response)
               // Only an explicit status of "success" counts; a reply with no status or any other
               // value shows the error toast and keeps the current list.
               if(jsonResponse.has("status") && jsonResponse.getString("status").equals("success")){
                   Toast.makeText(this,"Guardian Removed.",Toast.LENGTH_SHORT).show()
                   // Reloads the whole list, which shows the progress overlay again and, on
                   // success, also refreshes the passcode.
                   getGuardians()
               }else{
                   Toast.makeText(this,"Error while deleting guardian.",Toast.LENGTH_SHORT).show()
               }

        }catch (e: Exception){
            Crashlytics.logException(e)
        }
    }
    /**
     * Sends without a connectivity check; the overlay shown here stays visible until
     * guardiansResponse hides it.
     */
    fun getGuardians(){
        try{
            val progressView = findViewById<RelativeLayout>(R.id.lytProgressGuardians)
            progressView.visibility = View.VISIBLE
            val authToken = DataHelper.getDefaults(this, "authToken")
            RequestManager.getGuardian(this, "guardiansResponse", "", authToken)
        }catch (e: Exception){
            Crashlytics.logException(e)
        }
    }
    fun guardiansResponse(response: String, type: String){
        try{
            // Hiding the overlay before the early returns means a timeout or unavailable reply
            // does not leave it showing.
            val progressView = findViewById<RelativeLayout>(R.id.lytProgressGuardians)
            progressView.visibility = View.GONE
                // "Request Timeout" must match the whole reply, while "Service Unavailable" may
                // appear anywhere in it; either way the list is left as it was.
                if (response.equals("Request Timeout")) {
                        return
                }
                if (response.contains("Service Unavailable")) {
                        return
                }
                var guardians: Guardians = GsonBuilder().create().fromJson(response, Guardians::class.java)
                // Both "success" and "sucess" count as a good status; a null status or any other
                // value skips both the passcode fetch and the list update.
                if (guardians.getStatus() != null && (guardians.getStatus()!!.equals("success") || guardians.getStatus()!!.equals("sucess"))) {
                        // The passcode is requested after every successful list load, before the
                        // adapter is built.
                        getPasscode()
                        var list: Array<Guardians.GuardiansData>? = guardians.getData()
                        if (list != null) {
                            // A new adapter is set on every load instead of updating the old one;
                            // a null data array leaves the previous adapter in place.
                            val adapter = GuardianListAdapter(this, list)
                            val recycler_view: RecyclerView = findViewById(R.id.rvGuardianList)
                            recycler_view.setAdapter(adapter)
                        }
                }
        }catch (e: Exception){
            Crashlytics.logException(e)
        }
    }
    fun getPasscode(){
        try{
            val authToken = DataHelper.getDefaults(this, "authToken")
            RequestManager.getPasscode(this, "PasscodeResponse", authToken)
        }catch (e: Exception){
            Crashlytics.logException(e)
        }
    }
    /**
     * Called from the generate button; unlike getPasscode it checks connectivity first. Both name
     * PasscodeResponse, so the same text view shows whichever reply arrives.
     */
    fun requestPasscode(){
        try{
            if(DataHelper.checkInternetConnection(this)){
                val authToken = DataHelper.getDefaults(this, "authToken")
                RequestManager.reqPasscode(this, "PasscodeResponse", authToken)
            }else{
                Toast.makeText(this,"No internet connection.",Toast.LENGTH_SHORT).show()
            }
        }catch (e: Exception){
            Crashlytics.logException(e)
        }
    }
    fun PasscodeResponse(response: String, type: String){
        try{
            var jsonObject = JSONObject(response);
            // getJSONObject throws when data is missing, which lands in the catch and is only
            // logged; a data object without passCode shows the error toast instead.
            var data = jsonObject.getJSONObject("data")
            if(data.has("passCode")){
                var passCode = data.getString("passCode");
                var txtPassCode = findViewById<TextView>(R.id.txtPasscode)
                txtPassCode.setText(passCode);
            }else{
                Toast.makeText(this,"Error while getting passcode.",Toast.LENGTH_SHORT).show()
            }
        }catch (e: Exception){
            Crashlytics.logException(e)
        }
    }

}
