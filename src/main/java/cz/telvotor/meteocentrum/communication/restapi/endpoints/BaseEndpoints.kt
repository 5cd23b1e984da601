/*
 * Declares the Retrofit calls to the weather API: radar image URLs, place search by text prefix,
 * forecasts for a coordinate or a place id, the nearest place to a coordinate, and sending a token
 * with a location. Every call that takes a language defaults it to requestLanguage, and both
 * forecast calls default to metric units and all sections.
 */
package cz.telvotor.meteocentrum.communication.restapi.endpoints

import cz.telvotor.meteocentrum.communication.model.Place
import cz.telvotor.meteocentrum.communication.model.RadarUrls
import cz.telvotor.meteocentrum.communication.model.Weather
import cz.telvotor.meteocentrum.communication.requestLanguage
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface BaseEndpoints {

    @GET("radar")
    fun radar(): Call<RadarUrls>


    @GET("find_places_prefix")
    fun findPlacesPrefix(@Query("text") text: String,
                         @Query("language") language: String = requestLanguage
    ): Call<ArrayList<Place>>

    @GET("point")
    fun point(@Query("lat") lat: Double,
              @Query("lon") lon: Double,
              @Query("language") language: String = requestLanguage,
              @Query("units") units: String = "metric",
              @Query("sections") sections: String = "all"
    ): Call<Weather>

    /**
     * Hits the same point endpoint as the coordinate overload, but selects the place by its
     * place_id query parameter instead of lat and lon.
     */
    @GET("point")
    fun point(@Query("place_id") placeId: String,
              @Query("language") language: String = requestLanguage,
              @Query("units") units: String = "metric",
              @Query("sections") sections: String = "all"
    ): Call<Weather>


    @GET("nearest_place")
    fun findNearestPlaceByLocation(@Query("lat") lat: Double,
                                   @Query("lon") lon: Double,
                                   @Query("language") language: String = requestLanguage
    ): Call<Place?>

    /**
     * Sends the token together with the coordinates to receive_token; the call is typed Unit, so
     * no response model is produced.
     */
    @GET("receive_token")
    fun updateLocation(@Query("lat") lat: Double,
                       @Query("lon") lon: Double,
                       @Query("token") token: String,
                       @Query("language") language: String = requestLanguage
    ): Call<Unit>

}
