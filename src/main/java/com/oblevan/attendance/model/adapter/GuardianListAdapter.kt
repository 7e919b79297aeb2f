/*
 * Fills each row of a guardian list with the guardian's name, a photo fetched from the server and
 * edit and delete icons. Binding a row also shows or hides the host activity's add button, based
 * on how many guardians exist. The edit icon opens ChangeImageActivity for that guardian. The
 * delete icon asks for confirmation and then passes the guardian id to the host activity. The
 * context must be a GuardiansActivity that is also a FragmentActivity, because binding casts it to
 * both.
 */
package com.oblevan.attendance.model.adapter

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.oblevan.attendance.R
import com.oblevan.attendance.activity.ChangeImageActivity
import com.oblevan.attendance.activity.GuardiansActivity
import com.oblevan.attendance.model.Guardians
import com.oblevan.attendance.model.helper.Constants
import com.oblevan.attendance.model.helper.DataHelper
import java.security.MessageDigest
import java.util.UUID

/**
 * arrList is a fixed Array, so the row count and the three-guardian check below stay the same for
 * the life of this adapter.
 */
class GuardianListAdapter(val context: Context, val arrList: Array<Guardians.GuardiansData>) : RecyclerView.Adapter<GuardianListAdapter.PagesViewHolder>() {
    override fun onBindViewHolder(holder: PagesViewHolder, position: Int) {
        // The guardian id is appended to the base URL, so id 42 gives URL_GET_GUARDIAN_IMAGE +
        // "42". The same URL is passed to the edit screen.
        val imageUrl = Constants.URL_GET_GUARDIAN_IMAGE + arrList[position].id.toString()
        // The token is read from stored defaults under the key "authToken" and is sent as the
        // Authorization header on the image request.
        val authToken = DataHelper.getDefaults(context, "authToken")
        val glideUrl = GlideUrl(imageUrl, LazyHeaders.Builder()
                .addHeader("Authorization", authToken)
                .build())

        // Hide the add button once three guardians exist
        if (arrList.size >= 3) {
            (context as GuardiansActivity).findViewById<Button>(R.id.addGuardian).visibility = View.GONE
        } else {
            (context as GuardiansActivity).findViewById<Button>(R.id.addGuardian).visibility = View.VISIBLE

        }

        // The click reads arrList at the position captured when the row was bound. It passes the
        // screen name "guardian", the image URL and the id as extras.
        holder.itemView.findViewById<ImageView>(R.id.edit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(context, ChangeImageActivity::class.java)
                intent.putExtra("activity", "guardian")
                intent.putExtra("image_url", imageUrl)
                // Concatenating with "" turns the numeric id into a String extra.
                intent.putExtra("guardian_id", "" + arrList[position].id)
                context.startActivity(intent)
            }
        })
        holder.itemView.findViewById<ImageView>(R.id.delete).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Only the Ok button calls deleteGuardian, with the id as a string. Cancel only
                // closes the dialog.
                AlertDialog.Builder(context, R.style.AlertDialogTheme)
                        .setMessage("Are you sure to delete this guardian?")
                        .setPositiveButton("Ok", object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface, i: Int) {
                                (context as GuardiansActivity).deleteGuardian(arrList[position].id.toString())
                            }
                        })
                        .setNegativeButton("Cancel", object : DialogInterface.OnClickListener {
                            // The handler is empty; AlertDialog dismisses itself when any button
                            // is pressed.
                            override fun onClick(di: DialogInterface, i: Int) {
                            }

                        }).show()
            }
        })
        holder.itemView.findViewById<TextView>(R.id.txtName).text = arrList[position].name

        // While the photo loads, and if it fails, the avatar drawable is shown. With no disk cache
        // and the memory cache skipped, every bind requests the photo from the server again.
        Glide.with(context as FragmentActivity)
                .load(glideUrl)
                .placeholder(R.drawable.avatar)
                .error(R.drawable.avatar)
                .signature(object : Key {
                    override fun updateDiskCacheKey(messageDigest: MessageDigest?) {
                        UUID.randomUUID().toString()
                    }
                })
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(holder.itemView.findViewById<ImageView>(R.id.imgGuardian))

    }

    /**
     * The count equals the array length, which can't change.
     */
    override fun getItemCount(): Int {
        return arrList.size
    }

    /**
     * The row is inflated without being attached to the parent, because RecyclerView attaches it
     * itself.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): GuardianListAdapter.PagesViewHolder {
        val itemView = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.guardian_list, viewGroup, false)
        return PagesViewHolder(itemView)
    }

    /**
     * The holder keeps no view references, so binding looks up each child view with findViewById
     * every time.
     */
    inner class PagesViewHolder(view: View) : RecyclerView.ViewHolder(view)

}
