// Stand-in for the weather API server that BaseEndpoints calls: a loopback HTTP server answering each
// endpoint from its request (place or coordinates) and the current time, through a small weather model
// that is smooth in place and time, over the place list below.
package cz.telvotor.stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.Normalizer
import java.time.Instant
import java.time.ZoneOffset
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.math.*

class WeatherApiServer private constructor() {
    data class Token(val lat: Double, val lon: Double, val token: String)

    /** Every receive_token call, oldest first. */
    val tokens = CopyOnWriteArrayList<Token>()
    private val pool = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${http.address.port}/"

    init {
        http.executor = pool
        http.createContext("/") { ex -> try { handle(ex) } catch (e: Exception) { send(ex, 500, mapOf("detail" to e.toString())) } }
        http.start()
    }

    fun stop() {
        http.stop(0)
        pool.shutdown()
    }

    private fun handle(ex: HttpExchange) {
        val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val lat = q["lat"]?.toDoubleOrNull()
        val lon = q["lon"]?.toDoubleOrNull()
        val path = ex.requestURI.path.removePrefix("/")
        val now = System.currentTimeMillis()
        if (path.startsWith("tile/")) return tile(ex, path.removeSuffix(".png").split('/').drop(1).map { it.toInt() })
        val id = q["place_id"]
        val (code, body) = when {
            path == "point" && id != null -> places.find { it["place_id"] == id }
                ?.let { 200 to weather(it["lat"] as Double, it["lon"] as Double, now) }
                ?: (400 to mapOf("detail" to "Place ID $id does not exist"))
            path == "find_places_prefix" -> 200 to places.filter { fold(it["name"] as String).startsWith(fold(q["text"].orEmpty())) }
            path == "radar" -> 200 to mapOf("frames" to (-12..6).map {
                val t = now / 600_000 * 600_000 + it * 600_000L
                mapOf("time" to Instant.ofEpochMilli(t).toString(), "url" to "${url}tile/${t / 60_000}/{z}/{x}/{y}.png")
            })
            path !in setOf("point", "nearest_place", "receive_token") -> 404 to mapOf("detail" to "Not found")
            lat == null || lon == null -> 400 to mapOf("detail" to "lat and lon required")
            path == "point" -> 200 to weather(lat, lon, now)
            path == "nearest_place" -> 200 to places.minBy {
                val a = Math.toRadians(it["lat"] as Double); val b = Math.toRadians(lat)
                acos((sin(a) * sin(b) + cos(a) * cos(b) * cos(Math.toRadians(it["lon"] as Double - lon))).coerceIn(-1.0, 1.0))
            }
            q["token"] == null -> 400 to mapOf("detail" to "token required")
            else -> 200 to mapOf("status" to "ok").also { tokens += Token(lat, lon, q["token"]!!) }
        }
        send(ex, code, body)
    }

    private fun send(ex: HttpExchange, code: Int, body: Any) {
        val bytes = Gson().toJson(body).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** A 256 px radar tile of z/x/y at the frame's minute: the model's precipitation, coloured by rate. */
    private fun tile(ex: HttpExchange, p: List<Int>) {
        val (minute, z, x, y) = p
        val n = 1 shl z
        val image = BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB)
        for (py in 0 until 256) for (px in 0 until 256) {
            val lon = (x + px / 256.0) / n * 360 - 180
            val lat = Math.toDegrees(atan(sinh(PI * (1 - 2 * (y + py / 256.0) / n))))
            val rate = Sample(lat, lon, minute * 60_000L).rain
            if (rate > 0) image.setRGB(px, py, when { rate < 1 -> 0xA066CCFF; rate < 2 -> 0xB01E64FF; rate < 3 -> 0xC0FFD200; else -> 0xD0FF2020 }.toInt())
        }
        ex.responseHeaders.add("Content-Type", "image/png")
        ex.sendResponseHeaders(200, 0)
        ex.responseBody.use { ImageIO.write(image, "png", it) }
    }

    /** The model's state at a point and instant; every value follows from lat, lon and time. */
    private class Sample(val lat: Double, val lon: Double, val ms: Long) {
        val th = ms / 3.6e6
        val year = 2 * PI * (th / 24 % 365.25 + 10) / 365.25
        val decl = Math.toRadians(-23.44 * cos(year))
        val solarHour = ((th + lon / 15) % 24 + 24) % 24
        val night = sin(Math.toRadians(lat)) * sin(decl) +
            cos(Math.toRadians(lat)) * cos(decl) * cos(Math.toRadians(15 * (solarHour - 12))) < 0
        val cloud = (0.5 + 0.3 * sin(lat * 0.9 + lon * 0.35 + th * 0.21) + 0.2 * sin(lon * 0.6 - lat * 0.2 - th * 0.13)).coerceIn(0.0, 1.0)
        val rain = (max(0.0, cloud - 0.68) * 12).r1()
        val temp = (28 - 0.4 * abs(lat) - sign(lat) * abs(lat) / 5 * cos(year) + 5 * sin(2 * PI * (solarHour - 9) / 24) - 6 * (cloud - 0.5)).r1()
        val wind = (max(0.0, (abs(lat) - 30) / 4) + 1 + 1.5 * (1 + sin(lon * 0.5 + lat * 0.3 + th * 0.3))).r1()
        val gusts = (wind * 1.4).r1()
        val angle = ((lon * 7 + lat * 3 + th * 4) % 360 + 360) % 360
        val humidity = (40 + 55 * cloud).r1()
        val feelsLike = (if (temp < 10) temp - wind * 0.6 else if (temp > 24) temp + (humidity - 40) / 15 else temp).r1()
        val type = if (rain == 0.0) "none" else if (temp < 1) "snow" else "rain"
        val probability = ((cloud - 0.55) * 300).coerceIn(0.0, 100.0).roundToInt().toDouble()
        val state = when {
            rain > 2.5 && temp > 15 -> if (night) "Thunderstorm" to 33 else "Thunderstorm" to 14
            type == "snow" -> if (night) "Snow" to 34 else "Snow" to 17
            rain > 0 -> if (night) "Rain" to 32 else if (rain < 1) "Light rain" to 10 else "Rain" to 11
            cloud < 0.2 -> if (night) "Clear" to 26 else "Sunny" to 2
            cloud < 0.4 -> if (night) "Mostly clear" to 27 else "Mostly sunny" to 3
            cloud < 0.6 -> if (night) "Partly cloudy" to 28 else "Partly sunny" to 4
            cloud < 0.8 -> if (night) "Cloudy" to 29 else "Cloudy" to 6
            else -> if (night) "Overcast" to 31 else "Overcast" to 7
        }
        val windJson = mapOf("speed" to wind, "gusts" to gusts, "angle" to angle.r1(), "dir" to compass[(angle / 22.5).roundToInt() % 16])
    }

    companion object {
        @JvmStatic
        fun start() = WeatherApiServer()

        private val compass = "N NNE NE ENE E ESE SE SSE S SSW SW WSW W WNW NW NNW".split(' ')
        private val activities = listOf("hiking" to 15, "jogging" to 12, "cycling" to 18, "sailing" to 20,
            "golf" to 20, "beach" to 28, "barbecue" to 22, "fishing" to 16)

        /** Place id, name, region, district, country, lat, lon. */
        private val places = """
            prague|Prague|Prague|Prague|Czech Republic|50.088|14.4208
            brno|Brno|South Moravian Region|Brno-City District|Czech Republic|49.1952|16.608
            ostrava|Ostrava|Moravian-Silesian Region|Ostrava-City District|Czech Republic|49.8347|18.282
            plzen|Plzeň|Plzeň Region|Plzeň-City District|Czech Republic|49.7475|13.3776
            olomouc|Olomouc|Olomouc Region|Olomouc District|Czech Republic|49.5955|17.2518
            liberec|Liberec|Liberec Region|Liberec District|Czech Republic|50.7671|15.0562
            ceske-budejovice|České Budějovice|South Bohemian Region|České Budějovice District|Czech Republic|48.9745|14.4743
            hradec-kralove|Hradec Králové|Hradec Králové Region|Hradec Králové District|Czech Republic|50.2092|15.8328
            pardubice|Pardubice|Pardubice Region|Pardubice District|Czech Republic|50.0343|15.7812
            zlin|Zlín|Zlín Region|Zlín District|Czech Republic|49.2265|17.6707
            bratislava|Bratislava|Bratislava Region|Bratislava I District|Slovakia|48.1482|17.1067
            vienna|Vienna|Vienna|Vienna|Austria|48.2085|16.3721
            berlin|Berlin|Berlin|Berlin|Germany|52.5244|13.4105
            london|London|England|Greater London|United Kingdom|51.5085|-0.1257
            paris|Paris|Île-de-France|Paris|France|48.8534|2.3488
            new-york|New York|New York|New York County|United States|40.7143|-74.006
            tromso|Tromsø|Troms og Finnmark|Tromsø|Norway|69.6496|18.956
            sydney|Sydney|New South Wales|Sydney|Australia|-33.8679|151.2073
            singapore|Singapore|Central Singapore|Singapore|Singapore|1.2897|103.8501
        """.trimIndent().lines().map { line ->
            val f = line.split('|')
            listOf("place_id", "name", "adm_area1", "adm_area2", "country").zip(f).toMap() +
                mapOf("lat" to f[5].toDouble(), "lon" to f[6].toDouble())
        }

        private fun fold(s: String) = Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()
        private fun Double.r1() = (this * 10).roundToInt() / 10.0

        /**
         * The point answer: current state, 168 hours from this hour, 121 minutes from this minute,
         * 7 local days, and a strong-wind warning when gusts reach 15 m/s within 48 hours.
         */
        private fun weather(lat: Double, lon: Double, now: Long): Map<String, Any?> {
            val offset = (lon / 15).roundToInt()
            val zone = ZoneOffset.ofHours(offset)
            fun iso(ms: Long) = Instant.ofEpochMilli(ms).atOffset(zone).toString()
            fun at(ms: Long) = Sample(lat, lon, ms)
            val current = at(now)
            val hours = (0 until 168).map { at(now / 3_600_000 * 3_600_000 + it * 3_600_000L) }
            val minutes = (0..120).map { at(now / 60_000 * 60_000 + it * 60_000L) }
            val wet = minutes.map { it.rain > 0 }
            val today = Math.floorDiv(now + offset * 3_600_000L, 86_400_000L) * 86_400_000L - offset * 3_600_000L
            return mapOf(
                "utc_offset" to offset,
                "units" to "metric",
                "current" to mapOf("weather" to current.state.first, "icon" to current.state.second, "temperature" to current.temp,
                    "feels_like" to current.feelsLike, "wind" to current.windJson, "humidity" to current.humidity,
                    "pressure" to (1013 + 12 * sin(lat * 0.2 + current.th * 0.05) - 10 * (current.cloud - 0.5)).r1()),
                "warning" to hours.take(48).indexOfFirst { it.gusts >= 15 }.takeIf { it >= 0 }?.let { first ->
                    val end = hours.drop(first).indexOfFirst { it.gusts < 15 }.let { if (it < 0) hours.size else first + it }
                    val max = hours.subList(first, end).maxOf { it.gusts }
                    mapOf("description" to "Strong wind, gusts up to ${max.roundToInt()} m/s", "starts" to iso(hours[first].ms),
                        "ends" to iso(hours[end - 1].ms + 3_600_000), "severity" to if (max < 20) "minor" else if (max < 25) "moderate" else "severe")
                },
                "minutely" to mapOf(
                    "summary" to when {
                        wet.none { it } -> "No precipitation in the next two hours"
                        wet.all { it } -> "Precipitation for the next two hours"
                        wet[0] -> "Precipitation ending in ${wet.indexOf(false)} min"
                        else -> "Precipitation starting in ${wet.indexOf(true)} min"
                    },
                    "data" to minutes.map { mapOf("date" to iso(it.ms), "precipitation" to it.rain, "type" to it.type) }),
                "hourly" to mapOf("data" to hours.map {
                    mapOf("date" to iso(it.ms), "weather" to it.state.first, "icon" to it.state.second, "temperature" to it.temp,
                        "feels_like" to it.feelsLike, "wind" to it.windJson,
                        "precipitation" to mapOf("total" to it.rain, "type" to it.type), "probability" to mapOf("precipitation" to it.probability))
                }),
                "daily" to mapOf("data" to (0 until 7).map { d ->
                    val start = today + d * 86_400_000L
                    val day = (0 until 24).map { at(start + it * 3_600_000L) }
                    val (morning, afternoon) = day[9] to day[15]
                    // Hour angle of sunrise; beyond ±1 the sun stays up or down all day.
                    val cosW = -tan(Math.toRadians(lat)) * tan(day[12].decl)
                    val noon = 12 + offset - lon / 15
                    fun sun(sign: Int) = if (abs(cosW) > 1) null else iso(start + ((noon + sign * Math.toDegrees(acos(cosW)) / 15) * 60).roundToLong() * 60_000)
                    fun rate(s: Sample) = activities.associate { (name, ideal) ->
                        name to (10 - abs(s.temp - ideal) / 2.5 - s.rain * 4 - abs(s.wind - if (name == "sailing") 8 else 2) / 1.5).roundToInt().coerceIn(1, 10)
                    }
                    mapOf("day" to iso(start), "weather" to day[13].state.first, "icon" to day[13].state.second,
                        "all_day" to mapOf("temperature" to mapOf("sfc_min" to day.minOf { it.temp }, "sfc_max" to day.maxOf { it.temp }),
                            "probability" to mapOf("precipitation" to day.maxOf { it.probability })),
                        "morning" to mapOf("icon" to morning.state.second, "sfc" to morning.temp),
                        "afternoon" to mapOf("icon" to afternoon.state.second, "sfc" to afternoon.temp),
                        "astro" to mapOf("sun" to mapOf("rise" to sun(-1), "set" to sun(1), "always_up" to (cosW < -1), "always_down" to (cosW > 1))),
                        "activities" to mapOf("morning" to rate(morning), "afternoon" to rate(afternoon)))
                }),
            )
        }
    }
}
