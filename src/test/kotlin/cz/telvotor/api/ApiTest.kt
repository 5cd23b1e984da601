/*
 * Drives the Retrofit call helpers against an HttpServer on a free loopback port. echo() points
 * ApiConfigData.api at that server and returns the Echo interface. Got then starts a call and
 * waits on the main looper for its ok or error handler. The server echoes the X-Token header back
 * and answers /auth with 401 unless the token is "new", so authHits can count token refreshes and
 * retries. restore() puts back the saved config and stops the server after each test.
 */
package cz.telvotor.api

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import cz.telvotor.ApiConfigData
import cz.telvotor.meteocentrum.AppTest
import cz.telvotor.meteocentrum.communication.restapi.toMultipart
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import okio.Buffer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import retrofit2.Call
import retrofit2.http.GET

/**
 * Each endpoint reaches one branch of the server: ok always answers 200, auth answers 200 only
 * with token new, empty answers 204 without a body, and drop sends no response at all.
 */
interface Echo {
    @GET("ok") fun ok(): Call<Map<String, String>>
    @GET("auth") fun auth(): Call<Map<String, String>>
    @GET("empty") fun empty(): Call<Map<String, String>>
    @GET("drop") fun drop(): Call<Map<String, String>>
}

class ApiTest : AppTest() {
    /**
     * Captured when the test instance is built, before echo() replaces it, so restore() can put it
     * back.
     */
    private val saved = ApiConfigData.api
    private var token = "old"
    /**
     * Counts only /auth requests; it is atomic because the server handler runs on the server's
     * thread, not the test's.
     */
    private val authHits = AtomicInteger()
    /**
     * Port 0 lets the system choose a free port, which is read back through http.address.port.
     */
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val tok = ex.requestHeaders.getFirst("X-Token")
            // /empty sends length -1, meaning no body. /drop sends no headers, so close() ends the
            // exchange and the client gets a failure with no Response.
            when (val p = ex.requestURI.path) {
                "/empty" -> ex.sendResponseHeaders(204, -1)
                "/drop" -> {}
                else -> {
                    if (p == "/auth") authHits.incrementAndGet()
                    val b = """{"token":"$tok"}""".toByteArray()
                    // Example: /auth with X-Token old gets 401 and the body {"token":"old"}; with
                    // X-Token new it gets 200.
                    ex.sendResponseHeaders(if (p == "/ok" || tok == "new") 200 else 401, b.size.toLong())
                    ex.responseBody.write(b)
                }
            }
            ex.close()
        }
        start()
    }

    @After
    fun restore() {
        ApiConfigData.api = saved
        http.stop(0)
    }

    private fun echo(refresher: TokenRefresher? = null): Echo {
        // The interceptor builds its map from the token field each time it is asked, so changing
        // token changes the header on later requests.
        ApiConfigData.api = ApiConfigData.Api("http://127.0.0.1:${http.address.port}/", app, null, refresher,
            object : HeaderInterceptor { override fun onCreateHeaders() = mapOf("X-Token" to token) })
        return api()
    }

    /**
     * Starts the call on construction. It records whichever handler fires and whether that handler
     * ran on the main looper; onMain starts true, so only a handler on another thread turns it
     * false.
     */
    private class Got<T>(call: Call<T>) {
        var res: T? = null
        var err: ErrorResponse<T>? = null
        var onMain = true
        init {
            call.call {
                ok { res = this; onMain = Looper.myLooper() == Looper.getMainLooper() }
                error { err = this; onMain = Looper.myLooper() == Looper.getMainLooper() }
            }
        }
        val done get() = res != null || err != null
    }

    /**
     * Fails unless a handler fires within the default timeout and runs on the main thread.
     */
    private fun <T> got(call: Call<T>) = Got(call).also { g -> assertTrue(waitUntil { g.done }); assertTrue(g.onMain) }

    @Test
    fun okAndErrorHandlers() {
        val e = echo()
        assertEquals("old", got(e.ok()).res!!["token"])
        assertEquals(401, got(e.auth()).err!!.response!!.code())
        // A 204 with no body still lands in the error handler, with its response attached.
        got(e.empty()).let { assertNull(it.res); assertEquals(204, it.err!!.response!!.code()) }
        // A dropped connection also reaches error, but with no response.
        got(e.drop()).let { assertNull(it.res); assertNull(it.err!!.response) }
    }

    @Test
    fun unauthorizedRefreshesAndRetriesOnce() {
        var refreshes = 0
        var answer = true
        var failed = 0
        // Each refresh is counted. It switches the token to new only when answer is true, and it
        // reports answer as whether the token changed.
        val e = echo(object : TokenRefresher(401) {
            override fun onError() { failed++ }
            override fun getNewAccessTokenAndSave(response: (changed: Boolean) -> Unit) {
                refreshes++
                if (answer) token = "new"
                response(answer)
            }
        })
        val g = Got(e.auth())
        // idle(100) advances the looper clock on each round, so work that is posted with a delay
        // also runs.
        assertTrue(waitUntil { idle(100); g.done })
        assertEquals("new", g.res!!["token"])
        // One refresh, two auth hits (the 401 and the retry) and no onError.
        assertEquals(listOf(1, 2, 0), listOf(refreshes, authHits.get(), failed))
        answer = false
        token = "old"
        val g2 = Got(e.auth())
        assertTrue(waitUntil { failed == 1 })
        // The refresh reports no change, so onError runs, neither handler fires and no retry is
        // sent: authHits rises from 2 to only 3.
        assertFalse(waitUntil(300) { g2.done })
        assertEquals(3, authHits.get())
    }

    @Test
    fun fileToMultipart() {
        val f = File.createTempFile("shot", ".png").apply { writeText("png") }
        val part = f.toMultipart()
        // The part is named file and carries the temp file's own name.
        assertEquals("form-data; name=\"file\"; filename=\"${f.name}\"", part.headers!!["Content-Disposition"])
        assertEquals("image/*", part.body.contentType().toString())
        assertEquals("png", Buffer().also { part.body.writeTo(it) }.readUtf8())
        f.delete()
    }
}
