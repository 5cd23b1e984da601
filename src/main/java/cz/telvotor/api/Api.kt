package cz.telvotor.api

import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import cz.telvotor.ApiConfigData
import cz.telvotor.meteocentrum.communication.adapters.DateTimeAdapter
import cz.telvotor.meteocentrum.communication.restapi.customTrustManager
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.joda.time.DateTime
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Converter
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Adds the headers of ApiConfigData.api.headerInterceptor to each request; with none it passes
 * requests unchanged.
 */
val apiHttpClientInterceptor = Interceptor { chain ->
    val headers = ApiConfigData.api.headerInterceptor?.onCreateHeaders().orEmpty()
    chain.proceed(chain.request().newBuilder().apply { headers.forEach { (name, value) -> header(name, value) } }.build())
}

fun OkHttpClient.Builder.configTimeouts(): OkHttpClient.Builder =
    connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS)

/**
 * Logs each call's method, path and response code; the query is left out, as it may hold tokens.
 */
fun OkHttpClient.Builder.configInterceptors(): OkHttpClient.Builder = addInterceptor { chain ->
    chain.proceed(chain.request()).also { Log.d("Api", "${it.request.method} ${it.request.url.encodedPath} ${it.code}") }
}

/**
 * Gson reads bodies (add it first); this writes DateTime query and path values as ISO-8601 text,
 * the form defaultGson uses.
 */
fun Retrofit.Builder.addConverterFactories(): Retrofit.Builder = addConverterFactory(object : Converter.Factory() {
    override fun stringConverter(type: Type, annotations: Array<out Annotation>, retrofit: Retrofit): Converter<*, String>? =
        if (type == DateTime::class.java) Converter<DateTime, String> { it.toString() } else null
})

/**
 * Reads and writes the API's dates as joda DateTime.
 */
fun defaultGson(): Gson = GsonBuilder().registerTypeAdapter(DateTime::class.java, DateTimeAdapter()).create()

/**
 * A Retrofit service of type [T] on ApiConfigData.api.baseUrl.
 */
inline fun <reified T> api(): T = with(ApiConfigData.api) {
    val httpClient = OkHttpClient.Builder()
        .configTimeouts()
        .customTrustManager(baseContext)
        .apply { cookieJarPersistent?.let { cookieJar(it) } }
        .addNetworkInterceptor(apiHttpClientInterceptor)
        .configInterceptors()
    Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create(defaultGson()))
        .addConverterFactories()
        .client(httpClient.build())
        .build()
        .create(T::class.java)
}

/**
 * Enqueues [call]; on its answer (a failure gives a null response) builds a CallResponse, applies
 * [block] to it and delivers the result to its ok or error handler on the main thread.
 */
fun <T> call(call: Call<T>, block: CallResponse<T>.() -> Unit) = call.enqueue(object : Callback<T> {
    override fun onResponse(call: Call<T>, response: Response<T>) = CallResponse(response, call).apply(block).invalidate()
    override fun onFailure(call: Call<T>, t: Throwable) = CallResponse(null, call).apply(block).invalidate()
})

@JvmName("enqueueCall")
fun <T> Call<T>.call(block: CallResponse<T>.() -> Unit) = call(this, block)
