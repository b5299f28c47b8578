// Stand-in for the Google Play services LocationResult (location from Android's LocationManager).
package com.google.android.gms.location

import android.location.Location

class LocationResult private constructor(val locations: List<Location>) {

    /** The newest of [locations], which is never empty. */
    val lastLocation: Location
        get() = locations[locations.size - 1]

    companion object {
        @JvmStatic
        fun create(locations: List<Location>): LocationResult = LocationResult(locations.toList())
    }
}
