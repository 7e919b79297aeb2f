/*
 * Shows one row per child record in a RecyclerView. onCreateViewHolder inflates the row layout,
 * and onBindViewHolder fills in the child's name, class, school name and profile photo for the
 * given position. Glide fetches the photo from a URL built from the child's user id. It sends the
 * value DataHelper.getDefaults returns for "authToken" as the Authorization header. When isPopup
 * is set, each row also reports taps to the hosting ParentMainActivity and gets its own name
 * typeface.
 */
package com.oblevan.attendance.model.adapter

import android.content.Context
import android.graphics.Typeface
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.oblevan.attendance.R
import com.oblevan.attendance.activity.ParentMainActivity
import com.oblevan.attendance.model.UserMeta
import com.oblevan.attendance.model.helper.Constants
import com.oblevan.attendance.model.helper.DataHelper

import java.security.MessageDigest
import java.util.UUID

/**
 * arrList is only read by position and is not changed here, so the row count always matches its
 * size. isPopup decides whether rows respond to clicks.
 */
class ChildListAdapter(private val context: Context, private val arrList: Array<UserMeta.UserMetaDetails>, private val isPopup: Boolean) : RecyclerView.Adapter<ChildListAdapter.PagesViewHolder>() {

    override fun getItemCount(): Int {
        return arrList.size
    }
    override fun onBindViewHolder(holder: PagesViewHolder, position: Int) {

        // Both branches set the same bottom margin from DataHelper.toDip(context, 25f). Only the
        // popup branch adds the click handler and the font.
        if (isPopup == true) {

            (holder.itemView.findViewById<LinearLayout>(R.id.lytParent).getLayoutParams() as RecyclerView.LayoutParams).bottomMargin = DataHelper.toDip(context, 25f).toInt()

            holder.itemView.findViewById<LinearLayout>(R.id.lytParent).setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    (context as ParentMainActivity).updateChildPosition(position)
                }
            })

            // The font is loaded from assets again on each popup bind.
            val typeface: Typeface = Typeface.createFromAsset(context.assets, "fonts/gotham_htf_medium.otf")
            holder.itemView.findViewById<TextView>(R.id.txtName).setTypeface(typeface)
        } else {
            (holder.itemView.findViewById<LinearLayout>(R.id.lytParent).getLayoutParams() as RecyclerView.LayoutParams).bottomMargin = DataHelper.toDip(context, 25f).toInt()
        }

        holder.itemView.findViewById<TextView>(R.id.txtName).text = arrList.get(position).userProfile.name
        // A null or empty class leaves the grade text blank. Otherwise a class of "5" shows as "[
        // 5 ]".
        if(arrList.get(position).userProfile.classStd.isNullOrEmpty() == false)
            holder.itemView.findViewById<TextView>(R.id.txtGrade).text = "[ "+arrList.get(position).userProfile.classStd+" ]"
        else
            holder.itemView.findViewById<TextView>(R.id.txtGrade).text = ""

        holder.itemView.findViewById<TextView>(R.id.txtSchoolTime).text = arrList.get(position).schoolDetails.name

        // For user id 42 this gives BASE_URL + "photo/42?appType=2".
        val mUrl = Constants.BASE_URL +"photo/"+arrList.get(position).userProfile.userid.toString()+"?appType=2"
        val authToken = DataHelper.getDefaults(context,"authToken")

        val glideUrl = GlideUrl(mUrl, LazyHeaders.Builder()
                .addHeader("Authorization", authToken)
                .build())

        // Memory and disk caching are both off, so the photo is requested again on each bind. The
        // avatar drawable shows while loading and when the load fails.
        Glide.with(context)
                .load(glideUrl)
                .placeholder(R.drawable.avatar)
                .error(R.drawable.avatar)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .signature(object : Key {
                    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
                        UUID.randomUUID().toString()
                    }
                })
                .into(holder.itemView.findViewById<ImageView>(R.id.imgChildImage))

    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): PagesViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.lst_cell_child_list, viewGroup, false)
        return PagesViewHolder(view)
    }

    inner class PagesViewHolder
    (view: View) : RecyclerView.ViewHolder(view)
}
