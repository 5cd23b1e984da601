// Stands in for the Maps SDK's SupportMapFragment (com.google.android.gms.maps), which needs a
// map renderer and Play services: it hosts an empty view and answers getMapAsync with one GoogleMap.
package com.google.android.gms.maps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

open class SupportMapFragment : Fragment() {
    private val map by lazy { GoogleMap(this) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context)

    /** The map exists with the fragment, so the callback is answered at once on the caller's thread. */
    fun getMapAsync(callback: OnMapReadyCallback) = callback.onMapReady(map)
}
