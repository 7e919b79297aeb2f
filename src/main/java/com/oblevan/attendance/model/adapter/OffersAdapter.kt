/*
 * Binds a list of offers to a RecyclerView, where each card shows title, description, code and
 * terms, loads the offer image through Glide, and has a toggle that expands or collapses the
 * details section. getItemViewType returns the position itself, so every row is its own view type
 * and a holder is only reused for the same position. The expanded or collapsed state lives only in
 * the row's views and is not stored in the offer list.
 */
package com.oblevan.attendance.model.adapter

import android.content.Context
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.Key
import com.oblevan.attendance.R
import com.oblevan.attendance.model.Offers

import java.security.MessageDigest
import java.util.UUID

class OffersAdapter(
        private val context: Context,
        private val offersJson: ArrayList<Offers.offers>)
    : RecyclerView.Adapter<OffersAdapter.PagesViewHolder>() {
    inner class PagesViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): PagesViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.offers_list_view, viewGroup, false)
            return PagesViewHolder(view)
    }

    override fun onBindViewHolder(holder: PagesViewHolder, position: Int) {

        //adding company name to the view
        val companyName = holder.itemView.findViewById<TextView>(R.id.companyName)
        companyName.text = offersJson[position].title

        //adding description
        val offerDesc = holder.itemView.findViewById<TextView>(R.id.offerDescription)
        offerDesc.text = offersJson[position].desc

        //offer code
        val offerCode = holder.itemView.findViewById<TextView>(R.id.offerCode)
        offerCode.text = offersJson[position].code

        //offers terms
        val terms = holder.itemView.findViewById<TextView>(R.id.terms)
        terms.text = offersJson[position].terms

        //adding offer images
        val offerImage = holder.itemView.findViewById<ImageView>(R.id.companyImage)
        val imgUri = Uri.parse(offersJson[position].image_url)
        // The signature key writes a new random UUID into the cache key on every bind, so no
        // earlier cached copy is ever matched and the image is fetched again each time. The avatar
        // drawable shows while loading and on failure.
        Glide.with(context).load(imgUri).placeholder(R.drawable.avatar).error(R.drawable.avatar).signature(object : Key {
            override fun updateDiskCacheKey(messageDigest: MessageDigest) {
                messageDigest.update(UUID.randomUUID().toString().toByteArray())
            }
        }).into(offerImage)


        //ontapping the show/Hide the Offers details
        val showOfferLayout = holder.itemView.findViewById<LinearLayout>(R.id.showOffers)
        // A new listener replaces the old one on each bind. It looks the views up through the
        // holder at tap time rather than capturing them.
        showOfferLayout.setOnClickListener {

            // Tapping flips the details between GONE and VISIBLE, swaps the label text, and
            // rotates the arrow to 180 degrees or back to 0 over 100 ms. A section that is
            // INVISIBLE matches neither branch and is left unchanged.
            if(holder.itemView.findViewById<LinearLayout>(R.id.offers).visibility==View.GONE){
                holder.itemView.findViewById<LinearLayout>(R.id.offers).visibility=View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.showOffersTxt).text = "Hide Details"
                holder.itemView.findViewById<ImageView>(R.id.arrow).animate().rotation(180f).setDuration(100).start()
            }else {
                if(holder.itemView.findViewById<LinearLayout>(R.id.offers).visibility==View.VISIBLE){
                    holder.itemView.findViewById<LinearLayout>(R.id.offers).visibility=View.GONE
                    holder.itemView.findViewById<TextView>(R.id.showOffersTxt).text = "Show Details"
                    holder.itemView.findViewById<ImageView>(R.id.arrow).animate().rotation(0f).setDuration(100).start()
                }
            }

        }
    }

    /**
     * With 10 offers this yields 10 distinct view types, each with its own holder pool.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun getItemCount(): Int {
        return offersJson.size
    }
}
