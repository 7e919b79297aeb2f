/*
 * Supplies spinner rows for a list of user profiles, each row showing the profile's name centered,
 * at a height of 35 converted through DataHelper.toDip. setSelectedPositionValue stores the chosen
 * index in selectedPosition and asks the spinner to redraw.
 */
package com.oblevan.attendance.model.adapter

import android.app.Activity
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.oblevan.attendance.R
import com.oblevan.attendance.activity.AdminMainActivity
import com.oblevan.attendance.model.UserMeta
import com.oblevan.attendance.model.helper.Constants
import com.oblevan.attendance.model.helper.DataHelper

class SpinnerAdapter(private var context: Activity, val arrData: ArrayList<UserMeta.UserProfile>) : BaseAdapter() {

    override fun getCount(): Int = arrData.size

    fun setSelectedPositionValue(pos:Int){
        selectedPosition=pos
        notifyDataSetChanged()
    }

    /**
     * The position itself is returned, not the profile, so callers must index arrData themselves.
     * The item id is always 0.
     */
    override fun getItem(position: Int): Any? = position

    override fun getItemId(position: Int): Long = 0


    var selectedPosition:Int = 0


    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
        var view = convertView
        if (view == null) {
            val inflater = LayoutInflater.from(viewGroup.context)
            view = inflater.inflate(R.layout.view_spinner_item, viewGroup, false)
        }
        try {
            // With an empty list the row is returned without any text being set.
            if (arrData.size > 0) {
                val txtName = view!!.findViewById<TextView>(R.id.name)
                txtName.text = arrData[position].name
                txtName.gravity = Gravity.CENTER
                val param = txtName.layoutParams
                // The cast requires the hosting Activity to be an AdminMainActivity. Any exception
                // here, a failed cast included, is caught below and only logged, and the row is
                // still returned.
                param.height = DataHelper.toDip(context as AdminMainActivity,35f).toInt()
            }
        } catch (ex: Exception) {
            Log.d(Constants.TAG, "exception on getView:" + ex.toString())
        }
        return view!!
    }
}
