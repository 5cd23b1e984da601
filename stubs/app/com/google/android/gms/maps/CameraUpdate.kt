// Stands in for the Maps SDK's CameraUpdate and CameraUpdateFactory (com.google.android.gms.maps):
// an update is a change of the recorded camera position.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng

class CameraUpdate internal constructor(internal val change: (CameraPosition) -> CameraPosition)

object CameraUpdateFactory {
    @JvmStatic fun zoomIn() = CameraUpdate { CameraPosition(it.target, it.zoom + 1) }
    @JvmStatic fun zoomOut() = CameraUpdate { CameraPosition(it.target, it.zoom - 1) }
    @JvmStatic fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate { CameraPosition(latLng, zoom) }
}
