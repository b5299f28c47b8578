// Stand-in for the Google Play services FusedLocationProviderClient: location comes from Android's LocationManager.
package com.google.android.gms.location

import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper

import com.google.android.gms.tasks.Task

class FusedLocationProviderClient(activity: Activity) {

    private val locationManager =
        activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = HashMap<LocationCallback, android.location.LocationListener>()

    /**
     * The most recent last known location of the GPS, network and fused providers, or null when
     * none has one; the task fails when the location permission is missing.
     */
    val lastLocation: Task<Location?>
        get() = try {
            Task(PROVIDERS.filter { it in locationManager.allProviders }
                .mapNotNull { locationManager.getLastKnownLocation(it) }
                .maxByOrNull { it.time }, null)
        } catch (e: SecurityException) {
            Task(null, e)
        }

    /**
     * Listens on the enabled GPS, network and fused providers, at most once per fastestInterval
     * and smallestDisplacement, and hands each location to [callback] on [looper] (the calling
     * thread's when null). A second request with the same callback replaces the first.
     */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?) {
        removeLocationUpdates(callback)
        val listener = android.location.LocationListener { location ->
            callback.onLocationResult(LocationResult.create(listOf(location)))
        }
        listeners[callback] = listener
        for (provider in locationManager.getProviders(true).filter { it in PROVIDERS }) {
            locationManager.requestLocationUpdates(
                provider,
                request.fastestInterval,
                request.smallestDisplacement,
                listener,
                looper ?: Looper.myLooper() ?: Looper.getMainLooper()
            )
        }
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
    }

    private companion object {
        val PROVIDERS = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, "fused")
    }
}
