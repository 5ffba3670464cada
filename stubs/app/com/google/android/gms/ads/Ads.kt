/*
 * Stand-in for the AdMob SDK (com.google.android.gms.ads), which is not served here: an ad
 * service, so it shows no ad. Only the members that AdsManager calls.
 */
package com.google.android.gms.ads

import android.content.Context

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(e: AdError) {}
}

object MobileAds {
    /** Initialization completes at once. */
    fun initialize(context: Context, completed: () -> Unit) = completed()
}
