/*
 * A RecyclerView adapter that draws one row per vehicle, with a layout and status text that depend
 * on the trip status, and that opens the map screen when a row is tapped. It keeps two lists:
 * searchList is the full set last loaded, and arrData is the visible subset that the adapter
 * counts and binds. setData and the init block fill searchList. filterWithType rebuilds arrData
 * from searchList by status, and filter does the same before narrowing the result by name. Binding
 * reads shared DataHelper state for the country code and the school settings. The context is cast
 * to AdminMainActivity for its callbacks, so the adapter must be created with that activity.
 */
package com.oblevan.attendance.model.adapter

import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.oblevan.attendance.R
import com.oblevan.attendance.activity.AdminMainActivity
import com.oblevan.attendance.activity.AdminMapActivity
import com.oblevan.attendance.model.Vehicle
import com.oblevan.attendance.model.helper.Constants
import com.oblevan.attendance.model.helper.DataHelper

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Adapter for showing the vehicle list
 */

class VehiclesListAdapter(var context: Context, var arrData:ArrayList<Vehicle.VehicleData>) : RecyclerView.Adapter<VehiclesListAdapter.PagesViewHolder>()
{
    /**
     * The master copy that every filter rebuilds from, so it must be filled before filterWithType
     * runs, or the visible list ends up empty.
     */
    private val searchList = ArrayList<Vehicle.VehicleData>();      // Used for Search purposes
    /**
     * Overwritten on each bind from the first user meta entry; when arrUserMeta is null it keeps
     * the value from an earlier bind.
     */
    private var countrycode = "";   // Selected Country code
    init
    {
        // arrData is the caller's own list object, so the clear() calls in this class also empty
        // the list the caller passed in.
        searchList.addAll(arrData);
    }

    override fun getItemCount(): Int
    {
        // Counts only the filtered, visible rows, not searchList.
        return arrData.size;    // Get Size
    }

    /**
     * Empties both lists; any exception is swallowed, so the call never fails.
     */
    fun clearList()
    {
        // Clear all list
        try { searchList.clear(); arrData.clear(); notifyDataSetChanged(); } catch (e : Exception){  }
    }

    // Set Data
    fun setData(arrData : Array<Vehicle.VehicleData>, filterType : String)
    {
        // The parameter shadows the property, so this.arrData is the visible list. It stays empty
        // here until filterWithType refills it from the new searchList.
        searchList.clear(); this.arrData.clear(); searchList.addAll(arrData);
        // filterType must be one of the four strings filterWithType knows, or no rows are shown.
        notifyDataSetChanged(); filterWithType(filterType);
    }


    override fun onBindViewHolder(holder: PagesViewHolder, position: Int)
    {
        val itemView = holder.itemView;     // Set ItemView holder
        itemView.findViewById<TextView>(R.id.txtVehicleName).text = arrData[position].name; // Set Vehicle Name
        // A status outside 1–4 matches no branch, so that row keeps whatever visibility and text
        // its recycled views last had.
        val status = arrData[position].status.toInt();    // get Status
        val arrUserMeta = DataHelper.arrUserMeta;  // get User Meta
        // Both unit conversion helpers below take this country code.
        if(null != arrUserMeta){ countrycode = arrUserMeta[0].userProfile.countryCode!! }   // get Country Code
        when(status)
        {
            // Each status branch sets all six views explicitly because row views are recycled and
            // still carry the previous row's state.
            1 ->  // Ontrip
            {
                try
                {
                    itemView.findViewById<TextView>(R.id.txtYetToStart).visibility = View.GONE;
                    itemView.findViewById<TextView>(R.id.txtCompletedData).visibility = View.GONE;
                    itemView.findViewById<LinearLayout>(R.id.lytTripInProgress).visibility = View.VISIBLE;
                    itemView.findViewById<TextView>(R.id.txtTripCompleted).visibility = View.GONE;
                    itemView.findViewById<ProgressBar>(R.id.progressBarTrip).visibility = View.VISIBLE;
                    itemView.findViewById<TextView>(R.id.txtProgress).visibility = View.VISIBLE;

                    arrData[position].location?.let { // get Location
                        // Negative speeds are clamped before conversion, so sp = -3 is passed as
                        // "0".
                        val speed = (if (it.sp > 0){ it.sp } else 0).toString();    // get speed
                        var speeddata = DataHelper.kmphAndMphConversion(countrycode,speed);     // get speeddata km or mph
                        // The distance goes through a Float, so a distance of 12 reaches the
                        // converter as "12.0".
                        var distances: String = (arrData[position].distance.toFloat()).toString();   // get distance
                        distances = DataHelper.milesAndKmsConversion(countrycode,distances);    // get distance km or miles
                        itemView.findViewById<TextView>(R.id.speed).text = speeddata+" - "+distances;   // Show Data
                        // Stationary is applied last, so when offline and stationary are both
                        // "true" the text reads "Stationary - " followed by the distance.
                        if(arrData[position].offline == "true"){itemView.findViewById<TextView>(R.id.speed).text = "Offline"+" - "+distances; } // If Offline data is true, then show Offline
                        if(arrData[position].stationary == "true"){itemView.findViewById<TextView>(R.id.speed).text = "Stationary"+" - "+distances;} // If Stationary data is true, then show Stationary
                    }
                    itemView.findViewById<ImageView>(R.id.imgStatusColor).setImageResource(R.drawable.circle_ontrip);
                    val onTripData = arrData[position].onTripData ;
                    val eta = onTripData.eta;
                    eta?.let {
                        val covered = it.covered.toFloat();
                        // The English symbols force "." as the decimal separator whatever the
                        // device locale. A coverage of 45.67 becomes "45.7", the bar gets 45
                        // because toInt truncates, and the label reads "45.7%".
                        val cov: String = DecimalFormat("#.#", DecimalFormatSymbols(Locale.ENGLISH)).format(covered);
                        itemView.findViewById<ProgressBar>(R.id.progressBarTrip).progress = cov.toFloat().toInt();
                        itemView.findViewById<TextView>(R.id.txtProgress).text = cov + "%";
                    }
                }catch (e : Exception){ e.printStackTrace(); }
            }

            // In the off-trip case the speed line goes in txtCompletedData rather than in the
            // in-progress speed view.
            2 ->  // Offtrip
            {
                itemView.findViewById<TextView>(R.id.txtYetToStart).visibility = View.GONE;
                itemView.findViewById<LinearLayout>(R.id.lytTripInProgress).visibility = View.GONE;
                itemView.findViewById<ProgressBar>(R.id.progressBarTrip).visibility = View.GONE;
                itemView.findViewById<TextView>(R.id.txtCompletedData).visibility = View.VISIBLE;
                itemView.findViewById<TextView>(R.id.txtTripCompleted).visibility = View.GONE;
                itemView.findViewById<TextView>(R.id.txtProgress).visibility = View.GONE;
                itemView.findViewById<ImageView>(R.id.imgStatusColor).setImageResource(R.drawable.circle_offtrip);
                try
                {
                    arrData[position].location?.let {
                        val speed = (if (it.sp > 0) it.sp else 0).toString();     // get speed
                        var speeddata = DataHelper.kmphAndMphConversion(countrycode,speed); // get speeddata km or mph
                        var distances: String = (arrData[position].distance.toFloat()).toString();  // get distance
                        distances = DataHelper.milesAndKmsConversion(countrycode,distances);    // get distance km or miles
                        itemView.findViewById<TextView>(R.id.txtCompletedData).text = speeddata+" - "+distances; // Show Data
                        if(arrData[position].offline == "true"){itemView.findViewById<TextView>(R.id.txtCompletedData).text = "Offline"+" - "+distances; }// If Offline data is true, then show Offline
                        if(arrData[position].stationary == "true"){itemView.findViewById<TextView>(R.id.txtCompletedData).text = "Stationary"+" - "+distances; }// If Stationary data is true, then show Stationary
                    }?: kotlin.run {  //else just show Offline or Stationary
                        if(arrData[position].offline == "true"){itemView.findViewById<TextView>(R.id.txtCompletedData).text = "Offline"; }
                        if(arrData[position].stationary == "true"){itemView.findViewById<TextView>(R.id.txtCompletedData).text = "Stationary"; }}
                } catch (e : Exception){ e.printStackTrace(); }
            }
            // Not started shows the "yet to start" label with the same on-trip circle and no speed
            // or distance text.
            3 ->  // Not Started
            {
                itemView.findViewById<TextView>(R.id.txtYetToStart).visibility = View.VISIBLE;
                itemView.findViewById<TextView>(R.id.txtCompletedData).visibility = View.GONE;
                itemView.findViewById<LinearLayout>(R.id.lytTripInProgress).visibility = View.GONE;
                itemView.findViewById<TextView>(R.id.txtTripCompleted).visibility = View.GONE;
                itemView.findViewById<ProgressBar>(R.id.progressBarTrip).visibility = View.GONE;
                itemView.findViewById<TextView>(R.id.txtProgress).visibility = View.GONE;
                itemView.findViewById<ImageView>(R.id.imgStatusColor).setImageResource(R.drawable.circle_ontrip);
            }
            4 ->  // Trip Completed
            {
                itemView.findViewById<TextView>(R.id.txtYetToStart).visibility = View.GONE;
                itemView.findViewById<LinearLayout>(R.id.lytTripInProgress).visibility = View.GONE;
                itemView.findViewById<ProgressBar>(R.id.progressBarTrip).visibility = View.GONE;
                itemView.findViewById<TextView>(R.id.txtCompletedData).visibility = View.GONE;
                itemView.findViewById<TextView>(R.id.txtTripCompleted).visibility = View.VISIBLE;
                itemView.findViewById<TextView>(R.id.txtProgress).visibility = View.GONE;
                itemView.findViewById<ImageView>(R.id.imgStatusColor).setImageResource(R.drawable.circle_ontrip);
                try
                {
                    // Produces "Completed - speed - distance". Offline or stationary replaces the
                    // speed part, and any exception leaves the previous text without logging.
                    val speed = (if (arrData[position].location.sp > 0) arrData[position].location.sp else 0).toString();
                    var speeddatas = DataHelper.kmphAndMphConversion(countrycode,speed);
                    var distances = (arrData[position].distance.toFloat()).toString();
                    distances = DataHelper.milesAndKmsConversion(countrycode,distances);
                    itemView.findViewById<TextView>(R.id.txtTripCompleted).text = "Completed"+" - "+speeddatas+" - "+distances;
                    if(arrData[position].offline == "true"){itemView.findViewById<TextView>(R.id.txtTripCompleted).text = "Completed"+" - "+"Offline"+" - "+distances; }
                    if(arrData[position].stationary == "true"){itemView.findViewById<TextView>(R.id.txtTripCompleted).text = "Completed"+" - "+"Stationary"+" - "+distances; }
                } catch (e : Exception){  }

            }
        }

        // A new listener is set on every bind, and it captures this bind's position.
        itemView.findViewById<LinearLayout>(R.id.lytParent).setOnClickListener( object : View.OnClickListener{
            override fun onClick(v: View?)
            {
                // The click goes on only when closeSidePanel() returns false. Otherwise it is
                // consumed by the panel call.
                if(!((context as AdminMainActivity).closeSidePanel()))
                {
                    if(DataHelper.checkInternetConnection(context))   // Check Internet connection
                    {
                        val activityIntent = Intent(context, AdminMapActivity::class.java);
                        // The badge count comes from the first visible row, whichever row was
                        // tapped.
                        val badgecount = arrData[0].badgeCount      // get Badge count
                        val driverNumber = arrData[position].driverNumber        // get driver Number
                        // A stored integer that indexes DataHelper.arrUserMeta to pick the school
                        // whose settings apply.
                        val schoolPosition = DataHelper.getDefaultsInt(context, "schoolPosition")   // get School Position
                        val data = DataHelper.arrUserMeta?.get(schoolPosition)
                        val showCallDriver = data?.schoolDetails?.showCallDriver    // fetch showCall Driver value
                        if (null != badgecount) { activityIntent.putExtra("badgeCount", badgecount); }  // put Badge Value to sent To next screen
                        // The driver number and the call-driver flag are sent only as a pair. If
                        // either is null, neither is added.
                        if (null != driverNumber && null != showCallDriver) {   // put Driver Number && Show call driver value to sent to next screen
                            activityIntent.putExtra("driverNumber", driverNumber); activityIntent.putExtra("showCallDriver", showCallDriver);
                        }
                        (context as AdminMainActivity).startActivity(activityIntent);   // start Intent for AdminMapActivity
                        // The tapped vehicle is handed on through shared DataHelper state, not
                        // through the intent extras.
                        DataHelper.vehicleData = arrData[position]; // Store selected vehicle data
                    }
                    else{ (context as AdminMainActivity).doAnimation();}
                }
            }
        })
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): PagesViewHolder {
        // Inflate cell layout
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.lst_cell_vehicles_list, viewGroup, false);
        return PagesViewHolder(view);
    }

    /**
     * The holder caches no views, so each bind looks them up again with findViewById.
     */
    inner class PagesViewHolder(view: View) : RecyclerView.ViewHolder(view);

    /**
     * Filter With String
     */
    fun filter(char: String, type: String)
    {
        // Type filtering comes first and rebuilds from searchList, so each search starts from the
        // full set rather than the previous search result. For example, with names "Bus A" and
        // "Van B", filter("bus", "all") leaves only "Bus A".
        try
        {
            val charText = char.toLowerCase(); // StringText in Lowercase
            filterWithType(type);
            val templist = ArrayList<Vehicle.VehicleData>();   // Create temp list
            templist.addAll(arrData);
            arrData.clear();
            // An empty query keeps everything the type filter passed. Otherwise the match is a
            // case-insensitive substring match on the name.
            if (charText.length == 0) { arrData.addAll(templist); }
            else { for (data in templist)  { if (data.name.toLowerCase().contains(charText)){ arrData.add(data); } } } // Check inside List
            // Tells the activity whether to show its no-vehicles state or the list.
            if(arrData.size == 0){ // Highlight No vehicles
                (context as AdminMainActivity).setNoVehicle();  // show no vehicles
            }
            else{ (context as AdminMainActivity).setVehicle(); } // show vehicles
            // filterWithType has already notified, and this second call reflects the name
            // narrowing.
            notifyDataSetChanged();
        }catch (e : Exception){ Log.d(Constants.TAG,"exception in search list") }
    }

    /**
     * Filter with type
     */
    fun filterWithType(type: String): Int // Filter on OnTrip ,OffTrip, All Vehicles, TripCompleted
    {
        // Maps the filter type to statuses: "onTripProgress" takes 1 and 3, "offTrip" takes 2,
        // "onTripCompleted" takes 4 and "all" takes everything. Any other string leaves the list
        // cleared.
        try
        {
            arrData.clear();    // Clear array
            when (type) {
                "onTripProgress" -> { for (data in searchList) { if ((data.status == "1") || (data.status == "3")) { arrData.add(data); } } }
                "offTrip" -> { for (data in searchList) { if (data.status == "2") { arrData.add(data); } } }
                "onTripCompleted" -> { for (data in searchList) { if (data.status == "4") { arrData.add(data); } } }
                "all" -> { arrData.addAll(searchList); }
            }
            notifyDataSetChanged();
        }catch (e : Exception){ Log.d(Constants.TAG,"exception in filterWithType") }
        // Returns the visible count even when an exception was logged partway through.
        return arrData.size
    }
}
