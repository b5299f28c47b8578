// Stand-in for the Google Play services LocationCallback (location from Android's LocationManager).
package com.google.android.gms.location

abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult) {}
}
