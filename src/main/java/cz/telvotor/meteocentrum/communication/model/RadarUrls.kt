package cz.telvotor.meteocentrum.communication.model

import com.google.gson.annotations.SerializedName

import org.joda.time.DateTime

/**
 * Radar frames in time order. Each url is a tile address template with {z}, {x} and {y}.
 */
data class RadarUrls(
    @SerializedName("frames")
    val frames: List<Frame>,
) {
    data class Frame(
        @SerializedName("time")
        val time: DateTime,
        @SerializedName("url")
        val url: String,
    )
}
