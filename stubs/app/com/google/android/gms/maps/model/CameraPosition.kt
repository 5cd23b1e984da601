// Stands in for the Maps SDK's CameraPosition (com.google.android.gms.maps.model): where the
// stand-in map's camera looks and at which zoom.
package com.google.android.gms.maps.model

class CameraPosition internal constructor(@JvmField val target: LatLng, @JvmField val zoom: Float)
