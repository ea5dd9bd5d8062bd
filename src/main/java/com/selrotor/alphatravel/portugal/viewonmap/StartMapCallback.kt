/*
 * Background half of map start-up: queries the activity's database for sites, parses the
 * "allSites" JSON array and passes it to StartMapUiCallback on the UI thread.
 */
package com.selrotor.alphatravel.portugal.viewonmap

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import org.json.JSONObject

internal class StartMapCallback(val activity: MapMainActivity, val clickedID: Int, private val filterSelections: String, val recordPath: String) : (AnkoAsyncContext<MapMainActivity>) -> Unit {
    override fun invoke(receiver: AnkoAsyncContext<MapMainActivity>) {
        val allSitesStr: String
        // A nonzero clickedID queries with an empty filter rather than filterSelections.
        if (clickedID != 0) {
            allSitesStr = activity.dbHandler!!.getAllSites("")
        } else {
            allSitesStr = activity.dbHandler!!.getAllSites(filterSelections)
        }
        val allSitesData = JSONObject(allSitesStr).getJSONArray("allSites")
        receiver.uiThread(StartMapUiCallback(this, allSitesData))
    }
}
