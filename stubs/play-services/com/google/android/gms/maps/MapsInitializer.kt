// Stand-in for the Google Play services MapsInitializer: the map draws nothing, so there is nothing to set up.
package com.google.android.gms.maps

import android.content.Context

object MapsInitializer {
    @JvmStatic
    fun initialize(context: Context) {
    }
}
