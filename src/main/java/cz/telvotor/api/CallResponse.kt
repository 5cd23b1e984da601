/*
 * Turns a Retrofit response into a call of the registered ok or error handler on the UI thread. An
 * unauthorized code with a configured token refresher refreshes the token and retries a clone of
 * the call, routing the retry's result to the same handlers.
 */
package cz.telvotor.api

import cz.telvotor.ApiConfigData
import cz.telvotor.uiutils.runDelayed
import cz.telvotor.uiutils.runOnUiThread
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response

class CallResponse<T>(private val response: Response<T>?, internal val call: Call<T>) {
    val body = response?.body()
    val code = response?.code() ?: -1
    val errorBody = response?.errorBody()

    private var onOk: ((body: T) -> Unit)? = null

    private var onError: ((ErrorResponse<T>) -> Unit)? = null


    internal fun invalidate() {
        // Needs a 2xx code and a non-null body; a null response counts as code 0, so it fails
        // here.
        if ((response?.code() ?: 0) in 200..299 && response?.body() != null) {

            runOnUiThread { onOk?.invoke(response.body()!!) }
            return
        }

        if (ApiConfigData.api.tokenRefresher != null && (response?.code()
                ?: -1) == ApiConfigData.api.tokenRefresher!!.codeUnauthorized
        ) {
            // Without a bearer token the access token is refreshed and the call is retried
            if (call.request().header("Authorization")?.contains("Bearer") != true) {
                ApiConfigData.api.tokenRefresher?.getNewAccessTokenAndSave { changed ->
                    if (changed) {
                        runDelayed(500) {
                            // A Retrofit call runs only once, so the retry uses a clone.
                            call(call.clone()) {
                                ok { runOnUiThread { this@CallResponse.onOk?.invoke(this) } }
                                error { runOnUiThread { this@CallResponse.onError?.invoke(this) } }
                            }
                        }
                    } else {
                        // An unchanged token calls the refresher's onError; this call's error
                        // handler never fires.
                        runOnUiThread {
                            ApiConfigData.api.tokenRefresher?.onError()
                        }
                    }
                }
                return
            }
        }

        ErrorResponse(response).also {
            runOnUiThread {
                onError?.invoke(it)
            }
            it.invalidate()
        }
    }

    /**
     * Setting a handler again replaces the earlier one.
     */
    fun ok(block: T.() -> Unit) {
        onOk = block
    }

    fun error(block: ErrorResponse<T>.() -> Unit) {
        onError = block
    }
}
