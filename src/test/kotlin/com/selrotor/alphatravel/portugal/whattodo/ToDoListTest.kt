/*
 * Robolectric test of the to-do list in SiteListActivity. It stores a camera point and a
 * three-item JSON file in app storage, opens the activity on the to-do entry, and checks the row
 * order, the banner holder and the search filter. It then starts a second activity and tears it
 * down early, expecting no crash.
 */
package com.selrotor.alphatravel.portugal.whattodo

import android.content.Context
import android.content.Intent
import android.widget.FrameLayout
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdView
import com.selrotor.alphatravel.portugal.R
import com.selrotor.alphatravel.portugal.SiteListActivity
import com.selrotor.alphatravel.portugal.Waiting
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ToDoListTest {

    @Test
    fun listsTheSavedToDosNearestFirstAndSearches() {
        val app = RuntimeEnvironment.getApplication()
        // Rows are expected in order of distance from this point. Gaia (41.13, -8.61) is
        // hundredths of a degree away, Ericeira about 1.1 degrees south and Lisbon about 2.4,
        // which gives the order checked below.
        app.getSharedPreferences("spCameraPosition", Context.MODE_PRIVATE).edit().putString("lat", "41.1").putString("lng", "-8.6").commit()
        app.openFileOutput(app.getString(R.string.json_file_whattodo), Context.MODE_PRIVATE).use {
            it.write("""{"allToDo":[{"id":"1","title":"Surfing","lat":"39.96","lng":"-8.81","city":"Ericeira","snippet":"Waves"},
                {"id":"2","title":"Fado","lat":"38.71","lng":"-9.13","city":"Lisbon","snippet":"Music"},
                {"id":"3","title":"Cellar tour","lat":"41.13","lng":"-8.61","city":"Gaia","snippet":"Wine"}]}""".toByteArray())
        }
        val intent = Intent(app, SiteListActivity::class.java).putExtra("itemID", "nav_to_do_list")
        val activity = Robolectric.buildActivity(SiteListActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.todo_list_view)
        // This is a lambda, so each call reads the adapter's filter list as it is at that moment,
        // which the waits below poll.
        val titles = { (list.adapter as ToDoListAdapter).siteFilterList.map { it.title } }
        Waiting.until { list.adapter != null }
        assertEquals(listOf("Cellar tour", "Surfing", "Fado"), titles())
        assertTrue(activity.findViewById<FrameLayout>(R.id.ad_view_container).getChildAt(0) is AdView)

        val search = activity.findViewById<SearchView>(R.id.toDoSearch)
        // "lisbon" matches the city Lisbon, and "surf" matches the title Surfing, with the case
        // ignored.
        search.setQuery("lisbon", false)
        Waiting.until { titles() == listOf("Fado") }
        search.setQuery("surf", false)
        Waiting.until { titles() == listOf("Surfing") }

        // leaving before the list is read
        val left = Robolectric.buildActivity(SiteListActivity::class.java, intent).create().start()
        // The activity is created and started but never resumed, and the sleep lets it begin
        // loading before stop and destroy; nothing may throw.
        Thread.sleep(1000)
        left.stop().destroy()
        Waiting.until { true }
    }
}
