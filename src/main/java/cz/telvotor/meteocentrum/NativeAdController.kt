package cz.telvotor.meteocentrum

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAdView

/**
 * Loads one native ad when created and shows its headline, body and media in container. Until an
 * ad arrives, or when loading fails, the container stays empty.
 */
class NativeAdController(context: Context, container: ViewGroup) {
    init {
        AdLoader.Builder(context, "ca-app-pub-0000000000000000/0000000000").forUnifiedNativeAd { ad ->
            val headline = TextView(context).apply { text = ad.headline }
            val body = TextView(context).apply { text = ad.body }
            val media = MediaView(context)
            val adView = UnifiedNativeAdView(context)
            adView.addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(headline)
                addView(body)
                addView(media)
            })
            adView.headlineView = headline
            adView.bodyView = body
            adView.mediaView = media
            adView.setNativeAd(ad)
            container.removeAllViews()
            container.addView(adView)
        }.build().loadAd(AdRequest.Builder().build())
    }
}
