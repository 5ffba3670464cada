/*
 * Stand-in for AdMob's rewarded ads: a load always delivers an ad, and showing it gives the reward,
 * then dismisses. As the ad network does, it makes the server-side verification callback with the
 * user id and the custom data, to the address that the system property "ads.ssv" names (unset or
 * empty: no callback).
 */
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class ServerSideVerificationOptions private constructor(val userId: String, val customData: String) {
    class Builder {
        private var userId = ""
        private var customData = ""
        fun setUserId(id: String) = apply { userId = id }
        fun setCustomData(data: String) = apply { customData = data }
        fun build() = ServerSideVerificationOptions(userId, customData)
    }
}

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(ad: RewardedAd) {}
    open fun onAdFailedToLoad(e: com.google.android.gms.ads.LoadAdError) {}
}

class RewardedAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    private var ssv: ServerSideVerificationOptions? = null

    fun setServerSideVerificationOptions(options: ServerSideVerificationOptions) { ssv = options }

    fun show(activity: Activity, earned: () -> Unit) {
        earned()
        val url = System.getProperty("ads.ssv").orEmpty()
        ssv?.takeIf { url.isNotEmpty() }?.let { o ->
            Thread {
                val q = "user_id=${URLEncoder.encode(o.userId, "UTF-8")}&custom_data=${URLEncoder.encode(o.customData, "UTF-8")}"
                runCatching { (URL("$url?$q").openConnection() as HttpURLConnection).run { responseCode; disconnect() } }
            }.start()
        }
        fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }

    companion object {
        fun load(context: Context, unitId: String, request: AdRequest, callback: RewardedAdLoadCallback) =
            callback.onAdLoaded(RewardedAd())
    }
}
