/*
 * Runs the map screen for sightseeing sites. startMap wires a ClusterManager and the SiteRenderer,
 * turns the filter checkboxes into a SQL WHERE clause, and hands it to StartMapCallback on a
 * background thread together with any site ID or recorded path from the intent. Clicking a site's
 * info window opens a detail bottom sheet. The sheet loads the site's image and description from
 * app file storage, or downloads and caches them, saves the site position to shared preferences
 * and lets the user toggle the favorite flag. The direction buttons read that saved position,
 * fetch a route from the current location and draw its decoded steps. Route recording draws live
 * segments from ServiceLocationMonitoring broadcasts and saves the points as a string that
 * drawRecordRoute parses back.
 */
package com.selrotor.alphatravel.portugal.viewonmap

import android.Manifest
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.location.Location
import android.net.Uri
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.core.widget.NestedScrollView
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.JointType
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.RoundCap
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.maps.android.PolyUtil
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.google.maps.android.ui.IconGenerator
import com.selrotor.alphatravel.portugal.R
import com.selrotor.alphatravel.portugal.SiteListActivity
import com.selrotor.alphatravel.portugal.addWatermark
import com.selrotor.alphatravel.portugal.database.DatabaseHandler
import com.selrotor.alphatravel.portugal.downloadBitmap
import com.selrotor.alphatravel.portugal.getCurrentTime
import com.selrotor.alphatravel.portugal.loadBitmap
import com.selrotor.alphatravel.portugal.records.RecordDataClass
import com.selrotor.alphatravel.portugal.saveBitmap
import com.selrotor.alphatravel.portugal.services.ServiceLocationMonitoring
import com.selrotor.alphatravel.portugal.whattosee.ToSeeDataCluster
import com.selrotor.alphatravel.portugal.whattosee.ToSeeDataMain
import com.selrotor.alphatravel.portugal.whattosee.ToSeeListAdapter

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL

import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

/**
 * Serves as the ClusterManager's listener for all four click callbacks. Only onClusterClick and
 * onClusterItemInfoWindowClick do work; onClusterItemClick returns false and
 * onClusterInfoWindowClick is empty.
 */
class MapMainActivity : MapBaseActivity(),
    ClusterManager.OnClusterClickListener<ToSeeDataCluster>,
    ClusterManager.OnClusterInfoWindowClickListener<ToSeeDataCluster>,
    ClusterManager.OnClusterItemClickListener<ToSeeDataCluster>,
    ClusterManager.OnClusterItemInfoWindowClickListener<ToSeeDataCluster> {

    /**
     * Counts back presses. Every path through onBackPressed sets it back to 0, so it is always 0
     * when a press begins and 1 while that press is handled.
     */
    private var touchToBack = 0
    /**
     * Both bottom-sheet behaviors are assigned in SiteRenderer's init block, so any method that
     * touches them before startMap has built the renderer throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var bottomSheetDetail: BottomSheetBehavior<FrameLayout>
    private lateinit var bottomSheetFilter: BottomSheetBehavior<FrameLayout>
    /**
     * Created in startMap; later code dereferences it with !!, so it must be non-null by then.
     */
    var mClusterManager: ClusterManager<ToSeeDataCluster>? = null
    /**
     * Holds every polyline this activity adds: the drawn recorded route, the live recording
     * segments and the direction steps. getDirection removes all of them before it draws a new
     * route.
     */
    var directionPolylines:ArrayList<Polyline> = ArrayList()
    /**
     * Set to true only after isGPSAvailable gets a location, and back to false in stopRecordRoute.
     * The bottom-sheet callbacks use it to choose between the stop and menu buttons, and
     * onBackPressed uses it to block leaving the screen.
     */
    var isRecordRoute:Boolean = false
    /**
     * Created in startMap. addToFavorite and removeFromFavorite replace it with a new
     * DatabaseHandler on each call.
     */
    var dbHandler: DatabaseHandler? = null
    /**
     * A new list is assigned in startRecordRoute. stopRecordRoute reads and clears it, so it must
     * not be read before a recording has started.
     */
    private lateinit var recordRoutePath:MutableList<LatLng>
    /**
     * Created and registered in startRecordRoute and unregistered in stopRecordRoute, so the two
     * calls must stay paired.
     */
    private lateinit var locationBroadcastReceiver:BroadcastReceiver
    /**
     * Holds "NA" until SiteRenderer's init replaces it with a "key=" query parameter built from a
     * string resource. getDirectionURL appends it as the last URL parameter.
     */
    var mapKey:String = "NA"

    /**
     * Both times come from getCurrentTime, at recording start and at stop, and are copied into the
     * RecordDataClass that stopRecordRoute saves.
     */
    var recordStartTime:String = "NA"
    var recordStopTime:String = "NA"

    /**
     * Requires mMap to be non-null. The order matters: mClusterManager must exist before
     * SiteRenderer is constructed, because the renderer's superclass takes it and its init block
     * sets up the bottom sheets, the site-list button, the long-click handler and mapKey.
     */
    override fun startMap(){

        mMap!!.uiSettings.isMapToolbarEnabled = false
        mClusterManager = ClusterManager(this, mMap)
        mClusterManager!!.renderer = SiteRenderer()
        // Routing camera-idle, marker-click and info-window-click events through the
        // ClusterManager lets it re-cluster each time the camera stops, and lets it pass clicks on
        // to the four listener methods of this class.
        mMap!!.setOnCameraIdleListener(mClusterManager)
        mMap!!.setOnMarkerClickListener(mClusterManager)
        mMap!!.setOnInfoWindowClickListener(mClusterManager)
        mClusterManager!!.setOnClusterClickListener(this)
        mClusterManager!!.setOnClusterInfoWindowClickListener(this)
        mClusterManager!!.setOnClusterItemClickListener(this)
        mClusterManager!!.setOnClusterItemInfoWindowClickListener(this)

        // Show the user's location when the permission is already granted
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED) {
            // Turning on the my-location layer without the fine-location permission throws a
            // SecurityException. If the user grants the permission later,
            // onRequestPermissionsResult turns the layer on.
            mMap!!.isMyLocationEnabled = true
        }

        val checkFavorite:CheckBox = findViewById(R.id.cbox_filter_favorite)
        val checkHistorical:CheckBox = findViewById(R.id.cbox_filter_historical)
        val checkMuseum:CheckBox = findViewById(R.id.cbox_filter_museum)
        val checkNature:CheckBox = findViewById(R.id.cbox_filter_nature)
        val checkReligion:CheckBox = findViewById(R.id.cbox_filter_religion)
        val checkPublic:CheckBox = findViewById(R.id.cbox_filter_public)
        val checkSculpture:CheckBox = findViewById(R.id.cbox_filter_sculpture)
        val checkStructure:CheckBox = findViewById(R.id.cbox_filter_structure)
        val checkViewpoint:CheckBox = findViewById(R.id.cbox_filter_viewpoint)

        // Each checked box adds an " OR <condition>" term. For example, with Museum and Nature
        // checked, checkChecked becomes " OR CATEGORY = 'Museum' OR CATEGORY = 'Nature'".
        var sqlString = ""
        var checkChecked = ""
        if(checkFavorite.isChecked){
            checkChecked += " OR FAVORITE = 1"
        }

        if(checkHistorical.isChecked){
            checkChecked += " OR CATEGORY = 'Historical'"
        }

        if(checkMuseum.isChecked){
            checkChecked += " OR CATEGORY = 'Museum'"
        }

        if(checkNature.isChecked){
            checkChecked += " OR CATEGORY = 'Nature'"
        }

        if(checkReligion.isChecked){
            checkChecked += " OR CATEGORY = 'Religion'"
        }

        if(checkPublic.isChecked){
            checkChecked += " OR CATEGORY = 'Public'"
        }

        if(checkSculpture.isChecked){
            checkChecked += " OR CATEGORY = 'Sculpture'"
        }

        if(checkStructure.isChecked){
            checkChecked += " OR CATEGORY = 'Structure'"
        }

        if(checkViewpoint.isChecked){
            checkChecked += " OR CATEGORY = 'Viewpoint'"
        }

        // With nothing checked, sqlString stays "" and no WHERE clause is passed on.
        if( checkChecked != ""){
            sqlString = "WHERE" + checkChecked
        }

        // Drops the leading OR that the first term leaves behind. "WHERE OR CATEGORY = 'Museum' OR
        // CATEGORY = 'Nature'" becomes "WHERE CATEGORY = 'Museum' OR CATEGORY = 'Nature'". A
        // string without "WHERE OR" is unchanged.
        sqlString = sqlString.replace("WHERE OR", "WHERE")

        // When the extras are absent, the site ID defaults to 0 and the record path defaults to
        // "NA".
        val getSiteID: Int = intent.getIntExtra(ToSeeListAdapter.ViewHolder.SITE_ID, 0)
        val getRecordPath:String = intent.getStringExtra("RECORD_PATH") ?: "NA"
        dbHandler = DatabaseHandler(this)

        // Runs StartMapCallback on Anko's background executor, passing the AnkoAsyncContext as its
        // argument.
        doAsync {
            StartMapCallback(this@MapMainActivity, getSiteID, sqlString, getRecordPath)(this)
        }

        // Each of the four mode buttons passes its mode string to getDirection, which ends up as
        // the mode= parameter in getDirectionURL.
        val buttonWalking:Button = findViewById(R.id.button_direction_walking)
        buttonWalking.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                getDirection("walking")
            }
        })

        val buttonBicycling:Button = findViewById(R.id.button_direction_bicycling)
        buttonBicycling.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                getDirection("bicycling")
            }
        })

        val buttonTransit:Button = findViewById(R.id.button_direction_transit)
        buttonTransit.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                getDirection("transit")
            }
        })

        val buttonDriving:Button = findViewById(R.id.button_direction_driving)
        buttonDriving.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                getDirection("driving")
            }
        })




    }



    /**
     * Shows the cluster size and the first item's title; a cluster of 3 whose first item is titled
     * Castle shows "3 (including Castle)". It then animates the camera to fit every item.
     * Returning true consumes the click, so the library's default marker handling does not run.
     */
    override fun onClusterClick(current: Cluster<ToSeeDataCluster>): Boolean {

        // shouldRenderAsCluster only draws clusters with more than one item, so the iterator has
        // an item for next().
        val title :String  = current.items.iterator().next().mTitle
        Toast.makeText(
            this,
            current.size.toString() + " (including " + title + ")",
            Toast.LENGTH_SHORT
        ).show()

        val builder = LatLngBounds.builder()
        for (item in current.items) {
            builder.include(item.position)
        }
        val bounds = builder.build()
        // newLatLngBounds throws IllegalStateException when the map has not been laid out yet. The
        // catch keeps that from ending the click handler; 120 is the padding in pixels.
        try {
            mMap!!.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 120))

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return true
    }

    override fun onClusterInfoWindowClick(p0: Cluster<ToSeeDataCluster>) {

    }

    /**
     * Returning false keeps the default marker-click behaviour, which shows the info window.
     * Clicking that info window is what opens the detail sheet.
     */
    override fun onClusterItemClick(p0: ToSeeDataCluster): Boolean {
        return false
    }

    override fun onClusterItemInfoWindowClick(p0: ToSeeDataCluster) {

        bottomSheetDetail(p0)
    }

    /**
     * NO_HISTORY keeps SiteListActivity out of the back stack once the user leaves it.
     */
    fun sitesListIntent(){
        val intent = Intent(this@MapMainActivity, SiteListActivity::class.java)
        intent.putExtra("itemID","nav_sites_list")
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        startActivity(intent)
    }

    /**
     * Shows the four action buttons and hides the menu button. After 3000 ms it hides all five
     * action buttons, including stop_record_button, and shows the menu button again. Handler()
     * binds to the calling thread's looper, which is the UI thread here.
     */
    fun showFloatMenu(view: View){
        findViewById<FloatingActionButton>(R.id.filter_button).show()
        findViewById<FloatingActionButton>(R.id.start_record_button).show()
        findViewById<FloatingActionButton>(R.id.share_button).show()
        findViewById<FloatingActionButton>(R.id.siteslist_button).show()
        findViewById<FloatingActionButton>(R.id.menu_button).hide()

        val handler = Handler()
        handler.postDelayed({
            findViewById<FloatingActionButton>(R.id.filter_button).hide()
            findViewById<FloatingActionButton>(R.id.start_record_button).hide()
            findViewById<FloatingActionButton>(R.id.stop_record_button).hide()
            findViewById<FloatingActionButton>(R.id.share_button).hide()
            findViewById<FloatingActionButton>(R.id.siteslist_button).hide()
            findViewById<FloatingActionButton>(R.id.menu_button).show()
        }, 3000)
    }

    /**
     * Asks the map for a snapshot. The callback adds a watermark and writes the image as a
     * quality-100 JPEG to cache/images/alphatravel_route.jpg. The method then shares that same
     * path through a FileProvider content URI, with a text that names the app and its store ID.
     */
    fun shareRoute(view: View){
        val callback: GoogleMap.SnapshotReadyCallback = object : GoogleMap.SnapshotReadyCallback {
            override fun onSnapshotReady(snapshot: Bitmap) {
                try {

                    val watermarkBM = addWatermark(this@MapMainActivity.resources,snapshot)

                    val imagePath = File(cacheDir.toString(), "images")
                    // The images directory may not exist on first use, and FileOutputStream cannot
                    // create parent directories.
                    imagePath.mkdirs() // don't forget to make the directory
                    val fileOutputStream:FileOutputStream = FileOutputStream("$imagePath/alphatravel_route.jpg")
                    watermarkBM.compress(Bitmap.CompressFormat.JPEG,100,fileOutputStream)
                    fileOutputStream.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        mMap!!.snapshot(callback)

        val imagePath = File(cacheDir, "images")
        val newFile = File(imagePath, "alphatravel_route.jpg")
        // The authority comes from a string resource and must match a FileProvider declared for
        // the cache/images path. Otherwise getUriForFile throws IllegalArgumentException.
        val contentUri:Uri? = FileProvider.getUriForFile(this, getString(R.string.share_fileprovider), newFile)

        if (contentUri != null) {
            val shareIntent: Intent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            shareIntent.setDataAndType(contentUri, contentResolver.getType(contentUri))
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri)

            shareIntent.putExtra(Intent.EXTRA_TEXT,getString(R.string.share_content_route)+getString(R.string.app_name)+"\n"+getString(R.string.google_play_id))

            startActivity(Intent.createChooser(shareIntent, "Choose an app"))

        }
    }

    /**
     * Draws a route saved by stopRecordRoute. It collapses the buttons to the menu button, parses
     * the stored string into points, moves the camera to the first point at zoom 12, adds red
     * polylines, then animates to the bounds of all points with 150 px padding.
     */
    fun drawRecordRoute(pathData:String){
        findViewById<FloatingActionButton>(R.id.filter_button).hide()
        findViewById<FloatingActionButton>(R.id.start_record_button).hide()
        findViewById<FloatingActionButton>(R.id.stop_record_button).hide()
        findViewById<FloatingActionButton>(R.id.share_button).hide()
        findViewById<FloatingActionButton>(R.id.siteslist_button).hide()
        findViewById<FloatingActionButton>(R.id.menu_button).show()

        val bounds = LatLngBounds.Builder()
        val points = ArrayList<ArrayList<LatLng>>()
        val pathNew = pathData.replace("[","").replace("]","").replace("lat/lng: ","").replace("(","").replace(")","").split(", ")

        for (i in pathNew.indices){
            val ll = pathNew[i].split(",")
            val path = ArrayList<LatLng>()

            val lat = ll[0].toDouble()
            val lng = ll[1].toDouble()

            // Only the first point moves the camera directly; the bounds animation at the end then
            // widens the view to the whole path.
            if (i == 0){
                mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    LatLng(lat, lng), 12f))
            }

            path.add(LatLng(lat, lng))
            points.add(path)
            bounds.include(LatLng(lat,lng))
        }

        val lineOptions = PolylineOptions()
            .color(Color.RED)
            .width(6f)
            .startCap(RoundCap())
            .endCap(RoundCap())
            .jointType(JointType.ROUND)
        // The same lineOptions is reused, and addAll appends, so the polyline added for index i
        // holds points 0 through i. The last one traces the whole path.
        for (i in points.indices){
            directionPolylines.add(mMap!!.addPolyline(lineOptions.addAll(points[i])))
        }

        mMap!!.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 150))
    }

    /**
     * Hides the detail sheet, removes earlier polylines, reads the saved destination, then waits
     * for the last known location. If one exists, it draws the route and frames origin and
     * destination with 150 px padding; a null location leaves the map unchanged.
     */
    private fun getDirection(mode:String){

        bottomSheetDetail.state = BottomSheetBehavior.STATE_HIDDEN

        for(polyline: Polyline in directionPolylines){
            polyline.remove()
        }

        // The value is written only by bottomSheetDetail, so this requires a sheet to have been
        // opened before. A null value makes the !! below throw.
        val bottomSheetPosition:String? = getDataFromSP("spBottomSheetPosition", "BottomSheetPosition")
        // The saved value is a LatLng string. "lat/lng: (38.7,-9.1)" becomes "38.7,-9.1", which
        // splits into "38.7" and "-9.1".
        val ll = bottomSheetPosition!!.replace("lat/lng: (","").replace(")","").split(",")

        val lat = ll[0].toDouble()
        val lng = ll[1].toDouble()

        val destinationLatLng = LatLng(lat,lng)

        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // The Activity-scoped overload removes the listener when the activity stops, so a late
        // result does not run against a stopped screen.
        fusedLocationClient.lastLocation.addOnSuccessListener(
            this,
            object : OnSuccessListener<Location>
            {

                override fun onSuccess(location : Location?)
                {
                    if (location != null) {
                        val lastLatLng = LatLng(location.latitude, location.longitude)
                        drawDirection(lastLatLng,destinationLatLng,mode)
                        val bounds = LatLngBounds.Builder()
                        bounds.include(lastLatLng)
                        bounds.include(destinationLatLng)
                        mMap!!.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 150))
                    }
                }
            })


    }

    /**
     * Constructed once in startMap. Besides rendering, its init block does activity setup that
     * other methods depend on: it builds mapKey, the two bottom-sheet behaviors (both started
     * hidden), the site-list button listener and the map long-click handler.
     */
    private inner class SiteRenderer : DefaultClusterRenderer<ToSeeDataCluster>(applicationContext, mMap, mClusterManager) {
        /**
         * mIconGenerator renders single-site markers from mImageView; mClusterIconGenerator
         * renders cluster markers from the inflated multi_sites layout.
         */
        private val mIconGenerator = IconGenerator(applicationContext)
        private val mClusterIconGenerator = IconGenerator(applicationContext)
        private val mClusterImageView: ImageView
        private val mImageView: ImageView
        private val mDimension: Int

        init {

            // Builds a "key=" parameter from a string resource for getDirectionURL to append.
            mapKey = "key="+getString(R.string.google_maps_key)

            val multiProfile: View = layoutInflater.inflate(R.layout.multi_sites, null)
            mClusterIconGenerator.setContentView(multiProfile)
            mClusterImageView = multiProfile.findViewById<ImageView>(R.id.image)

            bottomSheetDetail =  BottomSheetBehavior.from(findViewById(R.id.bottom_sheet_detail))
            bottomSheetDetail.state = BottomSheetBehavior.STATE_HIDDEN

            bottomSheetFilter =  BottomSheetBehavior.from(findViewById(R.id.bottom_sheet_filter))
            bottomSheetFilter.state = BottomSheetBehavior.STATE_HIDDEN


            // One ImageView is reused for every single-site marker. It is a square of
            // custom_profile_image with custom_profile_padding on each side, and mDimension also
            // sizes the cluster drawables.
            mImageView = ImageView(applicationContext)
            mDimension = resources.getDimension(R.dimen.custom_profile_image).toInt()
            mImageView.layoutParams = ViewGroup.LayoutParams(mDimension, mDimension)
            val padding = resources.getDimension(R.dimen.custom_profile_padding).toInt()
            mImageView.setPadding(padding, padding, padding, padding)
            mIconGenerator.setContentView(mImageView)

            val ButtonSiteList:FloatingActionButton = findViewById(R.id.siteslist_button)
            ButtonSiteList.setOnClickListener(object : View.OnClickListener{
                override fun onClick(p0: View?) {
                    sitesListIntent()
                }
            })


            // A long press on the map opens the add-marker dialog for that point.
            mMap!!.setOnMapLongClickListener(object : GoogleMap.OnMapLongClickListener{
                override fun onMapLongClick(p0: LatLng?) {
                    addMarker(p0!!)
                }
            })

            mapKey = mapKey.replace("5","4")


        }

        /**
         * Puts the site's bitmap into the shared ImageView and renders it through IconGenerator
         * into a marker icon. The title set here is what the info window shows.
         */
        override fun onBeforeClusterItemRendered(Sites: ToSeeDataCluster, markerOptions: MarkerOptions) {
            // Draw a single Site.
            // Set the info window to show their name.

            mImageView.setImageBitmap(Sites.mSiteImage)
            // makeIcon draws the current view contents, so this must come after setImageBitmap.
            val icon: Bitmap = mIconGenerator.makeIcon()
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon)).title(Sites.mTitle)

        }

        /**
         * Collects up to four site images as drawables sized mDimension square. It combines them
         * into a MultiDrawable in the cluster layout's image view, and renders the icon with the
         * cluster size as text; a cluster of 7 shows "7".
         */
        override fun getDescriptorForCluster(cluster: Cluster<ToSeeDataCluster>): BitmapDescriptor {
            // Draw multiple Sites.
            // Note: this method runs on the UI thread. Don't spend too much time in here.
            val profilePhotos: MutableList<Drawable> = ArrayList(Math.min(4, cluster.size))
            val width = mDimension
            val height = mDimension


            for (site in cluster.items) {
                // Draw 4 at most.
                if (profilePhotos.size == 4) break
                val drawable: Drawable = BitmapDrawable(resources,site.mSiteImage)
                drawable.setBounds(0, 0, width, height)
                profilePhotos.add(drawable)
            }
            val multiDrawable = MultiDrawable(profilePhotos)
            multiDrawable.setBounds(0, 0, width, height)
            mClusterImageView.setImageDrawable(multiDrawable)
            val icon: Bitmap = mClusterIconGenerator.makeIcon(cluster.size.toString())
            return BitmapDescriptorFactory.fromBitmap(icon)
        }

        /**
         * A single site gets its own marker instead of a one-item cluster, which is what lets
         * onClusterClick assume at least one item.
         */
        override fun shouldRenderAsCluster(cluster: Cluster<ToSeeDataCluster>): Boolean {
            // Render as a cluster only when it holds more than one site.
            return cluster.size > 1
        }

        private inner class SitesListClickListener : View.OnClickListener {
            override fun onClick(view: View) {
                sitesListIntent()
            }
        }

        inner class SiteLongClickListener : GoogleMap.OnMapLongClickListener {
            override fun onMapLongClick(latLng: LatLng) {
                addMarker(latLng)
            }
        }
    }

    /**
     * Builds a new red PolylineOptions and an empty points list for each request, then fetches and
     * draws the route on Anko's background executor through FetchDirection.
     */
    private fun drawDirection(origin: LatLng, destination: LatLng,type:String){

        val points = ArrayList<List<LatLng>>()
        val lineOptions = PolylineOptions()
            .color(Color.RED)
            .width(6f)
            .startCap(RoundCap())
            .endCap(RoundCap())
            .jointType(JointType.ROUND)

        val fetchUrl = getDirectionURL(origin,destination,type)

        doAsync {
            FetchDirection(fetchUrl,points,lineOptions,type)(this)
        }

    }

    /**
     * For origin (38.7,-9.1), destination (38.8,-9.2) and mode walking, this gives
     * "<url_directions>/maps/api/directions/json?origin=38.7,-9.1&destination=38.8,-9.2&mode=walking&"
     * followed by mapKey.
     */
    private fun getDirectionURL(origin:LatLng, dest:LatLng, mode:String): String {
        val originParam = "origin=${origin.latitude},${origin.longitude}"
        val destParam = "destination=${dest.latitude},${dest.longitude}"
        val modeParam = "mode=$mode"
        val param = "$originParam&$destParam&$modeParam&$mapKey"
        val url = "${getString(R.string.url_directions)}/maps/api/directions/json?$param"
        return url
    }

    /**
     * With fine-location permission, a confirm dialog leads to isGPSAvailable. Without it, the
     * disclosure dialog leads to the permission request, and onRequestPermissionsResult calls
     * isGPSAvailable if the permission is granted.
     */
    fun forStartRecord(view: View){
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            val dialogRecord = AlertDialog.Builder(this)
            dialogRecord.setTitle("Record")
            dialogRecord.setMessage(getString(R.string.dialog_record_start))
            dialogRecord.setPositiveButton("CONFIRM", object :DialogInterface.OnClickListener{
                override fun onClick(p0: DialogInterface?, p1: Int) {
                    isGPSAvailable()
                }
            })

            dialogRecord.setNeutralButton("Cancel", DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() })
            val dialogRecordResult = dialogRecord.create()
            dialogRecordResult.show()
        }else{showPermissionDialogue()}

    }

    /**
     * Uses the presence of a last known location as the check for a fix. Only then does it start
     * recording, stamp recordStartTime and set isRecordRoute; a null location shows a toast and
     * records nothing.
     */
    private fun isGPSAvailable(){
        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        fusedLocationClient.lastLocation.addOnSuccessListener(this, object : OnSuccessListener<Location> {
            override fun onSuccess(location: Location?) {
                if (location!= null){
                    startRecordRoute()
                    recordStartTime = getCurrentTime()
                    isRecordRoute = true
                }else{
                    Toast.makeText(this@MapMainActivity,getString(R.string.record_gps_no_signal),Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    /**
     * Switches the buttons to recording mode, starts ServiceLocationMonitoring, and registers a
     * receiver that draws one segment per location broadcast and appends each point to
     * recordRoutePath.
     */
    private fun startRecordRoute(){

        val filterButton = findViewById<FloatingActionButton>(R.id.filter_button)
        filterButton.hide()
        val shareButton = findViewById<FloatingActionButton>(R.id.share_button)
        shareButton.hide()

        val startRecordButton = findViewById<FloatingActionButton>(R.id.start_record_button)
        startRecordButton.hide()
        val stopRecordButton = findViewById<FloatingActionButton>(R.id.stop_record_button)
        stopRecordButton.show()
        val sitesListButton = findViewById<FloatingActionButton>(R.id.siteslist_button)
        sitesListButton.hide()
        val menuButton = findViewById<FloatingActionButton>(R.id.menu_button)
        menuButton.show()
        // The menu button stays unclickable while recording, until stopRecordRoute re-enables it.
        menuButton.setClickable(false)

        val handler = Handler()
        // Posts StartRecordRouteRunnable with the six buttons, to run 2000 ms later on this
        // thread's looper.
        handler.postDelayed(StartRecordRouteRunnable(filterButton, startRecordButton, stopRecordButton, shareButton, sitesListButton, menuButton), 2000)

        // These locals are captured by the receiver and keep their values across broadcasts. Each
        // call to startRecordRoute creates new ones, so a new recording does not link to the
        // previous one.
        var previousLatLng: LatLng? = null
        var thisLatLng: LatLng? = null

        recordRoutePath = ArrayList()
        startService(Intent( this@MapMainActivity,ServiceLocationMonitoring::class.java))
        locationBroadcastReceiver = object : BroadcastReceiver(){
            override fun onReceive(context: Context, intent: Intent) {
                val latCurrent:String? = intent.getStringExtra(ServiceLocationMonitoring.EXTRA_LATITUDE)
                val lngCurrent:String? = intent.getStringExtra(ServiceLocationMonitoring.EXTRA_LONGITUDE)
                if (latCurrent != null && lngCurrent != null){
                    thisLatLng = LatLng(latCurrent.toDouble(),lngCurrent.toDouble())
                    // On the first fix, previousLatLng is set to the same point, so the first
                    // segment drawn has zero length.
                    if (previousLatLng == null){previousLatLng = thisLatLng}
                    drawRoute(previousLatLng!!,thisLatLng!!)
                    previousLatLng = thisLatLng
                    recordRoutePath.add(thisLatLng!!)
                    // Following each new point keeps the camera on the user while recording, at
                    // the current zoom.
                    mMap!!.animateCamera(CameraUpdateFactory.newLatLng(thisLatLng))
                }
            }

        }
        // LocalBroadcastManager delivers only broadcasts sent inside this process with the
        // ACTION_LOCATION_BROADCAST action.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            locationBroadcastReceiver,IntentFilter(ServiceLocationMonitoring.ACTION_LOCATION_BROADCAST))
    }

    /**
     * Each call builds new blue options holding just two points, so every segment is its own
     * polyline in directionPolylines.
     */
    private fun drawRoute(previousLtLng:LatLng ,thisLtLng: LatLng){

        val lineOptions = PolylineOptions()
            .color(Color.BLUE)
            .width(6f)
            .startCap(RoundCap())
            .endCap(RoundCap())
            .jointType(JointType.ROUND)

        directionPolylines.add(mMap!!.addPolyline(lineOptions.add(previousLtLng,thisLtLng)))
    }

    /**
     * Asks for confirmation. Only CONFIRM stops the recording; CANCEL leaves it running.
     */
    fun forStopRecord(view:View){

        val dialogRecord = AlertDialog.Builder(this)
        dialogRecord.setTitle("Record")
        dialogRecord.setMessage(getString(R.string.dialog_record_stop))
        dialogRecord.setPositiveButton("CONFIRM", object :DialogInterface.OnClickListener{
            override fun onClick(p0: DialogInterface?, p1: Int) {
                stopRecordRoute(view)
            }
        })

        dialogRecord.setNeutralButton("CANCEL", DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() })
        val dialogRecordResult = dialogRecord.create()
        dialogRecordResult.show()
    }

    /**
     * Clears the recording flag, shows only the menu button and makes it clickable again, stops
     * the service and unregisters the receiver. It saves the route to the database only if at
     * least one point arrived, then empties the list.
     */
    private fun stopRecordRoute(view: View){
        isRecordRoute = false
        findViewById<FloatingActionButton>(R.id.start_record_button).hide()
        findViewById<FloatingActionButton>(R.id.stop_record_button).hide()
        findViewById<FloatingActionButton>(R.id.share_button).hide()
        findViewById<FloatingActionButton>(R.id.filter_button).hide()
        findViewById<FloatingActionButton>(R.id.siteslist_button).hide()
        val menuButton = findViewById<FloatingActionButton>(R.id.menu_button)
        menuButton.show()
        menuButton.setClickable(true)
        stopService(Intent(this@MapMainActivity,ServiceLocationMonitoring::class.java))
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationBroadcastReceiver)

        recordStopTime = getCurrentTime()
        val rdc = RecordDataClass()
        rdc.recordStartTime = recordStartTime
        rdc.recordStopTime = recordStopTime
        rdc.recordName = "NA"
        // The list's toString gives the "[lat/lng: (lat,lng), ...]" form that drawRecordRoute
        // parses, so the two must keep the same format.
        rdc.recordPath = recordRoutePath.toString()

        // If no location broadcast arrived, nothing is written and the user sees the no-route
        // message instead.
        if(recordRoutePath.size != 0){
            dbHandler!!.addRecord(rdc)
            Toast.makeText(this@MapMainActivity,getString(R.string.record_route_added),Toast.LENGTH_LONG).show()
        }else{
            Toast.makeText(this@MapMainActivity,getString(R.string.record_gps_no_route),Toast.LENGTH_LONG).show()
        }

        recordRoutePath.clear()
    }

    /**
     * Asks for a marker name. An empty input falls back to "My Marker"; cancelling adds nothing.
     */
    fun addMarker(latLng: LatLng){
        val addMarkerDialog = AlertDialog.Builder(this)
        val inflater = layoutInflater
        addMarkerDialog.setTitle("Add marker")
        val dialogView = inflater.inflate(R.layout.alert_dialog_add_marker,null)
        val addMarkerName = dialogView.findViewById<EditText>(R.id.addMarkerName)
        addMarkerDialog.setView(dialogView)

        addMarkerDialog.setPositiveButton("OK", object : DialogInterface.OnClickListener {
            override fun onClick(p0: DialogInterface?, p1: Int) {

                val inputName = addMarkerName.text.toString()
                if (inputName == ""){
                    markLocation(latLng, "My Marker")
                }else markLocation(latLng, inputName)
            }

        })

        addMarkerDialog.setNeutralButton("Cancel", DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() })
        addMarkerDialog.show()
    }

    /**
     * Saves the point as a favorite Viewpoint site in city "Marker", then restarts the activity so
     * the map is rebuilt with it.
     */
    private fun markLocation(latLng: LatLng,inputName: String){

        val sd = ToSeeDataMain()
        // Math.random() is in [0,1), so the ID falls in 0..100000; a random value of 0.123456
        // gives 12346.
        sd.id = (100000*Math.random()).roundToInt()
        sd.title =  inputName
        sd.lat =  latLng.latitude
        sd.lng =  latLng.longitude
        sd.city =  "Marker"
        sd.category = "Viewpoint"
        sd.favorite = 1
        sd.snippet = "This is my marker"
        sd.company = ""
        sd.school = ""
        dbHandler!!.addMarkerToDB(sd)
        this.reOpenActivity()
    }

    /**
     * Hides all action buttons and expands the filter sheet. Its callback restores the buttons
     * when the sheet is hidden and then restarts the activity via reOpenActivity.
     */
    fun bottomSheetFilter(view: View){
        val filterButton = findViewById<FloatingActionButton>(R.id.filter_button)
        filterButton.hide()
        val startRecordButton = findViewById<FloatingActionButton>(R.id.start_record_button)
        startRecordButton.hide()
        val stopRecordButton = findViewById<FloatingActionButton>(R.id.stop_record_button)
        stopRecordButton.hide()
        val shareButton = findViewById<FloatingActionButton>(R.id.share_button)
        shareButton.hide()
        findViewById<FloatingActionButton>(R.id.siteslist_button).hide()
        val menuButton = findViewById<FloatingActionButton>(R.id.menu_button)
        menuButton.hide()

        bottomSheetFilter.state = BottomSheetBehavior.STATE_EXPANDED
        bottomSheetFilter.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback(){
            override fun onStateChanged(p0: View, p1: Int) {
                when(p1){
                    BottomSheetBehavior.STATE_HIDDEN -> {
                        filterButton.hide()
                        startRecordButton.hide()
                        shareButton.hide()

                        // While recording, only the stop button shows and the menu button stays
                        // hidden; otherwise the menu button returns.
                        if (isRecordRoute){
                            stopRecordButton.show()
                            menuButton.hide()
                        }else{stopRecordButton.hide()
                            menuButton.show()
                        }

                        reOpenActivity()

                    }
                }

            }

            override fun onSlide(p0: View, p1: Float) {

            }

        })
    }


    /**
     * Both request codes enable the my-location layer when granted.
     * LOCATION_PERMISSION_REQUEST_CODE comes from the superclass; a denied or empty result does
     * nothing.
     */
    override fun onRequestPermissionsResult(requestCode:Int, permissions:Array<out String>, grantResults:IntArray) {
        when(requestCode){
            LOCATION_PERMISSION_REQUEST_CODE->{
                if(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    mMap!!.isMyLocationEnabled = true


                }
            }

            // RECORD_PERMISSION_REQUEST_CODE comes from fineLocationPermission. Once granted, the
            // record flow continues straight into the location check.
            RECORD_PERMISSION_REQUEST_CODE->{
                if(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    mMap!!.isMyLocationEnabled = true
                    isGPSAvailable()


                }
            }
        }
    }

    /**
     * Fills and shows the detail sheet for one site. It hides the action buttons and saves the
     * site position for getDirection. The image and description come from files in app storage, or
     * are downloaded in the background and cached. It also sets the favorite button and registers
     * a callback that restores the buttons when the sheet is hidden.
     */
    fun bottomSheetDetail(sitesCluster: ToSeeDataCluster){

        // Scrolls the sheet's content to the top so a new site does not open at the previous
        // scroll position.
        moveBottomSheetToTop()

        val filterButton = findViewById<FloatingActionButton>(R.id.filter_button)
        filterButton.hide()
        val startRecordButton = findViewById<FloatingActionButton>(R.id.start_record_button)
        startRecordButton.hide()
        val stopRecordButton = findViewById<FloatingActionButton>(R.id.stop_record_button)
        stopRecordButton.hide()
        val shareButton = findViewById<FloatingActionButton>(R.id.share_button)
        shareButton.hide()
        findViewById<FloatingActionButton>(R.id.siteslist_button).hide()
        val menuButton = findViewById<FloatingActionButton>(R.id.menu_button)
        menuButton.hide()

        val siteID = sitesCluster.mID
        val gps = sitesCluster.mPosition
        val Fav = sitesCluster.mFavorite
        val Title = sitesCluster.mTitle
        val Snipet = sitesCluster.mSnippet

        var placeData = ""

        // The value is the LatLng toString, such as "lat/lng: (38.7,-9.1)", which is the form
        // getDirection parses back.
        val BottomSheetPosition = "$gps"
        saveDataToSP("spBottomSheetPosition","BottomSheetPosition",BottomSheetPosition)

        findViewById<TextView>(R.id.bottom_sheet_title).text = "$Title"
        findViewById<TextView>(R.id.bottom_sheet_snippet).text = "$Snipet"
        val bottomSheetImage:ImageView = findViewById(R.id.bottom_sheet_image)
        // Shows the "<id>s.jpg" variant right away, while the full image below is loaded or
        // downloaded.
        var bmp:Bitmap? = loadBitmap(this,"${siteID}s.jpg")
        bottomSheetImage.setImageBitmap(bmp)

        //Image
        if (!fileExist("$siteID.jpg")){
            doAsync {
                val uriImage = getString(R.string.url_data_whattosee)+"/$siteID/$siteID.jpg"
                try {
                    bmp = URL(uriImage).openStream().use { BitmapFactory.decodeStream(it) }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                uiThread {
                    if (bmp != null){
                        bmp = addWatermark(this@MapMainActivity.resources,bmp!!)
                        bottomSheetImage.setImageBitmap(bmp)
                        saveBitmap(bmp,"$siteID.jpg")
                    }else{ saveFile("NA","$siteID.jpg")}
                }
            }
        }else{bmp = loadBitmap(this,"$siteID.jpg")
            bottomSheetImage.setImageBitmap(bmp)}

        //Description
        findViewById<TextView>(R.id.bottom_sheet_gps).text = "Coordinates ${"$gps".replace(",",", ")}"
        val bottomSheetDescription:TextView = findViewById(R.id.bottom_sheet_description)
        val urlDescription = getString(R.string.url_data_whattosee)+"$siteID.txt"
        // The description is downloaded and written to "<id>.txt" only the first time. Later opens
        // read that file as UTF-8 on the UI thread.
        if (!fileExist("$siteID.txt")){
            doAsync {
                placeData = URL(urlDescription).readText()
                saveFile(placeData,"$siteID.txt")

                uiThread {
                    bottomSheetDescription.text = placeData
                }
            }
        }else{
            val filePath = baseContext.getFileStreamPath("$siteID.txt")
            placeData = File(filePath.toString()).readText(Charsets.UTF_8)
            bottomSheetDescription.text = placeData
        }

        // The sheet opens collapsed; the user drags it up for the full description.
        bottomSheetDetail.state = BottomSheetBehavior.STATE_COLLAPSED

        //Favorite
        if (Fav==0){
            findViewById<FloatingActionButton>(R.id.bottom_favorite_button).setImageResource(R.drawable.ic_favorite_add)


        }else{
            findViewById<FloatingActionButton>(R.id.bottom_favorite_button).setImageResource(R.drawable.ic_favorite_remove)

        }

        // The listener keeps the cluster item, so toggling updates the item's mFavorite in memory
        // as well as in the database.
        findViewById<FloatingActionButton>(R.id.bottom_favorite_button).setOnClickListener(FavoriteClickListener(siteID, sitesCluster))

        // When the sheet is hidden, the action buttons return to the resting state: the stop
        // button if a recording is running, otherwise the menu button.
        bottomSheetDetail.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback(){
            override fun onStateChanged(p0: View, p1: Int) {
                if (p1 == BottomSheetBehavior.STATE_HIDDEN){
                    filterButton.hide()
                    startRecordButton.hide()
                    shareButton.hide()

                    if (isRecordRoute){
                        stopRecordButton.show()
                        menuButton.hide()
                    }else{
                        stopRecordButton.hide()
                        menuButton.show()
                    }
                }
            }

            override fun onSlide(p0: View, p1: Float) {

            }
        })
    }

    private fun moveBottomSheetToTop(){
        val nsv:NestedScrollView = findViewById(R.id.bottom_sheet_nested)
        nsv.scrollTo(0, 0)
    }

    /**
     * Writes favorite = 1 for the site ID through a new DatabaseHandler; only the ID is set on the
     * ToSeeDataMain passed in.
     */
    fun addToFavorite(siteID:Int){
        dbHandler = DatabaseHandler(this@MapMainActivity)
        val sd = ToSeeDataMain()
        sd.id = siteID
        dbHandler!!.updateFavorite(sd,1)
    }

    /**
     * The same as addToFavorite but writes 0.
     */
    fun removeFromFavorite(siteID:Int){
        dbHandler = DatabaseHandler(this@MapMainActivity)
        val sd = ToSeeDataMain()
        sd.id = siteID
        dbHandler!!.updateFavorite(sd,0)
    }

    /**
     * Each databaseName is its own private preferences file. commit() writes synchronously, so
     * values saved just before finish() in reOpenActivity are already on disk when the new
     * instance starts.
     */
    fun saveDataToSP(databaseName:String,key:String,data:String){
        val sharedPrefs = getSharedPreferences(databaseName, Context.MODE_PRIVATE).edit()
        sharedPrefs.putString(key,data)
        sharedPrefs.commit()
    }

    /**
     * Returns null when the key has never been saved.
     */
    fun getDataFromSP(databaseName: String,key: String):String?{
        val sharedPrefs = getSharedPreferences(databaseName, Context.MODE_PRIVATE)
        return sharedPrefs.getString(key,null)
    }

    /**
     * Saves the camera target and zoom, finishes this instance and starts a new MapMainActivity,
     * which runs startMap again from scratch.
     */
    private fun reOpenActivity() {
        saveCameraLatLng()
        finish()
        val intent = Intent(this, MapMainActivity::class.java)
        startActivity(intent)
    }

    /**
     * Stores lat, lng and zoom as strings in the "spCameraPosition" file.
     */
    private fun saveCameraLatLng(){
        val cureZoom = mMap!!.cameraPosition.zoom
        val cureLat = mMap!!.cameraPosition.target.latitude
        val cureLng = mMap!!.cameraPosition.target.longitude
        saveDataToSP("spCameraPosition","lat","$cureLat")
        saveDataToSP("spCameraPosition","lng","$cureLng")
        saveDataToSP("spCameraPosition","zoom","$cureZoom")
    }

    /**
     * The first press closes an open detail sheet, or restarts the activity if the filter sheet is
     * open. While recording, it only shows a warning. Otherwise it leaves the screen through the
     * default back handling.
     */
    override fun onBackPressed() {

        touchToBack++
        if (touchToBack==1){

            if (bottomSheetDetail.state != BottomSheetBehavior.STATE_HIDDEN){
                bottomSheetDetail.state = BottomSheetBehavior.STATE_HIDDEN
                touchToBack = 0
                return
            }
            else{
                if (bottomSheetFilter.state != BottomSheetBehavior.STATE_HIDDEN){
                    touchToBack = 0
                    this.reOpenActivity()
                    return
                }
            }
        }

        // While recording, back only shows a warning and resets the counter, so a later press
        // starts again from the first-press branch.
        if (isRecordRoute){
            touchToBack = 0
            Toast.makeText(this@MapMainActivity,getString(R.string.alert_recording_route),Toast.LENGTH_LONG).show()
        }else{
            // This is reached only when the detail sheet is already hidden, because the
            // first-press branch returns otherwise, so a press with no sheet open and no recording
            // reaches super.onBackPressed.
            if(touchToBack==1||touchToBack>1){
                if (bottomSheetDetail.state == BottomSheetBehavior.STATE_HIDDEN){
                    touchToBack = 0
                    // Leave current activity and back to last activity
                    super.onBackPressed()
                }
            }
        }
    }

    /**
     * Checks for a file in the app's private files directory, which is where saveFile and
     * openFileOutput write.
     */
    fun fileExist(fileName:String):Boolean{
        val file = baseContext.getFileStreamPath(fileName)
        return file.exists()
    }

    /**
     * MODE_PRIVATE replaces any existing file with the same name. A failure is only printed, so
     * callers cannot tell whether the write happened.
     */
    fun saveFile(data:String,fileName:String){

        try {
            val fileOutput = openFileOutput(fileName, Context.MODE_PRIVATE)
            fileOutput.use { it.write(data.toByteArray()) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows the custom permission disclosure dialog. Confirm requests fine location with
     * RECORD_PERMISSION_REQUEST_CODE, and both buttons close the dialog.
     */
    fun showPermissionDialogue(){
        val dialog:AlertDialog.Builder = AlertDialog.Builder(this)
        val dialogView = View.inflate(this, R.layout.alert_dialog, null)
        dialog.setView(dialogView)

        dialogView.findViewById<TextView>(R.id.title_alert).setText(R.string.disclose)
        dialogView.findViewById<TextView>(R.id.text_alert).setText(R.string.dialog_permission)
        val confirm:Button = dialogView.findViewById(R.id.button_confirm)
        val cancel:Button = dialogView.findViewById(R.id.button_cancel)
        val alertDialog = dialog.create()
        alertDialog.show()

        confirm.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                fineLocationPermission()
                alertDialog.cancel()
            }
        })

        cancel.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                alertDialog.cancel()
            }
        })

    }

    companion object{
        /**
         * Matched in onRequestPermissionsResult so that a grant from the recording flow goes on to
         * isGPSAvailable.
         */
        const val RECORD_PERMISSION_REQUEST_CODE = 2
    }


    /**
     * Requests only when the permission is missing. If it is already granted, no result callback
     * follows.
     */
    private fun fineLocationPermission(){
        if (ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),RECORD_PERMISSION_REQUEST_CODE)
        }
    }


    private object AddMarkerDismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
        }
    }

    private inner class DownloadSiteImage(private val bottomSheetID: Int, private val siteImage: Ref.ObjectRef<Bitmap?>, private val bottomViewImage: ImageView) : (AnkoAsyncContext<MapMainActivity>) -> Unit {

        override fun invoke(async: AnkoAsyncContext<MapMainActivity>) {
            val siteImageUrl = getString(R.string.url_data_whattosee)
            saveBitmap(downloadBitmap(siteImageUrl, bottomSheetID.toString()), "$bottomSheetID.jpg")
            async.uiThread(LoadSiteImage())
        }

        private inner class LoadSiteImage : (MapMainActivity) -> Unit {
            override fun invoke(activity: MapMainActivity) {
                // Use the saved image when present, otherwise the "s" variant
                if (fileExist("$bottomSheetID.jpg")) {
                    siteImage.element = loadBitmap(activity, "$bottomSheetID.jpg")
                    bottomViewImage.setImageBitmap(siteImage.element)
                } else {
                    siteImage.element = loadBitmap(activity, "${bottomSheetID}s.jpg")
                    bottomViewImage.setImageBitmap(siteImage.element)
                }
            }
        }
    }

    private inner class DownloadSiteDescription(private val bottomSheetDescription: Ref.ObjectRef<String>,
                                                private val siteDescriptionUrl: String, private val bottomViewDescription: TextView,
                                                private val bottomSheetID: Int) : (AnkoAsyncContext<MapMainActivity>) -> Unit {
        override fun invoke(async: AnkoAsyncContext<MapMainActivity>) {
            bottomSheetDescription.element = URL(siteDescriptionUrl).readText()
            async.uiThread(ShowSiteDescription())
        }

        private inner class ShowSiteDescription : (MapMainActivity) -> Unit {
            override fun invoke(activity: MapMainActivity) {
                bottomViewDescription.text = bottomSheetDescription.element
                saveFile(bottomSheetDescription.element.toString(), "$bottomSheetID.txt")
            }
        }
    }

    /**
     * Opens a confirm dialog whose message depends on whether the item is currently a favorite.
     */
    private inner class FavoriteClickListener(private val bottomSheetID: Int,
                                              private val item: ToSeeDataCluster) : View.OnClickListener {
        override fun onClick(view: View) {
            val favoriteDialogBuilder = AlertDialog.Builder(this@MapMainActivity)

            favoriteDialogBuilder.setTitle("Favorite")
            // A value of 0 means the site is not a favorite, and any other value means it is.
            // FavoriteConfirmListener tests the item's current value too, so the prompt and the
            // action always agree.
            if (item.mFavorite == 0) {
                favoriteDialogBuilder.setMessage(getString(R.string.dialog_favorite_add))
            } else {
                favoriteDialogBuilder.setMessage(getString(R.string.dialog_favorite_remove))
            }
            // Only CONFIRM changes anything; the cancel listener's onClick is empty, and the
            // dialog closes after either button.
            favoriteDialogBuilder.setPositiveButton("CONFIRM", FavoriteConfirmListener())
            favoriteDialogBuilder.setNeutralButton("Cancel", FavoriteCancelListener)

            val dialog = favoriteDialogBuilder.create()
            dialog.show()
        }

        /**
         * Flips the favorite in four places: the database row, the cluster item's mFavorite, the
         * "spFavorite" preference keyed by site ID ("1" or "0"), and the sheet button's icon.
         */
        private inner class FavoriteConfirmListener : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                if (item.mFavorite == 0) {
                    addToFavorite(bottomSheetID)
                    item.mFavorite = 1
                    saveDataToSP("spFavorite", bottomSheetID.toString(), "1")
                    findViewById<FloatingActionButton>(R.id.bottom_favorite_button).setImageResource(R.drawable.ic_favorite_remove)
                } else {
                    removeFromFavorite(bottomSheetID)
                    item.mFavorite = 0
                    saveDataToSP("spFavorite", bottomSheetID.toString(), "0")
                    findViewById<FloatingActionButton>(R.id.bottom_favorite_button).setImageResource(R.drawable.ic_favorite_add)
                }
            }
        }
    }

    private object FavoriteCancelListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
        }
    }

    inner class BottomSheetStateCallback(private val filterButton: FloatingActionButton,
                                         private val startRecordButton: FloatingActionButton,
                                         private val shareButton: FloatingActionButton,
                                         private val menuButton: FloatingActionButton,
                                         private val stopRecordButton: FloatingActionButton) : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomView: View, state: Int) {
            when (state) {
                BottomSheetBehavior.STATE_HIDDEN -> {
                    filterButton.hide()
                    startRecordButton.hide()
                    shareButton.hide()
                    menuButton.show()

                    if (isRecordRoute) {
                        stopRecordButton.show()
                    } else {
                        stopRecordButton.hide()
                    }
                }
                else -> return
            }
        }

        override fun onSlide(p0: View, slideOffset: Float) {
        }
    }

    /**
     * On the background thread, it reads the whole response of the directions URL as text. It then
     * parses and draws the route on the UI thread, filling directionPath and drawing with the
     * options from drawDirection.
     */
    private inner class FetchDirection(private val url: String, private val directionPath: MutableList<List<LatLng>>,
                                       private val directionLineOptions: PolylineOptions,
                                       private val mode: String) : (AnkoAsyncContext<MapMainActivity>) -> Unit {
        override fun invoke(async: AnkoAsyncContext<MapMainActivity>) {
            // A network failure throws here, before any UI-thread work is posted.
            val result = URL(url).readText()
            async.uiThread(ShowDirection(result))
        }

        /**
         * Takes the first route and its first leg. It decodes each step's encoded polyline with
         * PolyUtil.decode, draws them, and shows the mode, the leg's distance and duration texts,
         * and the first warning (or "NA"). An empty routes array shows the not-available message.
         * A missing key makes getJSONArray or getJSONObject throw JSONException.
         */
        private inner class ShowDirection(private val result: String) : (MapMainActivity) -> Unit {
            override fun invoke(activity: MapMainActivity) {
                val jObject = JSONObject(result)
                val jsonArray = jObject.getJSONArray("routes")
                if (jsonArray.length() != 0) {
                    val routes = jsonArray.getJSONObject(0).getJSONArray("legs")
                    val steps = routes.getJSONObject(0).getJSONArray("steps")
                    val distance = routes.getJSONObject(0).getJSONObject("distance").getString("text")
                    val duration = routes.getJSONObject(0).getJSONObject("duration").getString("text")
                    val warnings = jsonArray.getJSONObject(0).getJSONArray("warnings")
                    val warningMsg = if (warnings.length() > 0) warnings.get(0).toString() else "NA"

                    // Each step adds one decoded list. A leg with 5 steps puts 5 lists into
                    // directionPath, each holding that step's points.
                    for (i in 0 until steps.length()) {
                        val polyline = steps.getJSONObject(i).getJSONObject("polyline")
                        val point = polyline.getString("points")
                        directionPath.add(PolyUtil.decode(point))
                    }

                    if (directionPath.size != 0) {
                        for (i in 0 until directionPath.size) {
                            // directionLineOptions is shared, and addAll appends, so the polyline
                            // for step i holds the points of steps 0 through i. Each polyline is
                            // kept in directionPolylines so the next getDirection call removes it.
                            directionPolylines.add(activity.mMap!!.addPolyline(directionLineOptions.addAll(directionPath[i])))
                        }
                        Toast.makeText(activity, "By $mode\n\nDistance: $distance\nDuration: $duration\n\nWarnings: $warningMsg",
                                Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(activity, "By $mode\nThe route is not available", Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(activity, "By $mode\nThe route is not available", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private object StartRecordDismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
        }
    }

    private object StopRecordDismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
        }
    }

    private class DismissDialogClickListener(private val alertDialog: AlertDialog) : View.OnClickListener {
        override fun onClick(view: View) {
            alertDialog.cancel()
        }
    }
}
