// Stand-in for Google Mobile Ads, an ad service that is not rebuilt here: only the members that
// MainActivity calls. The banner is a plain strip; an interstitial loads at once, and show() only
// logs and closes it.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.View

object MobileAds {
    fun initialize(context: Context, applicationCode: String) {
        Log.i("Ads", "initialized")
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

abstract class AdListener {
    open fun onAdClosed() {}
}

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    init {
        setBackgroundColor(Color.GRAY)
    }

    /**
     * Ignores the request and only logs, whereas the library's AdView fetches an ad over the
     * network and shows it.
     */
    fun loadAd(request: AdRequest) {
        Log.i("Ads", "banner loaded")
    }
}

class InterstitialAd(context: Context) {
    var adUnitId = ""
    var adListener: AdListener? = null
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest) {
        isLoaded = true
    }

    fun show() {
        Log.i("Ads", "interstitial shown")
        isLoaded = false
        adListener?.onAdClosed()
    }
}
