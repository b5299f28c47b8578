// Stand-in for the Google Play services CameraPosition (the map draws nothing).
package com.google.android.gms.maps.model

class CameraPosition(val target: LatLng)
