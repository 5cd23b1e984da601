package cz.telvotor.meteocentrum.communication.model

import android.location.Location

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * A place as the API returns it. Equality is by value, so favourites can be found with contains.
 * location is built from lat/lon on each read and is null when the place has no coordinates.
 */
data class Place(
    @SerializedName("place_id")
    val placeId: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("adm_area1")
    val admArea1: String? = null,
    @SerializedName("adm_area2")
    val admArea2: String? = null,
    @SerializedName("country")
    val country: String? = null,
    @SerializedName("lat")
    val lat: Double? = null,
    @SerializedName("lon")
    val lon: Double? = null,
) : Serializable {
    val location: Location?
        get() = if (lat == null || lon == null) null else Location("place").also {
            it.latitude = lat
            it.longitude = lon
        }
}
