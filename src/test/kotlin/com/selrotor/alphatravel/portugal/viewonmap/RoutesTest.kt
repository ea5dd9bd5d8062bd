/*
 * Tests the route features of MapMainActivity and the saved-routes list. Fine location is granted,
 * and the device position is driven through the shadow LocationManager. Directions draw one red
 * line from the last known location to the site and toast distance and duration. Recording starts
 * ServiceLocationMonitoring, draws each fix in blue and saves the path as a record. Saved records
 * are listed, redrawn in red and deleted, and sharing writes a map image to the cache and offers
 * it through a chooser.
 */
package com.selrotor.alphatravel.portugal.viewonmap

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.ListView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.selrotor.alphatravel.portugal.R
import com.selrotor.alphatravel.portugal.SiteListActivity
import com.selrotor.alphatravel.portugal.Waiting
import com.selrotor.alphatravel.portugal.database.DatabaseHandler
import com.selrotor.alphatravel.portugal.records.RecordDataClass
import com.selrotor.alphatravel.portugal.services.ServiceLocationMonitoring
import com.selrotor.alphatravel.portugal.whattosee.ToSeeDataMain
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RoutesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = DatabaseHandler(app)
    /**
     * setLastKnownLocation sets the position the activity reads as current. simulateLocation
     * delivers a fix to the registered listeners.
     */
    private val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    /**
     * Grants fine location before building the activity. By default no markers are expected, since
     * nothing is seeded.
     */
    private fun open(intent: Intent = Intent(app, MapMainActivity::class.java), markers: Int = 0): Pair<MapMainActivity, GoogleMap> {
        Waiting.startServer()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = Robolectric.buildActivity(MapMainActivity::class.java, intent).setup().get()
        Waiting.until { activity.mMap != null && activity.mMap!!.markers.size == markers }
        return activity to activity.mMap!!
    }

    /**
     * Sets time and elapsedRealtimeNanos as well as the coordinates, so the Location does not
     * carry zero times.
     */
    private fun device(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lng
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    private fun confirm() {
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Waiting.until { true }
    }

    /**
     * All saved records, newest first.
     */
    private fun records() = JSONObject(db.getAllRecords()).getJSONArray("allRecords")

    @Test
    fun directionsDrawTheRouteFromTheDevice() {
        db.updateSite(ToSeeDataMain(100002, "Tile Museum", 38.7247, -9.1134, "Lisbon", "Museum"))
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, device(38.7, -9.2))
        // Opening on SITE_ID shows the site's detail sheet with its direction buttons. There is
        // only one site, so one marker.
        val (activity, map) = open(Intent(app, MapMainActivity::class.java).putExtra("SITE_ID", 100002), 1)

        activity.findViewById<Button>(R.id.button_direction_walking).performClick()
        // Directions come from the content server; polling lets the reply reach the map.
        Waiting.until { map.polylines.isNotEmpty() }
        val line = map.polylines.single()
        assertEquals(Color.RED, line.color)
        // The line runs from the last known location straight to the site, compared at five
        // decimals.
        assertEquals(listOf("38.70000,-9.20000", "38.72470,-9.11340"), line.points.map { "%.5f,%.5f".format(it.latitude, it.longitude) })
        // The walking toast lists mode, distance, duration and warnings, with NA when there are
        // none.
        assertEquals("By walking\n\nDistance: 8.0 km\nDuration: 96 mins\n\nWarnings: NA", ShadowToast.getTextOfLatestToast())

        activity.findViewById<Button>(R.id.button_direction_driving).performClick()
        Waiting.until { map.polylines.isNotEmpty() && ShadowToast.getTextOfLatestToast().startsWith("By driving") }
        // A new mode replaces the earlier line instead of adding a second.
        assertEquals(1, map.polylines.size)

        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, device(38.7247, -9.1134))
        activity.findViewById<Button>(R.id.button_direction_transit).performClick()
        Waiting.until { ShadowToast.getTextOfLatestToast().startsWith("By transit") }
        // With the device moved onto the site itself, transit gives no route. The toast says so
        // and the earlier line is removed.
        assertEquals("By transit\nThe route is not available", ShadowToast.getTextOfLatestToast())
        assertEquals(0, map.polylines.size)
    }

    @Test
    fun recordingSavesTheRoute() {
        val (activity, map) = open()
        activity.findViewById<View>(R.id.start_record_button).performClick()
        confirm()
        // With no last known location, starting only toasts no-signal and no service is started.
        assertEquals(app.getString(R.string.record_gps_no_signal), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedService)

        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, device(38.7, -9.2))
        // Two rounds: the first delivers no moves and saves nothing, the second delivers two moves
        // and saves a record.
        for (moves in listOf(emptyList(), listOf(38.70 to -9.20, 38.71 to -9.19))) {
            activity.findViewById<View>(R.id.start_record_button).performClick()
            confirm()
            assertTrue(activity.isRecordRoute)
            val started = shadowOf(activity).nextStartedService
            assertEquals(ServiceLocationMonitoring::class.java.name, started.component!!.className)
            // The service is built and started here from the very intent the activity passed to
            // startService.
            val service = Robolectric.buildService(ServiceLocationMonitoring::class.java, started).create().startCommand(0, 1)
            // After three seconds the stop button shows. The menu button stays visible but cannot
            // be clicked while recording.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            val menu = activity.findViewById<View>(R.id.menu_button)
            assertTrue(activity.findViewById<View>(R.id.stop_record_button).visibility == View.VISIBLE && menu.visibility == View.VISIBLE)
            assertFalse(menu.isClickable)
            for ((lat, lng) in moves) {
                // Fixes are spaced three seconds of looper time apart, more than the service's
                // 2000 ms minimum interval.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
                locations.simulateLocation(device(lat, lng))
            }
            // One blue polyline appears per delivered fix, so the blue count equals the number of
            // moves.
            Waiting.until { map.polylines.count { it.color == Color.BLUE } == moves.size }

            activity.findViewById<View>(R.id.stop_record_button).performClick()
            confirm()
            // Destroying the service removes its location updates.
            service.destroy()
            assertTrue(menu.isClickable)
            // A recording without moves saves nothing and toasts no-route.
            if (moves.isEmpty()) assertEquals(app.getString(R.string.record_gps_no_route), ShadowToast.getTextOfLatestToast())
        }
        val record = records().getJSONObject(0)
        assertEquals(1, records().length())
        // Only the second round was saved. Its path is the two fixes in LatLng's "lat/lng: (..)"
        // text form, written as a list.
        assertEquals("[lat/lng: (38.7,-9.2), lat/lng: (38.71,-9.19)]", record.getString("recordPath"))
        // Times in yyyy-MM-dd HH:mm:ss form compare correctly as plain text.
        assertTrue(record.getString("recordStartTime") <= record.getString("recordStopTime"))
    }

    @Test
    fun savedRoutesAreListedRedrawnAndDeleted() {
        // Two records go straight into the database; the June one is the newer.
        db.addRecord(RecordDataClass("2026-05-01 10:00:00", "2026-05-01 11:00:00", "NA", "[lat/lng: (38.7,-9.2), lat/lng: (38.71,-9.19)]"))
        db.addRecord(RecordDataClass("2026-06-01 10:00:00", "2026-06-01 10:30:00", "NA", "[lat/lng: (41.1,-8.6), lat/lng: (41.2,-8.5)]"))
        val intent = Intent(app, SiteListActivity::class.java).putExtra("itemID", "nav_records")
        val activity = Robolectric.buildActivity(SiteListActivity::class.java, intent).setup().get()
        val list = activity.findViewById<ListView>(R.id.records_listview)
        // Each row shows start and stop joined by "  to  ", newest first.
        assertEquals("2026-06-01 10:00:00  to  2026-06-01 10:30:00", list.adapter.getItem(0))
        assertEquals("2026-05-01 10:00:00  to  2026-05-01 11:00:00", list.adapter.getItem(1))

        // Clicking row 1, the May record, starts MapMainActivity with that route.
        shadowOf(list).performItemClick(1)
        val (_, map) = open(shadowOf(activity).nextStartedActivity)
        // The saved path is redrawn as a polyline through its points, and every line on this map
        // is red.
        assertEquals(listOf(LatLng(38.7, -9.2), LatLng(38.71, -9.19)), map.polylines.last().points)
        assertTrue(map.polylines.all { it.color == Color.RED })

        // A long click on row 0, the newest, asks to delete it. Once confirmed, both the list and
        // the database keep only the May record.
        list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
        confirm()
        assertEquals(1, list.adapter.count)
        assertEquals(1, records().length())
        assertEquals("2026-05-01 10:00:00", records().getJSONObject(0).getString("recordStartTime"))
    }

    @Test
    fun shareWritesTheMapImageAndOffersIt() {
        val (activity, _) = open()
        activity.findViewById<View>(R.id.share_button).performClick()
        // The image is written later, so the file is awaited before it is decoded.
        val image = File(activity.cacheDir, "images/alphatravel_route.jpg")
        Waiting.until { image.exists() }
        assertNotNull(BitmapFactory.decodeFile(image.path))

        // The image is offered through a chooser that wraps an ACTION_SEND intent.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("My route, drawn with Alpha"))
        // The stream is a content URI from the app's file provider, pointing at the cache's images
        // folder.
        assertEquals(Uri.parse("content://com.selrotor.alphatravel.portugal.fileprovider/images/alphatravel_route.jpg"),
            send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }
}
