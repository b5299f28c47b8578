// Stand-in for the Google Play services SupportMapFragment: it shows a plain, empty view.
package com.google.android.gms.maps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

class SupportMapFragment : Fragment() {

    private val map = GoogleMap()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = View(inflater.context)

    /** Hands [callback] this fragment's map at once; every call gets the same map. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        callback.onMapReady(map)
    }
}
