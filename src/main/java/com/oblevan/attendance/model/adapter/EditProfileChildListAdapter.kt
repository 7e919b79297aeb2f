/*
 * Shows one editable row per child record, with name, class and photo, and collects the user's
 * edits so a caller can read them back. onCreateViewHolder takes the context from the parent, and
 * onBindViewHolder fills each row and attaches its listeners. Text watchers record each edit in
 * two maps keyed by adapter position. getData later writes those edits into the records. The photo
 * is loaded through Glide with an Authorization header, and tapping the edit icon hands control to
 * ChangeImageActivity.
 */
package com.oblevan.attendance.model.adapter

import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView

import com.bumptech.glide.DrawableRequestBuilder
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.oblevan.attendance.R
import com.oblevan.attendance.activity.ChangeImageActivity
import com.oblevan.attendance.activity.EditProfileActivity
import com.oblevan.attendance.model.UserMeta
import com.oblevan.attendance.model.helper.Constants
import com.oblevan.attendance.model.helper.DataHelper
import com.oblevan.attendance.model.view.TimelineView

import java.security.MessageDigest
import java.util.UUID

class EditProfileChildListAdapter(private val arrData: Array<UserMeta.UserMetaDetails>?) : RecyclerView.Adapter<EditProfileChildListAdapter.EditProfileHolder>() {

    /**
     * Stays null until the first holder is created; the listeners below read it and cast it to
     * EditProfileActivity.
     */
    private var context: Context? = null
    private var mLayoutInflater: LayoutInflater? = null
    private var arrUpdatingData: Array<UserMeta.UserMetaDetails>? = arrayOf()

    /**
     * Maps adapter position to the latest typed name, so a later edit at the same position
     * replaces the earlier one; it is read only by getData.
     */
    var arrChildNameChanges: HashMap<Int, String>? = null
    var arrChildClassChanges: HashMap<Int, String>? = null

    init {
        arrChildNameChanges = HashMap<Int, String>()
        arrChildClassChanges = HashMap<Int, String>()
        // Points to the same array as arrData, not a copy, so getData changes the very records the
        // rows are bound from.
        arrUpdatingData = arrData
    }


    override fun getItemViewType(position: Int): Int {
        return TimelineView.getTimeLineViewType(position, itemCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EditProfileHolder {
        context = parent.context
        this.mLayoutInflater = LayoutInflater.from(context)
        val inflatedView: View = mLayoutInflater!!.inflate(R.layout.lst_cell_child_view, parent, false)
        return EditProfileHolder(inflatedView, viewType)
    }

    override fun getItemId(position: Int): Long {
        return super.getItemId(position)
    }

    override fun onBindViewHolder(holder: EditProfileHolder, position: Int) {


        try {


            // addTextChangedListener adds a watcher rather than replacing one, so stopping
            // recycling keeps a reused row from piling up watchers from earlier binds.
            holder.setIsRecyclable(false)

            // With a null array itemCount is 0, so no bind reaches this line.
            val userData: UserMeta.UserMetaDetails = arrData!!.get(position)
            holder.itemView.findViewById<ImageView>(R.id.imgChild).setImageResource(R.drawable.avatar)
            holder.itemView.findViewById<EditText>(R.id.txtChildName).setText(userData.userProfile.name)

            // A missing class shows as empty text.
            val classNumber: String = userData.userProfile.classStd ?: ""
            holder.itemView.findViewById<EditText>(R.id.txtChildClass).setText(classNumber)

            holder.itemView.findViewById<EditText>(R.id.txtChildName).isCursorVisible = true
            holder.itemView.findViewById<EditText>(R.id.txtChildClass).isCursorVisible = true


            // The same URL both loads the photo here and is passed to ChangeImageActivity.
            val imageUrl = Constants.BASE_URL + "photo/" + userData.userProfile.userid.toString()

            // Starts the image screen for this child, then closes the host screen; the cast needs
            // the context to be an EditProfileActivity.
            holder.itemView.findViewById<ImageView>(R.id.editImage).setOnClickListener({ view ->
                val intent: Intent = Intent(context, ChangeImageActivity::class.java)
                intent.putExtra("activity", "child")
                intent.putExtra("image_url", imageUrl)
                intent.putExtra("guardian_id", userData.userProfile.userid)
                context!!.startActivity(intent)
                (context as EditProfileActivity).finish()
            })


            // On Done, clears focus and hides the keyboard; returning false leaves the action to
            // the default handling as well.
            holder.itemView.findViewById<EditText>(R.id.txtChildName).setOnEditorActionListener({ view, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    try {
                        view.clearFocus();
                        DataHelper.hideKeyboard(view, context!!);
                    } catch (e: java.lang.Exception) {

                    }
                }

                false
            })

            holder.itemView.findViewById<EditText>(R.id.txtChildClass).setOnEditorActionListener({ view, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    try {
                        view.clearFocus();
                        DataHelper.hideKeyboard(view, context!!);
                    } catch (e: java.lang.Exception) {

                    }
                }
                false
            })



            // The watcher is added after setText, so filling the field on bind records nothing;
            // only user edits reach the map. The position is read when the text changes.
            holder.itemView.findViewById<EditText>(R.id.txtChildName).addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    updateChildName(holder.itemView.findViewById<EditText>(R.id.txtChildName), holder.adapterPosition)
                }

                override fun afterTextChanged(s: Editable) {
                }
            })

            holder.itemView.findViewById<EditText>(R.id.txtChildClass).addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    updateChildClass(holder.itemView.findViewById<EditText>(R.id.txtChildClass), holder.adapterPosition)
                }

                override fun afterTextChanged(s: Editable) {
                }
            })






            // The stored auth token is sent as the Authorization header of the photo request.
            val authToken = DataHelper.getDefaults(context, "authToken")
            val glideUrl = GlideUrl(imageUrl, LazyHeaders.Builder().addHeader("Authorization", authToken).build())
            // The avatar serves as placeholder and error image; with the disk cache off and the
            // memory cache skipped, each bind fetches the photo again.
            val glideRequests: DrawableRequestBuilder<GlideUrl> = Glide.with(context)
                    .load(glideUrl)
                    .placeholder(R.drawable.avatar)
                    .signature(object : Key {
                        override fun updateDiskCacheKey(digest: MessageDigest?) {
                            UUID.randomUUID().toString()
                        }
                    })
                    .error(R.drawable.avatar)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true);

            glideRequests.into(holder.itemView.findViewById<ImageView>(R.id.imgChild))


        } catch (e: Exception) {

        }


    }


    /**
     * Saves the field's whole current text under the position, so typing "5", then "5A" leaves
     * "5A".
     */
    private fun updateChildClass(txtChildClass: EditText?, adapterPosition: Int) {
        try {
            if (arrChildClassChanges != null) {
                arrChildClassChanges!!.put(adapterPosition, txtChildClass!!.text.toString())
            }

        } catch (e: Exception) {


            e.printStackTrace()
        }
    }

    /**
     * Same as updateChildClass but for names; a failure is printed and the edit is dropped.
     */
    private fun updateChildName(txtChildName: EditText?, adapterPosition: Int) {

        try {

            if (arrChildNameChanges != null) {
                arrChildNameChanges!!.put(adapterPosition, txtChildName!!.text.toString())
            }


        } catch (e: Exception) {
            e.printStackTrace()
        }







    }


    /**
     * Applies name changes, then class changes, to the records at their stored positions and
     * returns the array. For example, {1: "Asha"} sets the name of record 1 to "Asha". The maps
     * are not cleared, so a second call applies the same edits again. An exception stops the
     * remaining updates, but the array is still returned.
     */
    fun getData(): Array<UserMeta.UserMetaDetails> {



        try {


            if (arrChildNameChanges != null && !arrChildNameChanges!!.isEmpty()) {
                for ((position, name) in arrChildNameChanges!!) {
                    arrUpdatingData!![position].userProfile.name = name;
                }
            }


            if (arrChildClassChanges != null && !arrChildClassChanges!!.isEmpty()) {
                for ((position, classStd) in arrChildClassChanges!!) {
                    arrUpdatingData!![position].userProfile.classStd = classStd;
                }
            }


        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }


        // Returns the array given to the constructor, now carrying the edits.
        return arrUpdatingData!!
    }


    override fun getItemCount(): Int {
        // A null array yields zero rows.
        return arrData?.size ?: 0
    }


    /**
     * Keeps only the row view; the bind looks up each child view with findViewById every time.
     */
    inner class EditProfileHolder : RecyclerView.ViewHolder {
        constructor(itemView: View, viewType: Int) : super(itemView) {

        }
    }

}
