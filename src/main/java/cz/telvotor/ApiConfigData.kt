package cz.telvotor

import android.content.Context
import cz.telvotor.api.HeaderInterceptor
import cz.telvotor.api.TokenRefresher
import okhttp3.CookieJar

/**
 * The API setup that cz.telvotor.api reads; the application sets [api] when it starts.
 */
object ApiConfigData {

    lateinit var api: Api

    /**
     * @param baseUrl root of the API, ending with "/"
     * @param baseContext application context, for resources such as the bundled certificate
     * @param cookieJarPersistent cookie store that outlives the process
     * @param tokenRefresher refreshes the access token on its unauthorized code; null turns that off
     * @param headerInterceptor headers added to every request by apiHttpClientInterceptor
     */
    class Api(
        val baseUrl: String,
        val baseContext: Context,
        val cookieJarPersistent: CookieJar?,
        val tokenRefresher: TokenRefresher? = null,
        val headerInterceptor: HeaderInterceptor? = null
    )
}
