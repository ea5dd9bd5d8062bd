/*
 * Robolectric tests of the to-see list in SiteListActivity, run against the app's own
 * DatabaseHandler. open() writes three sites, one user marker and one favourite, stores a camera
 * point and starts the activity on the to-see entry. It hands back the controller and list once
 * the first row is bound. The tests check the ordering, the search, opening a site on the map,
 * favourite toggling and marker deletion by long press, a pending favourite read on resume, and
 * leaving before the list loads.
 */
package com.selrotor.alphatravel.portugal.whattosee

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.widget.FrameLayout
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdView
import com.selrotor.alphatravel.portugal.R
import com.selrotor.alphatravel.portugal.SiteListActivity
import com.selrotor.alphatravel.portugal.Waiting
import com.selrotor.alphatravel.portugal.database.DatabaseHandler
import com.selrotor.alphatravel.portugal.viewonmap.MapMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ToSeeListTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = DatabaseHandler(app)

    private fun open(): Pair<ActivityController<SiteListActivity>, RecyclerView> {
        db.updateSite(ToSeeDataMain(100001, "Belem Tower", 38.69, -9.21, "Lisbon", "Historical"))
        db.updateSite(ToSeeDataMain(100002, "Tile Museum", 38.72, -9.11, "Lisbon", "Museum"))
        db.updateSite(ToSeeDataMain(100005, "Luis I Bridge", 41.14, -8.61, "Porto", "Structure"))
        // The title holds double quotes, and the order check expects them back intact after the
        // database and list round trip.
        db.addMarkerToDB(ToSeeDataMain(42, "My \"Marker\"", 40.0, -8.0, "Marker", "Viewpoint", 1))
        db.updateFavorite(ToSeeDataMain(100005), 1)
        app.getSharedPreferences("spCameraPosition", Context.MODE_PRIVATE).edit().putString("lat", "38.70").putString("lng", "-9.20").commit()
        val intent = Intent(app, SiteListActivity::class.java).putExtra("itemID", "nav_to_see_list")
        val controller = Robolectric.buildActivity(SiteListActivity::class.java, intent).setup()
        val list = controller.get().findViewById<RecyclerView>(R.id.tosee_list_view)
        // This waits for a bound first row, not just an adapter, since the clicks and long presses
        // need view holders.
        Waiting.until { list.adapter != null && list.findViewHolderForAdapterPosition(0) != null }
        return controller to list
    }

    private fun titles(list: RecyclerView) = (list.adapter as ToSeeListAdapter).siteFilterList.map { it.title }

    /**
     * This long-presses the row at that position and confirms the newest AlertDialog with its
     * positive button, then waits so the result can be read.
     */
    private fun confirmLongPress(list: RecyclerView, position: Int) {
        list.findViewHolderForAdapterPosition(position)!!.itemView.performLongClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Waiting.until { true }
    }

    @Test
    fun listsFavouritesFirstThenNearestAndSearches() {
        val (controller, list) = open()
        val activity = controller.get()
        // The marker and the favourite bridge lead even though Belem Tower, about 0.01 degrees
        // from the camera point, is nearest. The marker (40, -8) is closer than the bridge (41.14,
        // -8.61), and Belem comes before Tile Museum (38.72, -9.11).
        assertEquals(listOf("My \"Marker\"", "Luis I Bridge", "Belem Tower", "Tile Museum"), titles(list))
        assertTrue(activity.findViewById<FrameLayout>(R.id.ad_view_container).getChildAt(0) is AdView)

        val search = activity.findViewById<SearchView>(R.id.toSeeSearch)
        for ((query, expected) in listOf("museum" to listOf("Tile Museum"), "porto" to listOf("Luis I Bridge"), "tower" to listOf("Belem Tower"))) {
            search.setQuery(query, false)
            Waiting.until { titles(list) == expected }
        }
        // An empty query brings back all four rows, so position 2 is Belem Tower, whose click must
        // start MapMainActivity with its ID.
        search.setQuery("", false)
        Waiting.until { titles(list).size == 4 }

        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MapMainActivity::class.java.name, started.component!!.className)
        assertEquals(100001, started.getIntExtra("SITE_ID", 0))
    }

    @Test
    fun longPressTogglesFavouritesAndDeletesOwnMarkers() {
        val (controller, list) = open()
        val search = controller.get().findViewById<SearchView>(R.id.toSeeSearch)
        search.setQuery("marker", false)
        Waiting.until { titles(list).size == 1 }
        confirmLongPress(list, 0)
        search.setQuery("", false)
        Waiting.until { titles(list).size == 3 }
        assertEquals(listOf("Luis I Bridge", "Belem Tower", "Tile Museum"), titles(list))
        // Confirming the long press on the marker removed its row, so the query for ID 42 gives an
        // empty allSites array.
        assertEquals("{\"allSites\":[]}", db.getAllSites("WHERE ID = 42"))
        // Both presses at position 1 hit Belem Tower, which shows that rows keep their places
        // after a toggle; each confirmation flips favorite between 1 and 0.
        confirmLongPress(list, 1)
        assertTrue(db.getAllSites("WHERE ID = 100001").contains("\"favorite\":\"1\""))
        confirmLongPress(list, 1)
        assertTrue(db.getAllSites("WHERE ID = 100001").contains("\"favorite\":\"0\""))
        confirmLongPress(list, 0)
        assertTrue(db.getAllSites("WHERE ID = 100005").contains("\"favorite\":\"0\""))

        // A favourite left in spFavorite under the site ID is expected to reach the list on
        // resume, where Tile Museum sits at index 2, and the preference store is expected to be
        // emptied.
        app.getSharedPreferences("spFavorite", Context.MODE_PRIVATE).edit().putString("100002", "1").commit()
        controller.pause().resume()
        assertEquals(1, (list.adapter as ToSeeListAdapter).siteFilterList[2].favorite)
        assertEquals(0, app.getSharedPreferences("spFavorite", Context.MODE_PRIVATE).all.size)
    }

    @Test
    fun leavingBeforeTheListIsReadIsNoCrash() {
        db.updateSite(ToSeeDataMain(100001, "Belem Tower", 38.69, -9.21, "Lisbon", "Historical"))
        val intent = Intent(app, SiteListActivity::class.java).putExtra("itemID", "nav_to_see_list")
        // The activity is started but not resumed, then stopped and destroyed a second later; the
        // test passes if nothing throws.
        val controller = Robolectric.buildActivity(SiteListActivity::class.java, intent).create().start()
        Thread.sleep(1000)
        controller.stop().destroy()
        Waiting.until { true }
    }
}
