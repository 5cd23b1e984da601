// Stands in for the Maps SDK's OnMapReadyCallback (com.google.android.gms.maps).
package com.google.android.gms.maps

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}
