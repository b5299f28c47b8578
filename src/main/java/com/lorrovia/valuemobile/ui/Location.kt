package com.lorrovia.valuemobile.ui

import android.app.Activity
import android.content.pm.PackageManager

import com.lorrovia.valuemobile.data.MY_PERMISSIONS_REQUEST_LOCATION
import com.lorrovia.valuemobile.data.checkLocationPermission
import com.lorrovia.valuemobile.data.configLocationUpdates
import com.lorrovia.valuemobile.data.startLocationUpdates
import com.lorrovia.valuemobile.data.stopLocationUpdates
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

/**
 * Fused location updates for an activity, each result handed to the listener. The activity
 * forwards its permission result to onRequestPermissionsResult.
 */
class Location(private val activity: Activity, private val listener: LocationListener) {

    private val fusedLocationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(activity)

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            listener.locationResponse(locationResult)
        }
    }

    /**
     * Asks for the location permission; updates start now if it is granted, otherwise once the
     * permission result grants it.
     */
    fun initializeLocation() {
        if (checkLocationPermission(activity, activity))
            startUpdateLocation()
    }

    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        if (requestCode == MY_PERMISSIONS_REQUEST_LOCATION &&
            grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            startUpdateLocation()
    }

    fun stopUpdateLocation() {
        stopLocationUpdates(fusedLocationClient, locationCallback)
    }

    private fun startUpdateLocation() {
        // Sets the location request the updates use.
        configLocationUpdates(activity, activity)
        startLocationUpdates(fusedLocationClient, locationCallback)
    }
}
