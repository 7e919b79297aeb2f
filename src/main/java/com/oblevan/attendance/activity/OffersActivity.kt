/*
 * Shows promotional offers in a vertical list. The offers JSON string comes from FirebaseConfig
 * and Gson parses it into Offers. The offers array is copied into an ArrayList and bound to the
 * RecyclerView through OffersAdapter, which uses the recycler's context. The back button closes
 * the screen.
 */
package com.oblevan.attendance.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

import com.google.gson.GsonBuilder
import com.oblevan.attendance.R
import com.oblevan.attendance.model.Offers
import com.oblevan.attendance.model.adapter.OffersAdapter
import com.oblevan.attendance.service.FirebaseConfig
import kotlinx.android.synthetic.main.activity_offers.*

class OffersActivity : AppCompatActivity() {

        override fun onCreate(savedInstanceState: Bundle?) {
                super.onCreate(savedInstanceState)

                setContentView(R.layout.activity_offers)

                val offersJson = FirebaseConfig.offersJson

                val offers     = GsonBuilder().create().fromJson<Offers>(offersJson, Offers::class.java!!)

                // toCollection copies the parsed array into a new ArrayList, the list type passed
                // to OffersAdapter.
                val list       = offers.offers.toCollection(ArrayList())

                val recycler: RecyclerView = recyclerViewOffers
                recycler.setHasFixedSize(true)

                // With no orientation given, LinearLayoutManager lays items out vertically.
                val layoutmanager  = LinearLayoutManager(this)
                recycler.layoutManager = layoutmanager

                val adapter = OffersAdapter(recycler.context, list)
                recycler.adapter = adapter

                btnBackOffers.setOnClickListener { finish() }
        }
}
