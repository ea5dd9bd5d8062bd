/*
 * Drives MapMainActivity under Robolectric through the GoogleMap held in activity.mMap. Map
 * readiness, clustering and downloads finish on later looper turns, so Waiting.until is used
 * throughout. seed() stores two sites near Lisbon, one in Porto and a saved camera position.
 * open() starts the content server, builds the activity and waits for an expected marker count.
 * The tests cover clustering, the filter, the detail sheet with its cache and favourite toggle,
 * long-press markers, the timed menu, the permission disclosure, back handling and leaving early.
 */
package com.selrotor.alphatravel.portugal.viewonmap

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.selrotor.alphatravel.portugal.R
import com.selrotor.alphatravel.portugal.SiteListActivity
import com.selrotor.alphatravel.portugal.Waiting
import com.selrotor.alphatravel.portugal.database.DatabaseHandler
import com.selrotor.alphatravel.portugal.whattosee.ToSeeDataMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
class MapMainActivityTest {
    /**
     * The activity uses this same application and database, so rows written here are what the map
     * loads.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val db = DatabaseHandler(app)

    private fun seed() {
        // The arguments are id, title, latitude, longitude, place and category. 100001 and 100004
        // lie close together near Lisbon, and 100002 lies in Porto.
        db.updateSite(ToSeeDataMain(100001, "Belem Tower", 38.6916, -9.2160, "Lisbon", "Historical"))
        db.updateSite(ToSeeDataMain(100004, "Jeronimos Monastery", 38.6979, -9.2068, "Lisbon", "Religion"))
        db.updateSite(ToSeeDataMain(100002, "Tile Museum", 41.1399, -8.6094, "Porto", "Museum"))
        // The camera is kept as strings under lat, lng and zoom. commit writes synchronously, so
        // the activity finds it on creation.
        app.getSharedPreferences("spCameraPosition", Context.MODE_PRIVATE).edit()
            .putString("lat", "38.7").putString("lng", "-9.2").putString("zoom", "9.0").commit()
    }

    /**
     * markers is the marker count to wait for. The default of 2 fits seed(): at the saved zoom the
     * two Lisbon sites make one untitled cluster marker, beside the Porto marker.
     */
    private fun open(intent: Intent = Intent(app, MapMainActivity::class.java), markers: Int = 2): Pair<MapMainActivity, GoogleMap> {
        Waiting.startServer()
        val activity = Robolectric.buildActivity(MapMainActivity::class.java, intent).setup().get()
        // Waits until onMapReady has set mMap and clustering shows exactly that many markers. A
        // different count times out after 10 s.
        Waiting.until { activity.mMap != null && activity.mMap!!.markers.size == markers }
        return activity to activity.mMap!!
    }

    /**
     * Clicks the positive button of the latest dialog. One pass of Waiting.until then lets the
     * main looper run what the click posted.
     */
    private fun confirm() {
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Waiting.until { true }
    }

    @Test
    fun mapClustersSitesAndOpensTheirDetails() {
        seed()
        db.updateSite(ToSeeDataMain(100003, "Crystal Palace", 41.19, -8.61, "Porto", "Nature"))
        val (activity, map) = open()
        // The camera starts at the position seed() saved: 38.7, -9.2, zoom 9.
        assertEquals(LatLng(38.7, -9.2), map.cameraPosition.target)
        assertEquals(9f, map.cameraPosition.zoom)

        // the Lisbon cluster's icon holds the images and the count, also when it is drawn again unchanged
        val size = activity.resources.getDimensionPixelSize(R.dimen.custom_profile_image)
        // The Lisbon cluster is the untitled marker south of latitude 40. It is looked up again
        // after each change rather than kept.
        val lisbon = { map.markers.first { it.title == null && it.position.latitude < 40 }.icon.bitmap }
        val first = lisbon()
        assertTrue(first.width >= size && first.height >= size)
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(map.cameraPosition.target, 12f))
        // At zoom 12 the two Porto sites split into titled markers while Lisbon stays one cluster:
        // 3 markers, 2 of them titled.
        Waiting.until { map.markers.size == 3 && map.markers.count { it.title != null } == 2 }
        assertEquals(first.width to first.height, lisbon().width to lisbon().height)

        val cluster = map.markers.first { it.title == null }
        map.onMarkerClickListener.onMarkerClick(cluster)
        // A cluster click toasts its size, starting "2 (including ".
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("2 (including "))

        // Clicking a site's info window fills the detail sheet and brings it to the collapsed
        // state.
        map.onInfoWindowClickListener.onInfoWindowClick(map.markers.first { it.title == "Tile Museum" })
        assertEquals("Tile Museum", activity.findViewById<TextView>(R.id.bottom_sheet_title).text.toString())
        val sheet = BottomSheetBehavior.from(activity.findViewById<FrameLayout>(R.id.bottom_sheet_detail))
        Waiting.until { sheet.state == BottomSheetBehavior.STATE_COLLAPSED }
    }

    @Test
    fun filterShowsOnlyTheTickedKindsAndFavourites() {
        seed()
        // Belem Tower is Historical, so only the favourite box can keep it on the map.
        db.updateFavorite(ToSeeDataMain(100001), 1)
        val (activity, _) = open()
        activity.findViewById<CheckBox>(R.id.cbox_filter_museum).performClick()
        activity.findViewById<CheckBox>(R.id.cbox_filter_favorite).performClick()
        activity.findViewById<View>(R.id.filter_button).performClick()
        val sheet = BottomSheetBehavior.from(activity.findViewById<FrameLayout>(R.id.bottom_sheet_filter))
        Waiting.until { sheet.state == BottomSheetBehavior.STATE_EXPANDED }
        // Hiding the filter sheet applies the filter. The activity finishes and starts a new
        // MapMainActivity, whose queued intent open() then uses.
        sheet.state = BottomSheetBehavior.STATE_HIDDEN
        Waiting.until { activity.isFinishing }

        val (reopened, map) = open(shadowOf(activity).nextStartedActivity)
        // Only the museum and the favourite remain. Jeronimos Monastery (Religion) is gone, so
        // nothing clusters and both markers carry titles.
        assertEquals(setOf("Belem Tower", "Tile Museum"), map.markers.map { it.title }.toSet())
        assertTrue(reopened.findViewById<CheckBox>(R.id.cbox_filter_museum).isChecked)
    }

    @Test
    fun detailSheetShowsAndCachesTheSiteAndTogglesItsFavourite() {
        seed()
        // With SITE_ID the map opens on that site's details. All three sites show as separate
        // markers.
        val (activity, _) = open(Intent(app, MapMainActivity::class.java).putExtra("SITE_ID", 100002), 3)
        assertEquals("Coordinates lat/lng: (41.1399, -8.6094)", activity.findViewById<TextView>(R.id.bottom_sheet_gps).text.toString())
        val description = activity.findViewById<TextView>(R.id.bottom_sheet_description)
        // Description and image arrive from the server later and are cached in filesDir as
        // <id>.txt and <id>.jpg.
        Waiting.until { description.text.isNotEmpty() && activity.getFileStreamPath("100002.jpg").exists() }
        // The text must equal the server's file for 100002, and the cached copy must equal the
        // shown text.
        assertEquals(java.io.File("stubs/server/data/whattosee/100002.txt").readText(), description.text.toString())
        assertEquals(description.text.toString(), activity.getFileStreamPath("100002.txt").readText())
        assertNotNull(BitmapFactory.decodeFile(activity.getFileStreamPath("100002.jpg").path))

        val favorite = activity.findViewById<FloatingActionButton>(R.id.bottom_favorite_button)
        assertEquals(R.drawable.ic_favorite_add, shadowOf(favorite.drawable).createdFromResId)
        // Each toggle asks for confirmation first; confirm() accepts it.
        favorite.performClick()
        confirm()
        // Adding updates the database row and the button icon. It also writes spFavorite with the
        // site id as key and "1" as value.
        assertTrue(db.getAllSites("WHERE ID = 100002").contains("\"favorite\":\"1\""))
        assertEquals(R.drawable.ic_favorite_remove, shadowOf(favorite.drawable).createdFromResId)
        assertEquals("1", app.getSharedPreferences("spFavorite", Context.MODE_PRIVATE).getString("100002", null))
        favorite.performClick()
        confirm()
        // Removing writes "0" back and restores the add icon.
        assertTrue(db.getAllSites("WHERE ID = 100002").contains("\"favorite\":\"0\""))
        assertEquals(R.drawable.ic_favorite_add, shadowOf(favorite.drawable).createdFromResId)
    }

    @Test
    fun longPressSavesAnOwnMarker() {
        seed()
        val (activity, map) = open()
        // Each pair is the name typed and the title expected; an empty name is saved as "My
        // Marker".
        for ((name, saved) in listOf("Picnic spot" to "Picnic spot", "" to "My Marker")) {
            // A long press opens the name dialog for a marker at that point.
            map.onMapLongClickListener.onMapLongClick(LatLng(39.5, -8.5))
            (ShadowAlertDialog.getLatestDialog() as AlertDialog).findViewById<EditText>(R.id.addMarkerName).setText(name)
            confirm()
            val site = db.getAllSites("WHERE TITLE = '$saved'")
            // Own markers are stored as category Viewpoint with favorite 1, adjacent in that order
            // in the JSON.
            assertTrue(site, site.contains("\"category\":\"Viewpoint\",\"favorite\":\"1\""))
        }
        // Saving a marker restarts the map: this activity finishes and a new MapMainActivity is
        // queued.
        assertTrue(activity.isFinishing)
        assertEquals(MapMainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun menuShowsItsButtonsForThreeSeconds() {
        // Nothing is seeded, so no markers are awaited.
        val (activity, _) = open(markers = 0)
        val buttons = listOf(R.id.filter_button, R.id.start_record_button, R.id.share_button, R.id.siteslist_button).map { activity.findViewById<View>(it) }
        activity.findViewById<View>(R.id.menu_button).performClick()
        // idle() runs the click's posted work without moving the clock. The buttons show, but the
        // three-second hide has not run yet.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(buttons.all { it.visibility == View.VISIBLE })
        // Moving the clock three seconds lets the hide run. The poll then waits until no button is
        // visible.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
        Waiting.until { buttons.all { it.visibility != View.VISIBLE } }

        // performClick works on the hidden button too, and it starts SiteListActivity.
        activity.findViewById<View>(R.id.siteslist_button).performClick()
        assertEquals(SiteListActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun locationPermissionIsAskedAfterTheDisclosure() {
        // Location is not granted here, so opening the map shows the disclosure dialog first.
        val (activity, map) = open(markers = 0)
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.disclose), dialog.findViewById<TextView>(R.id.title_alert).text.toString())
        // The fine-location request is made only once the disclosure is confirmed.
        dialog.findViewById<Button>(R.id.button_confirm).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        // My-location stays off until the grant arrives through onRequestPermissionsResult, which
        // is called here by hand.
        assertFalse(map.isMyLocationEnabled)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(map.isMyLocationEnabled)
    }

    @Test
    fun backClosesTheDetailSheetThenLeaves() {
        seed()
        val (activity, map) = open()
        map.onInfoWindowClickListener.onInfoWindowClick(map.markers.first { it.title == "Tile Museum" })
        val sheet = BottomSheetBehavior.from(activity.findViewById<FrameLayout>(R.id.bottom_sheet_detail))
        Waiting.until { sheet.state == BottomSheetBehavior.STATE_COLLAPSED }
        // Back first hides an open detail sheet instead of leaving.
        activity.onBackPressed()
        Waiting.until { sheet.state == BottomSheetBehavior.STATE_HIDDEN }
        assertFalse(activity.isFinishing)

        // While a route is recorded, back only toasts the recording alert, and the activity stays.
        activity.isRecordRoute = true
        activity.onBackPressed()
        assertEquals(app.getString(R.string.alert_recording_route), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.isRecordRoute = false
        map.onInfoWindowClickListener.onInfoWindowClick(map.markers.first { it.title == "Tile Museum" })
        Waiting.until { sheet.state == BottomSheetBehavior.STATE_COLLAPSED }
        activity.onBackPressed()
        Waiting.until { sheet.state == BottomSheetBehavior.STATE_HIDDEN }
        assertFalse(activity.isFinishing)
        // With no sheet open and no recording, back finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun leavingBeforeTheMapIsReadyIsNoCrash() {
        seed()
        // The activity is stopped without resuming, before onMapReady can run. The test passes if
        // nothing throws.
        Robolectric.buildActivity(MapMainActivity::class.java).create().start().stop()
    }
}
