/*
 * Fills the map with site markers on the UI thread from the JSON array loaded by StartMapCallback,
 * reading that callback's activity, clickedID and recordPath. Each site becomes a ToSeeDataCluster
 * in the activity's cluster manager, with its own thumbnail or a category fallback image. When the
 * clicked site is reached, the camera jumps to it and its bottom-sheet detail opens. After the
 * loop the camera is placed by a recorded route or by the saved camera position, or is left where
 * the clicked site put it.
 */
package com.selrotor.alphatravel.portugal.viewonmap

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.selrotor.alphatravel.portugal.loadBitmap
import com.selrotor.alphatravel.portugal.R
import com.selrotor.alphatravel.portugal.whattosee.ToSeeDataCluster
import org.json.JSONArray

internal class StartMapUiCallback(private val startMapCallback: StartMapCallback, private val sitesData: JSONArray): (MapMainActivity) -> Unit {

    override fun invoke(mapActivity: MapMainActivity) {
        // Shared across iterations, but every when branch reassigns it, so no bitmap carries over
        // from one site to the next.
        var siteImage: Bitmap? = null

        for (i in 0 until sitesData.length()) {
            val sjObject = sitesData.getJSONObject(i)
            // getInt, getString and getDouble throw JSONException when a key is missing or not
            // convertible, so one malformed site aborts the remaining markers and the camera steps
            // below.
            val siteId = sjObject.getInt("id")
            val title = sjObject.getString("title")
            val lat = sjObject.getDouble("lat")
            val lng = sjObject.getDouble("lng")
            val category = sjObject.getString("category")

            // LatLng clamps latitude to -90..90 and wraps longitude into -180..180, so
            // out-of-range coordinates still yield a marker.
            val markerLoc = LatLng(lat, lng)

            val likeCounter = sjObject.getInt("favorite")
            val snippet = sjObject.getString("snippet")

            // Every branch looks for "<id>s.jpg" first, e.g. id 42 reads "42s.jpg", and falls back
            // to its category drawable only if loadBitmap returns null; any category not listed
            // here gets the viewpoint drawable.
            when (category) {
                "Structure" -> {
                    siteImage = loadBitmap(mapActivity, "${siteId}s.jpg")
                    if (siteImage == null) {
                        siteImage = BitmapFactory.decodeResource(mapActivity.resources, R.drawable.category_structure)
                    }
                }
                "Museum" -> {
                    siteImage = loadBitmap(mapActivity, "${siteId}s.jpg")
                    if (siteImage == null) {
                        siteImage = BitmapFactory.decodeResource(mapActivity.resources, R.drawable.category_museum)
                    }
                }
                "Nature" -> {
                    siteImage = loadBitmap(mapActivity, "${siteId}s.jpg")
                    if (siteImage == null) {
                        siteImage = BitmapFactory.decodeResource(mapActivity.resources, R.drawable.category_nature)
                    }
                }
                "Public" -> {
                    siteImage = loadBitmap(mapActivity, "${siteId}s.jpg")
                    if (siteImage == null) {
                        siteImage = BitmapFactory.decodeResource(mapActivity.resources, R.drawable.category_public)
                    }
                }
                "Religion" -> {
                    siteImage = loadBitmap(mapActivity, "${siteId}s.jpg")
                    if (siteImage == null) {
                        siteImage = BitmapFactory.decodeResource(mapActivity.resources, R.drawable.category_religion)
                    }
                }
                "Historical" -> {
                    siteImage = loadBitmap(mapActivity, "${siteId}s.jpg")
                    if (siteImage == null) {
                        siteImage = BitmapFactory.decodeResource(mapActivity.resources, R.drawable.category_historical)
                    }
                }
                "Sculpture" -> {
                    // marker site image
                    siteImage = loadBitmap(mapActivity, "${siteId}s.jpg")
                    if (siteImage == null) {
                        // default site image
                        siteImage = BitmapFactory.decodeResource(mapActivity.resources, R.drawable.category_sculpture)
                    }
                }
                else -> {
                    siteImage = loadBitmap(mapActivity, "${siteId}s.jpg")
                    if (siteImage == null) {
                        siteImage = BitmapFactory.decodeResource(mapActivity.resources, R.drawable.category_viewpoint)
                    }
                }
            }

            // Add site to the map
            startMapCallback.activity.mClusterManager!!.addItem(ToSeeDataCluster(mID = siteId, mPosition = markerLoc, mFavorite = likeCounter, mTitle = title, mSnippet = snippet, mSiteImage = siteImage))
            // Reclusters after each addition, so markers are regrouped once per site rather than
            // once after the loop.
            startMapCallback.activity.mClusterManager!!.cluster()

            // clicked site happened to be on sites list?
            if (siteId == startMapCallback.clickedID) {
                // finally get the clicked selected site position and zoom to it
                val selectedMarkerLatLng = LatLng(sitesData.getJSONObject(i).getDouble("lat"), sitesData.getJSONObject(i).getDouble("lng"))
                // set map camera at the clicked site
                startMapCallback.activity.mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedMarkerLatLng, 17f))
                // open bottomsheet detail info window
                val infowindowImage = loadBitmap(mapActivity, "${startMapCallback.clickedID}s.jpg")
                // This copy uses loadBitmap's result directly, without the category fallback, so
                // its image may be null when the site has no thumbnail of its own.
                val amarker = ToSeeDataCluster(mID = startMapCallback.clickedID, mPosition = selectedMarkerLatLng, mFavorite = likeCounter, mTitle = title, mSnippet = snippet, mSiteImage = infowindowImage)
                // Called after moveCamera, so the camera is already at zoom 17 on the site when
                // the sheet opens.
                startMapCallback.activity.bottomSheetDetail(amarker)
            }
        }

        // Should go back and follow a recorded pre-calculated route?
        if (startMapCallback.recordPath != "NA") {
            // read the precalculated route and draw it
            startMapCallback.activity.drawRecordRoute(startMapCallback.recordPath)
        } else if (startMapCallback.clickedID == 0) {
            val lat = startMapCallback.activity.getDataFromSP("spCameraPosition", "lat") ?: startMapCallback.activity.getString(R.string.default_camera_lat)
            val lng = startMapCallback.activity.getDataFromSP("spCameraPosition", "lng") ?: startMapCallback.activity.getString(R.string.default_camera_lng)
            val zoom = startMapCallback.activity.getDataFromSP("spCameraPosition", "zoom") ?: startMapCallback.activity.getString(R.string.default_camera_zoom)
            startMapCallback.activity.mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat.toDouble(), lng.toDouble()), zoom.toFloat()))
        }
    }
}
