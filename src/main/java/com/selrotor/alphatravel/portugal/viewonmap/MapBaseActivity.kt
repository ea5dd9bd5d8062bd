/*
 * Base map screen that subclasses extend by implementing startMap. It inflates a fixed layout with
 * a map fragment, requests the map asynchronously and calls startMap once the first map arrives.
 * It also restores and saves nine category filter checkboxes, fetches the last known location when
 * fine location permission is granted, and writes the camera's target and zoom to a named
 * preferences file on pause and stop. An interstitial ad is loaded at creation and may be shown
 * when the user backs out. In onCreate the layout must be set before the map fragment and
 * checkboxes are looked up.
 */
package com.selrotor.alphatravel.portugal.viewonmap

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.OnSuccessListener
import com.selrotor.alphatravel.portugal.R
import java.util.Random

abstract class MapBaseActivity : FragmentActivity(), OnMapReadyCallback {

    companion object {
        /**
         * Request code sent with the permission request so that a result handler can tell this
         * request apart.
         */
        const val LOCATION_PERMISSION_REQUEST_CODE = 1
    }

    lateinit var mInterstitialAd: InterstitialAd
    /**
     * Null until the first onMapReady. Only this class assigns it, and once set it is never
     * replaced, so subclasses can rely on it from startMap onward.
     */
    var mMap: GoogleMap? = null
        private set

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Assigned only when the location task succeeds with a non-null fix. Reading it before then
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var lastLocation: Location

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //interstitial ad init
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        // Loading starts here so the ad has the whole life of the screen to finish before
        // onBackPressed checks isLoaded.
        mInterstitialAd.loadAd(AdRequest.Builder().build())

        // Must come before setUpMap and the findViewById calls, because they look up views in this
        // layout.
        setContentView(getLayoutId())

        setUpMap()
        // Without the permission, the explanatory dialog is shown first, and the system request is
        // made only if the user taps its allow button.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            showPermissionAlert()
        } else {
            fineLocationPermission()
        }


        //checkbox filter init
        val cboxFilterFavorite: CheckBox = findViewById(R.id.cbox_filter_favorite)
        // Each checkbox is keyed by its visible text and is unchecked when nothing is saved. Two
        // boxes with the same text would share one stored value, and a label whose text changes
        // would read a different key.
        cboxFilterFavorite.isChecked = loadCheckBox(cboxFilterFavorite.text.toString())
        // The click listener runs after the box has toggled, so isChecked is the new state, and
        // that is what gets saved.
        findViewById<CheckBox>(R.id.cbox_filter_favorite).setOnClickListener {
            saveCheckbox(cboxFilterFavorite.text.toString(), cboxFilterFavorite.isChecked)
        }

        val cboxFilterHistorical: CheckBox = findViewById(R.id.cbox_filter_historical)
        cboxFilterHistorical.isChecked = loadCheckBox(cboxFilterHistorical.text.toString())
        findViewById<CheckBox>(R.id.cbox_filter_historical).setOnClickListener {
            saveCheckbox(cboxFilterHistorical.text.toString(), cboxFilterHistorical.isChecked)
        }

        val cboxFilterMuseum: CheckBox = findViewById(R.id.cbox_filter_museum)
        cboxFilterMuseum.isChecked = loadCheckBox(cboxFilterMuseum.text.toString())
        findViewById<CheckBox>(R.id.cbox_filter_museum).setOnClickListener {
            saveCheckbox(cboxFilterMuseum.text.toString(), cboxFilterMuseum.isChecked)
        }

        val cboxFilterNature: CheckBox = findViewById(R.id.cbox_filter_nature)
        cboxFilterNature.isChecked = loadCheckBox(cboxFilterNature.text.toString())
        findViewById<CheckBox>(R.id.cbox_filter_nature).setOnClickListener {
            saveCheckbox(cboxFilterNature.text.toString(), cboxFilterNature.isChecked)
        }

        val cboxFilterReligion: CheckBox = findViewById(R.id.cbox_filter_religion)
        cboxFilterReligion.isChecked = loadCheckBox(cboxFilterReligion.text.toString())
        findViewById<CheckBox>(R.id.cbox_filter_religion).setOnClickListener {
            saveCheckbox(cboxFilterReligion.text.toString(), cboxFilterReligion.isChecked)
        }

        val cboxFilterPublic: CheckBox = findViewById(R.id.cbox_filter_public)
        cboxFilterPublic.isChecked = loadCheckBox(cboxFilterPublic.text.toString())
        findViewById<CheckBox>(R.id.cbox_filter_public).setOnClickListener {
            saveCheckbox(cboxFilterPublic.text.toString(), cboxFilterPublic.isChecked)
        }

        val cboxFilterSculpture: CheckBox = findViewById(R.id.cbox_filter_sculpture)
        cboxFilterSculpture.isChecked = loadCheckBox(cboxFilterSculpture.text.toString())
        findViewById<CheckBox>(R.id.cbox_filter_sculpture).setOnClickListener {
            saveCheckbox(cboxFilterSculpture.text.toString(), cboxFilterSculpture.isChecked)
        }

        val cboxFilterStructure: CheckBox = findViewById(R.id.cbox_filter_structure)
        cboxFilterStructure.isChecked = loadCheckBox(cboxFilterStructure.text.toString())
        findViewById<CheckBox>(R.id.cbox_filter_structure).setOnClickListener {
            saveCheckbox(cboxFilterStructure.text.toString(), cboxFilterStructure.isChecked)
        }

        val cboxFilterViewpoint: CheckBox = findViewById(R.id.cbox_filter_viewpoint)
        cboxFilterViewpoint.isChecked = loadCheckBox(cboxFilterViewpoint.text.toString())
        findViewById<CheckBox>(R.id.cbox_filter_viewpoint).setOnClickListener {
            saveCheckbox(cboxFilterViewpoint.text.toString(), cboxFilterViewpoint.isChecked)
        }
    }

    private fun setUpMap() {
        // The cast throws if the layout has no SupportMapFragment with this id.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.cluster_map) as SupportMapFragment
        // setUpMap runs on every resume as well as on create, so this callback can arrive more
        // than once. onMapReady ignores all but the first.
        mapFragment.getMapAsync(this)
        // Fetched on each setUpMap rather than once, so a resume after the permission is granted
        // can still pick up a location.
        getCurrentLocation()
    }


    override fun onResume() {
        super.onResume()
        setUpMap()
    }

    /**
     * Hook for subclasses, called exactly once per activity instance, right after mMap is set.
     */
    protected abstract fun startMap()

    private fun fineLocationPermission() {

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_PERMISSION_REQUEST_CODE)
        }

    }

    private fun getCurrentLocation() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
            // Binding the listener to this activity removes it when the activity stops, so a late
            // result never reaches a stopped screen.
            fusedLocationClient.lastLocation.addOnSuccessListener(this, OnSuccessListener<Location> { location: Location? ->
                if (location != null) {
                    lastLocation = location
                }
            })
        }
    }

    fun getLayoutId(): Int {
        return R.layout.activity_map_main
    }

    private fun saveCheckbox(checkBoxName: String, checkedValue: Boolean) {
        // getPreferences is scoped to the activity class, so each subclass keeps its own filter
        // states. apply writes in the background.
        val savedCheckBox: SharedPreferences = getPreferences(MODE_PRIVATE)
        val editor: SharedPreferences.Editor = savedCheckBox.edit()
        editor.putBoolean(checkBoxName, checkedValue)
        editor.apply()
    }

    private fun loadCheckBox(checkBoxName: String): Boolean {
        val savedCheckBox: SharedPreferences = getPreferences(MODE_PRIVATE)
        return savedCheckBox.getBoolean(checkBoxName, false)
    }

    private fun saveDataToSP(spName: String, key: String, value: String) {
        val sharedPreferences: SharedPreferences = getSharedPreferences(spName, Context.MODE_PRIVATE)
        val sharedPreferencesEditor: SharedPreferences.Editor = sharedPreferences.edit()
        sharedPreferencesEditor.putString(key, value)
        // commit writes synchronously, so each camera value is stored before onPause or onStop
        // returns.
        sharedPreferencesEditor.commit()
    }

    private fun getDataFromSP(spName: String, key: String): String? {
        val sharedPreferences: SharedPreferences = getSharedPreferences(spName, Context.MODE_PRIVATE)
        // Returns null when the key has never been written, which is what onPause tests for.
        return sharedPreferences.getString(key, null)
    }

    override fun onMapReady(map: GoogleMap) {

        // The map is already set after the first callback. Returning here keeps startMap from
        // running again when setUpMap is repeated on resume.
        if (mMap != null) {
            return
        }
        mMap = map
        startMap()
    }

    override fun onStop() {
        super.onStop()
        // Saves whenever the map exists. When a "lat" entry already exists, onPause has just
        // written the same values, so they are stored twice in a row.
        saveCameraLatLng()
    }

    override fun onPause() {
        super.onPause()
        // An existing "lat" entry means a camera position was saved before. Only then is it
        // refreshed on pause, while onStop saves it whenever the map is ready.
        if (getDataFromSP("spCameraPosition", "lat") != null) {
            saveCameraLatLng()
        }
    }

    private fun saveCameraLatLng() {
        // Before onMapReady there is no map, so no camera position to save.
        if (mMap == null) return
        val zoom: Float = mMap!!.cameraPosition.zoom
        val target: LatLng = mMap!!.cameraPosition.target
        val lat: Double = target.latitude
        val lng: Double = target.longitude
        saveDataToSP("spCameraPosition", "lat", lat.toString())
        saveDataToSP("spCameraPosition", "lng", lng.toString())
        // The three values are written as separate commits, one after another, all as strings that
        // must be parsed back to numbers when read.
        saveDataToSP("spCameraPosition", "zoom", zoom.toString())
    }

    override fun onBackPressed() {

        // nextInt(10) + 1 gives 1 to 10, so draws of 6 to 10 (half of them) try to show the ad.
        if (Random().nextInt(10) + 1 > 5) {
            if (mInterstitialAd.isLoaded) {
                mInterstitialAd.show()
            } else {
                Log.d("TAG", "The interstitial wasn't loaded yet.")
            }
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.")
        }
        // The activity finishes whether or not the ad was shown.
        finish()
    }

    private fun showPermissionAlert() {

        val builder = AlertDialog.Builder(this)
        // Inflated without a parent because the dialog becomes its container.
        val view = View.inflate(this, R.layout.alert_dialog, null)
        builder.setView(view)

        val title = view.findViewById<TextView>(R.id.title_alert)
        title.setText(R.string.disclose)

        val body = view.findViewById<TextView>(R.id.text_alert)
        body.setText(R.string.dialog_permission)

        val allowButton = view.findViewById<Button>(R.id.button_confirm)
        val notAllowButton = view.findViewById<Button>(R.id.button_cancel)

        // The dialog is created and shown before the button listeners are attached. Both buttons
        // close it with cancel.
        val permissionDialog = builder.create()
        permissionDialog.show()

        allowButton.setOnClickListener {
            // Only asks the system for the permission. The location is fetched later by
            // getCurrentLocation, once a following resume finds the permission granted.
            fineLocationPermission()
            permissionDialog.cancel()
        }


        notAllowButton.setOnClickListener {
            permissionDialog.cancel()
        }
    }


}
