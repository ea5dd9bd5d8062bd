/*
 * While a route is recorded, the map starts this service, and it relays GPS fixes as local
 * broadcasts. onCreate fetches the LocationManager, which the start command and onDestroy both
 * depend on. Each start command registers the single listener. onDestroy removes it again.
 */
package com.selrotor.alphatravel.portugal.services

import android.app.Service
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * While started, takes location updates from the GPS and sends each one as a local broadcast,
 * the latitude and longitude as strings. The updates stop when the service is destroyed.
 */
class ServiceLocationMonitoring : Service() {

    companion object {
        /**
         * Receivers must register for this exact action. The broadcast is local, so only this
         * app's receivers get it.
         */
        const val ACTION_LOCATION_BROADCAST = "com.selrotor.alphatravel.portugal.LOCATION_BROADCAST"
        const val EXTRA_LATITUDE = "extra_latitude"
        const val EXTRA_LONGITUDE = "extra_longitude"
    }

    private lateinit var locationManager: LocationManager

    private val locationListener = LocationListener { location: Location ->
        val intent = Intent(ACTION_LOCATION_BROADCAST)
        // Both values go in as strings, not doubles. A receiver must read them with getStringExtra
        // and parse them.
        intent.putExtra(EXTRA_LATITUDE, location.latitude.toString())
        intent.putExtra(EXTRA_LONGITUDE, location.longitude.toString())
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    override fun onCreate() {
        super.onCreate()
        locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // Fixes come at most every 2000 ms and only after 5 m of movement. Without the
            // location permission, the SecurityException is printed and the service runs on with
            // no updates. A repeated start reuses the same listener, and LocationManager replaces
            // that listener's earlier request.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000L, 5f, locationListener)
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
        // START_STICKY lets the system recreate the service after it is killed and call this again
        // with a null intent. The intent is never read here.
        return START_STICKY
    }

    override fun onDestroy() {
        // This relies on onCreate having set the lateinit locationManager.
        locationManager.removeUpdates(locationListener)
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }
}
