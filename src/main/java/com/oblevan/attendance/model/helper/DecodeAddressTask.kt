/*
 * Looks up a street address for one coordinate pair and shows it in a PinBoardingPointActivity.
 * Constructing the task starts it right away. The background step builds a geocoding URL and
 * passes this task, together with the name of geocodingResponse, to RequestManager.geocoding. The
 * activity is held through a WeakReference, so nothing is requested once it is gone.
 */
package com.oblevan.attendance.model.helper

import android.os.AsyncTask
import com.oblevan.attendance.activity.PinBoardingPointActivity
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONObject

class DecodeAddressTask(context: PinBoardingPointActivity, lati: Double, longi: Double) :
    AsyncTask<String, Void, String>() {

    private val lat = lati
    private val lon = longi
    private var activityReference: WeakReference<PinBoardingPointActivity>? = null

    /**
     * execute runs here, so callers must not call it again; an AsyncTask cannot be executed twice.
     */
    init {
        activityReference = WeakReference(context)
        this.execute("")
    }

    override fun doInBackground(vararg params: String?): String? {
        val activity = activityReference?.get()
        if (activity != null) {
            fetchAddressDetails(activity, lat, lon)
        }
        return null
    }

    private fun fetchAddressDetails(context: PinBoardingPointActivity, lati: Double, longi: Double) {
        val url = "${Constants.URL_GEOCODE}?latlng=$lati,$longi&key=YOUR_API_KEY"
        RequestManager.geocoding(this, "geocodingResponse", url)
    }

    /**
     * Takes formatted_address from the first result and ignores type. The cast throws if the
     * activity is no longer referenced.
     */
    fun geocodingResponse(response: String, type: String) {
        val obj = JSONObject(response)
        val resultsArray = JSONArray(obj.getString("results"))
        // The first result is the most precise address. A response with no results throws here.
        val firstResult = resultsArray.getJSONObject(0)
        val address = firstResult.getString("formatted_address")
        (activityReference?.get() as PinBoardingPointActivity).setAddressText(address)
    }

    override fun onPostExecute(result: String?) {
    }
}
