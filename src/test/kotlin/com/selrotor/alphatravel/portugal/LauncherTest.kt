/*
 * Checks MainActivity end to end. Creating it must ask for ServiceInitialSetup, and its menu must
 * hold four buttons in a fixed order with the expected labels. Each click must start the right
 * activity with the right itemID extra. Finally the saved-routes list is opened directly to
 * confirm that its list view exists.
 */
package com.selrotor.alphatravel.portugal

import android.content.Intent
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import com.selrotor.alphatravel.portugal.services.ServiceInitialSetup
import com.selrotor.alphatravel.portugal.viewonmap.MapMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LauncherTest {

    @Test
    fun launcherStartsTheSetupAndLeadsToEachScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // nextStartedService removes the queued intent; the service itself is not run here.
        assertEquals(ServiceInitialSetup::class.java.name, shadowOf(activity).nextStartedService.component!!.className)

        // The menu is the content frame's first child because MainActivity hands it straight to
        // setContentView.
        val menu = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout
        // The map entry expects a null itemID because its intent carries no extra.
        val expected = listOf(
            "Map" to (MapMainActivity::class.java to null),
            "What to see" to (SiteListActivity::class.java to "nav_to_see_list"),
            "What to do" to (SiteListActivity::class.java to "nav_to_do_list"),
            "Saved routes" to (SiteListActivity::class.java to "nav_records"))
        for ((i, entry) in expected.withIndex()) {
            val button = menu.getChildAt(i) as Button
            assertEquals(entry.first, button.text.toString())
            button.performClick()
            // Each click queues one started activity. Reading it removes it, so the next pass sees
            // only the next button's intent.
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(entry.second.first.name, started.component!!.className)
            assertEquals(entry.second.second, started.getStringExtra("itemID"))
        }

        val recordsIntent = Intent(activity, SiteListActivity::class.java).putExtra("itemID", "nav_records")
        val records = Robolectric.buildActivity(SiteListActivity::class.java, recordsIntent).setup().get()
        assertNotNull(records.findViewById<ListView>(R.id.records_listview))
    }
}
