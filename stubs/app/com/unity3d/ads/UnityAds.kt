/*
 * Stand-in for the Unity Ads SDK (com.unity3d.ads), which is not served here. AdsManager leaves it
 * uninitialized (its game id is empty); initialized, it loads and completes every ad at once.
 */
package com.unity3d.ads

import android.app.Activity
import android.content.Context

interface IUnityAdsInitializationListener {
    fun onInitializationComplete()
    fun onInitializationFailed(e: UnityAds.UnityAdsInitializationError?, m: String?)
}

interface IUnityAdsLoadListener {
    fun onUnityAdsAdLoaded(placementId: String)
    fun onUnityAdsFailedToLoad(placementId: String, e: UnityAds.UnityAdsLoadError, m: String)
}

interface IUnityAdsShowListener {
    fun onUnityAdsShowFailure(p: String, e: UnityAds.UnityAdsShowError, m: String)
    fun onUnityAdsShowStart(p: String)
    fun onUnityAdsShowClick(p: String)
    fun onUnityAdsShowComplete(p: String, state: UnityAds.UnityAdsShowCompletionState)
}

object UnityAds {
    enum class UnityAdsInitializationError { INTERNAL_ERROR }
    enum class UnityAdsLoadError { INTERNAL_ERROR }
    enum class UnityAdsShowError { INTERNAL_ERROR }
    enum class UnityAdsShowCompletionState { SKIPPED, COMPLETED }

    private var initialized = false

    fun isInitialized() = initialized

    /**
     * Ignores the game id and test mode and cannot fail; the Unity Ads SDK initializes
     * asynchronously and can report failure through onInitializationFailed.
     */
    fun initialize(context: Context, gameId: String, testMode: Boolean, listener: IUnityAdsInitializationListener) {
        initialized = true
        listener.onInitializationComplete()
    }

    fun load(placementId: String, listener: IUnityAdsLoadListener) = listener.onUnityAdsAdLoaded(placementId)

    fun show(activity: Activity, placementId: String, listener: IUnityAdsShowListener) {
        listener.onUnityAdsShowStart(placementId)
        listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED)
    }
}
