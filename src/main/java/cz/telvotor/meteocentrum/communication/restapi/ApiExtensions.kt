/*
 * Helpers for the REST layer: wrapping a file as a multipart image upload, checking whether the
 * device has a usable network, and, on Android 7 and lower, making an OkHttp client trust a CA
 * certificate read from the app's raw resources. The trust setup extends OkHttpClient.Builder and
 * returns the builder so it can sit in a builder chain. On newer versions it returns the builder
 * unchanged.
 */
package cz.telvotor.meteocentrum.communication.restapi

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import cz.telvotor.meteocentrum.R
import java.io.File
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody

fun File.toMultipart():MultipartBody.Part {
    return MultipartBody.Part.createFormData(
        "file", this@toMultipart.name,
        RequestBody.create(
            "image/*".toMediaTypeOrNull(),
            this@toMultipart
        )
    )
}

fun isConnected(context: Context): Boolean {
    val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // From Android 6 the active network must report both internet capability and validation, so a
    // joined but not yet validated network counts as not connected; older versions fall back to
    // NetworkInfo.isConnected.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
        return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    } else {
        val activeNetworkInfo = connectivityManager.activeNetworkInfo ?: return false
        return activeNetworkInfo.isConnected
    }
}

fun OkHttpClient.Builder.customTrustManager(context: Context?): OkHttpClient.Builder {
    // Android 7 and lower: trust the CA certificate bundled in the app resources.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N){
        try {
            val cf = CertificateFactory.getInstance("X.509")
            // A null context throws here, and like any other exception in this block it is
            // rethrown wrapped in a RuntimeException; use closes the resource stream even on the
            // early return below.
            context?.resources!!.openRawResource(R.raw.cert).use { cert ->
                val ca = cf.generateCertificate(cert)

                // Vytvoříme KeyStore obsahující důvěryhodné CA
                val keyStoreType = KeyStore.getDefaultType()
                // The key store is loaded empty and then given only the bundled certificate, so
                // the trust manager built from it accepts chains issued by that CA alone.
                val keyStore = KeyStore.getInstance(keyStoreType).apply {
                    load(null, null)
                    setCertificateEntry("ca", ca)
                }

                // Vytvoříme TrustManagerFactory, který důvěřuje klíčům z našeho KeyStore
                val tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm()
                val tmf = TrustManagerFactory.getInstance(tmfAlgorithm).apply {
                    init(keyStore)
                }

                val sslContext = SSLContext.getInstance("TLS")
                sslContext.init(null, tmf.trustManagers, null)
                return sslSocketFactory(sslContext.socketFactory, tmf.trustManagers[0] as X509TrustManager)
            }
        }catch (e: Exception){
            throw RuntimeException("Failed to set up custom trust manager", e)
        }
    } else return this
}
