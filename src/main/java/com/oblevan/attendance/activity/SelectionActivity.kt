/*
 * Lists the strings of the class_array resource, one row per entry built from list_layout with its
 * text in listText. Tapping a row shows a short toast with that row's string; nothing else is done
 * with the selection.
 */
package com.oblevan.attendance.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast

import com.oblevan.attendance.R

class SelectionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_selection)
        val classNames = resources.getStringArray(R.array.class_array)
        val adapter = ArrayAdapter(this, R.layout.list_layout, R.id.listText, classNames)
        findViewById<ListView>(R.id.classList).adapter = adapter

        findViewById<ListView>(R.id.classList).setOnItemClickListener { parent, view, position, id ->
            val itemValue = adapter.getItem(position) as String
            Toast.makeText(applicationContext, itemValue, Toast.LENGTH_SHORT).show()
        }
    }
}
