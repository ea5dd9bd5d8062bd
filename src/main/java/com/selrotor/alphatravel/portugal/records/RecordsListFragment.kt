/*
 * Shows stored records as a list of "start to stop" labels and lets the user replay or delete each
 * one. onViewCreated reads all records from the database as a JSON string and parses them into two
 * lists kept at matching indices: one of labels that feeds the ArrayAdapter, and one of full field
 * arrays. A tap looks up the fields by position and opens the map activity with the record path. A
 * long press asks for confirmation, then deletes from the database and removes that position from
 * both lists before refreshing the adapter.
 */
package com.selrotor.alphatravel.portugal.records

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.selrotor.alphatravel.portugal.R
import com.selrotor.alphatravel.portugal.database.DatabaseHandler
import com.selrotor.alphatravel.portugal.viewonmap.MapMainActivity

import org.json.JSONArray
import org.json.JSONObject

class RecordsListFragment : Fragment() {

    /**
     * Created in onViewCreated and reused by the delete callback, so it is set before any long
     * press can reach it.
     */
    var dbHandler: DatabaseHandler? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_records_list,container,false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast throws if the fragment has no activity at this point.
        val activity: FragmentActivity = this.activity as FragmentActivity
        val context: Context = activity

        dbHandler = DatabaseHandler(context)
        // The result must be a JSON object; the JSONObject constructor throws JSONException on
        // malformed text.
        val allRecords: String = dbHandler!!.getAllRecords()

        //creation of JsonArray from JSON string
        val jsonObj = JSONObject(allRecords)
        // This throws if the key is missing or is not an array; an empty array leaves both lists
        // empty and shows an empty list.
        val recordsJSONArray: JSONArray = jsonObj.getJSONArray("allRecords")

        //We create an String ArrayList that will contain the displayed "start  to  stop" labels
        val displayArrayList: ArrayList<String> = ArrayList(recordsJSONArray.length())

        //We create an Array ArrayList that will contain all record information ({startTime, stopTime, recordName, recordPath})
        val parsedArrayList: ArrayList<Array<String?>> = ArrayList(recordsJSONArray.length())

        //For each Record in the JSON Array, we parse the various attributions and we add it into the parsedArrayList
        for (i in 0 until recordsJSONArray.length()) {
            // Each getString below throws if its field is missing, so one incomplete record stops
            // the whole list from being built.
            val at: JSONObject = recordsJSONArray.getJSONObject(i)
            val dbRecordStartTime = at.getString("recordStartTime")
            val dbRecordStopTime = at.getString("recordStopTime")
            val dbRecordName = at.getString("recordName")
            val dbRecordPath = at.getString("recordPath")
            // A start of A and a stop of B give the label "A  to  B", with two spaces on each side
            // of "to".
            displayArrayList.add("$dbRecordStartTime  to  $dbRecordStopTime")
            // Field order is start, stop, name, path; both listeners read these by index 0, 1 and
            // 3.
            parsedArrayList.add(
                arrayOf(
                    dbRecordStartTime,
                    dbRecordStopTime,
                    dbRecordName,
                    dbRecordPath
                )
            )
        }

        //creation of the ArrayAdaptater
        val arrayAdapter =
            ArrayAdapter<String>(context, R.layout.records_list_item, displayArrayList)
        // requireView returns the same view passed into onViewCreated.
        val recordsListview = requireView().findViewById<ListView>(R.id.records_listview)
        recordsListview.adapter = arrayAdapter
        recordsListview.onItemClickListener =
            object : AdapterView.OnItemClickListener {
                override fun onItemClick(
                    parent: AdapterView<*>?, view: View?,
                    position: Int, id: Long
                ) {
                    //code pour lancer l'activité de rejeu

                    val elem: Array<String?> = parsedArrayList[position]
                    // The position comes from displayArrayList, so it only points to the right
                    // record while both lists stay aligned.
                    val startTime: String? = elem[0]
                    val stopTime: String? = elem[1]
                    val recordPath: String? = elem[3]
                    val msg = "From: $startTime" + "\nTo:     $stopTime"
                    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
                    val mapIntent = Intent(activity, MapMainActivity::class.java)
                    // The record path travels to the map activity under this extra key.
                    mapIntent.putExtra("RECORD_PATH", recordPath)
                    startActivity(mapIntent)
                }
            }


        recordsListview.onItemLongClickListener =
            object : AdapterView.OnItemLongClickListener {
                override fun onItemLongClick(
                    parent: AdapterView<*>?, view: View?, position: Int, id: Long
                ): Boolean {
                    //code pour supprimer l'item en long click
                    val item: Array<String?> = parsedArrayList[position]
                    val recordStartTime = item[0]
                    // The start time is the value handed to deleteRecord to select the row.
                    val toRemoveObject = recordStartTime ?: "NA"
                    val builder: AlertDialog.Builder = AlertDialog.Builder(this@RecordsListFragment.context)
                    builder.setTitle(getString(R.string.record_delete_title))
                    builder.setMessage(getString(R.string.record_delete_ask))
                    // The deletion runs only after the user confirms in the dialog.
                    builder.setPositiveButton("CONFIRM") { dialog, which ->

                        dbHandler!!.deleteRecord(toRemoveObject)
                        // The same position is removed from both lists so that later taps still
                        // map to the correct record.
                        displayArrayList.removeAt(position)
                        parsedArrayList.removeAt(position)
                        // Without this notification the ListView would keep drawing the removed
                        // row.
                        arrayAdapter.notifyDataSetChanged()
                        Toast.makeText(activity, "$toRemoveObject has been deleted", Toast.LENGTH_LONG)
                            .show()
                    }
                    builder.setNeutralButton("Cancel") { _, _ ->
                    }
                    val dialog: AlertDialog = builder.create()
                    dialog.show()
                    // Returning true consumes the long press, so the tap handler does not also
                    // fire.
                    return true
                }

            }

    }
}
