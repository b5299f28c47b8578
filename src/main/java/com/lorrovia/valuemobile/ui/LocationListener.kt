/*
 * Callback interface that hands a location result to its implementer.
 */
package com.lorrovia.valuemobile.ui

import com.google.android.gms.location.LocationResult

interface LocationListener {
    fun locationResponse(locationResult: LocationResult)
}
