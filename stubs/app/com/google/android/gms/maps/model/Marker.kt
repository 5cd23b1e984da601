// Stands in for the Maps SDK's MarkerOptions and Marker (com.google.android.gms.maps.model): a
// marker records its position and title; remove() takes it off the stand-in map's markers.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class MarkerOptions {
    internal var position: LatLng? = null
    internal var title: String? = null

    fun position(latLng: LatLng) = apply { position = latLng }
    fun title(title: String?) = apply { this.title = title }
}

class Marker internal constructor(private val map: GoogleMap, options: MarkerOptions) {
    val position = options.position!!
    val title = options.title

    fun remove() {
        map.markers.remove(this)
    }
}
