/*
 * Runs ServiceInitialSetup by hand and waits for it to stop itself, once with the content server
 * up and once with it down. The online run checks the seeded sites, the downloaded images and the
 * to-do JSON file. A second run then checks that syncing keeps a favourite set in between.
 */
package com.selrotor.alphatravel.portugal.services

import android.content.Intent
import com.selrotor.alphatravel.portugal.R
import com.selrotor.alphatravel.portugal.Waiting
import com.selrotor.alphatravel.portugal.database.DatabaseHandler
import com.selrotor.alphatravel.portugal.whattosee.ToSeeDataMain
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceInitialSetupTest {

    /**
     * Builds and starts the service with the given intent, then polls until it has called
     * stopSelf, running System.gc() on each poll.
     */
    private fun run(intent: Intent? = Intent()): ServiceInitialSetup {
        val service = Robolectric.buildService(ServiceInitialSetup::class.java, intent).create().get()
        service.onStartCommand(intent, 0, 1)
        Waiting.until { System.gc(); shadowOf(service).isStoppedBySelf }
        return service
    }

    @Test
    fun firstRunSeedsAndEveryRunSyncs() {
        Waiting.startServer()
        val service = run()
        // These images are awaited after the service has stopped, each as a file in filesDir.
        val files = listOf("100001s.jpg", "100002s.jpg", "100005s.jpg", "100006s.jpg", "1.jpg", "2.jpg", "3.jpg")
        Waiting.until { files.all { service.getFileStreamPath(it).exists() } }
        val db = DatabaseHandler(service)
        val ids = { JSONObject(db.getAllSites("")).getJSONArray("allSites").let { a -> (0 until a.length()).map { a.getJSONObject(it).getInt("id") } } }
        // With the server reachable, the database holds exactly six sites, 100001 to 100006.
        assertEquals((100001..100006).toList(), ids().sorted())
        val toDo = JSONObject(service.getFileStreamPath(service.getString(R.string.json_file_whattodo)).readText())
        assertEquals(3, toDo.getJSONArray(service.getString(R.string.tag_whattodo)).length())

        db.updateFavorite(ToSeeDataMain(id = 100005), 1)
        // Passes a null intent, as the system does when it restarts a sticky service; the run must
        // still complete.
        run(null) // as the system restarts a sticky service
        // The favourite set before this run is still listed first and still reads "1".
        assertEquals(100005, ids()[0])
        assertTrue(JSONObject(db.getAllSites("WHERE ID = 100005")).toString().contains("\"favorite\":\"1\""))
    }

    @Test
    fun offlineStartStillSeedsAndStops() {
        Waiting.stopServer()
        val service = run()
        // Even offline the run stops and leaves four sites, so seeding does not need the server.
        assertEquals(4, JSONObject(DatabaseHandler(service).getAllSites("")).getJSONArray("allSites").length())
    }
}
