// Stand-in for the Google Play services LocationRequest: it only keeps the values set on it.
package com.google.android.gms.location

class LocationRequest {
    var interval: Long = 0
    var fastestInterval: Long = 0
    var smallestDisplacement: Float = 0f
    var priority: Int = PRIORITY_BALANCED_POWER_ACCURACY

    companion object {
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102
    }
}
