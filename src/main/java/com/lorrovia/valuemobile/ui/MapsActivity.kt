/*
 * Shows a Google map with a fixed marker and a marker at the device's reported position. The map
 * arrives asynchronously through onMapReady, and location results arrive through the listener
 * passed to Location. Because either can come first, results that arrive before the map is stored
 * are dropped. The activity forwards permission results to Location, starts location updates in
 * onStart and stops them in onStop.
 */
package com.lorrovia.valuemobile.ui

import android.Manifest
import android.content.Context
import android.location.LocationManager
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.lorrovia.valuemobile.R
import com.lorrovia.valuemobile.data.showErrorDialog
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

class MapsActivity : AppCompatActivity(), OnMapReadyCallback {

    /**
     * Set only in onMapReady; reading it earlier throws, which is why the listener checks
     * isInitialized.
     */
    private lateinit var mMap: GoogleMap
    private lateinit var mLocationManager: LocationManager

    val permissions = arrayOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    /**
     * Nullable because it is built inside the try in onCreate; if that fails it stays null and the
     * ?. calls below do nothing.
     */
    var location: Location? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps)

        try {

            val mapFragment = supportFragmentManager
                .findFragmentById(R.id.map) as SupportMapFragment
            // Delivers the map later to onMapReady, so location results may arrive before mMap
            // exists.
            mapFragment.getMapAsync(this)

            location = Location(this, object : LocationListener {
                override fun locationResponse(locationResult: LocationResult) {
                    // A result that comes before onMapReady has no map to show it on.
                    if (!::mMap.isInitialized) return
                    // Clearing first means each result leaves only the fixed marker and the newest
                    // "Me" marker, instead of piling up old ones.
                    mMap.clear()
                    val myLocation =
                        LatLng(locationResult.lastLocation.latitude, locationResult.lastLocation.longitude)
                    MapsInitializer.initialize(this@MapsActivity)
                    mMap.mapType = GoogleMap.MAP_TYPE_NORMAL
                    // A constant coordinate, re-added unchanged on every result.
                    val lastLocation = LatLng(-26.195246, 28.034088)
                    mMap.addMarker(MarkerOptions().position(lastLocation).title("Marker in Johannesburg"))
                    mMap.addMarker(MarkerOptions().position(myLocation).title("Me"))
                    // The camera follows the newest position and keeps the current zoom.
                    mMap.moveCamera(CameraUpdateFactory.newLatLng(myLocation))
                }
            })

            mLocationManager =
                getSystemService(Context.LOCATION_SERVICE) as LocationManager
        } catch (e: Exception) {
            // Any setup failure is shown in a dialog and the activity stays open.
            showErrorDialog(this, "Location Error", e.message)
        }

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only the request code and grant results are passed on.
        location?.onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onStart() {
        super.onStart()
        // Starting here and stopping in onStop ties updates to when the activity is visible.
        location?.initializeLocation()
    }

    override fun onStop() {
        super.onStop()
        location?.stopUpdateLocation()
    }

    override fun onMapReady(googleMap: GoogleMap) {
        try {
            mMap = googleMap
        } catch (e: Exception) {
            System.out.print(e.message)
        }
    }


}
