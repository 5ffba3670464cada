/*
 * Shows rewarded ads and turns a finished view into seconds that the backend has confirmed. init
 * collects consent through the User Messaging Platform and starts AdMob, plus Unity Ads when a
 * game id is set, but only once ads may be requested; it sets ready and calls onReady.
 * showRewarded gets a nonce from Api, tries showAdMob first and calls showUnity only when AdMob
 * returns null, then polls Api.rewardStatus for the grant. Both show paths hand userId and the
 * nonce to the ad network so the server-side reward can be matched to this request.
 */
package world.osaimdev.vpn.ads

import android.app.Activity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.metadata.PlayerMetaData
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import world.osaimdev.vpn.data.Api
import kotlin.coroutines.resume

/**
 * When blank, showAdMob returns null before loading anything, which sends showRewarded to the
 * Unity path.
 */
private const val ADMOB_REWARDED_UNIT = "ca-app-pub-0000000000000000/0000000000"

/** Vazio = Unity Ads desativado. */
private const val UNITY_GAME_ID = ""

/**
 * Anúncios premiados: AdMob como primário, Unity Ads como reserva.
 */
class AdsManager(
    private val api: Api,
) {

    /**
     * The same placement is used for UnityAds.load and UnityAds.show, so the show plays the ad
     * that was loaded.
     */
    private val unityPlacement = "Rewarded_Android"

    /** `true` quando AdMob ou Unity terminaram de inicializar no `init()`. */
    @Volatile
    var ready: Boolean = false
        private set

    /**
     * Call before showRewarded. If consent never allows ad requests, no SDK starts and ready stays
     * false. Both the success and failure callbacks of the consent update end in inicializar, so
     * canRequestAds makes the final decision.
     */
    fun init(activity: Activity, onReady: () -> Unit) {
        val consent = UserMessagingPlatform.getConsentInformation(activity)
        val params = ConsentRequestParameters.Builder().build()
        val inicializar = {
            if (consent.canRequestAds()) {
                MobileAds.initialize(activity) {
                    ready = true
                    onReady()
                }
                // The isInitialized check means a repeated init call does not start Unity a second
                // time.
                if (!UNITY_GAME_ID.isBlank() && !UnityAds.isInitialized()) {
                    UnityAds.initialize(
                        activity.applicationContext,
                        UNITY_GAME_ID,
                        false,
                        object : IUnityAdsInitializationListener {
                            override fun onInitializationComplete() { ready = true; onReady() }
                            // A failed Unity start leaves ready unchanged, and showUnity later
                            // returns null because isInitialized stays false.
                            override fun onInitializationFailed(e: UnityAds.UnityAdsInitializationError?, m: String?) {}
                        },
                    )
                }
            }
        }
        consent.requestConsentInfoUpdate(
            activity,
            params,
            {
                // The form appears only when the consent status requires one. Its completion
                // callback runs inicializar whatever the user chose.
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { inicializar() }
            },
            { _ -> inicializar() },
        )
    }

    /**
     * Entrypoint — tenta AdMob primário e Unity como fallback. Retorna os
     * segundos concedidos, ou `null` se o anúncio não foi exibido até o fim
     * ou nenhum status confirmou o grant.
     */
    suspend fun showRewarded(activity: Activity): Int? {
        // If rewardNonce throws, the exception propagates and no ad is shown.
        val nonce = api.rewardNonce()
        // Primário: AdMob.
        val shownAdMob = showAdMob(activity, nonce.userId, nonce.nonce)
        // Null aqui significa que o AdMob não está configurado ou não carregou — tenta Unity.
        val shown = if (shownAdMob == null) {
            showUnity(activity, nonce.userId, nonce.nonce)
        } else {
            shownAdMob
        }
        // Only null triggers the Unity fallback. For example, an AdMob ad dismissed before the
        // reward gives false, and the method returns null without trying Unity.
        if (shown != true) return null

        // Polling do status até backend confirmar. 15 tentativas × 2s.
        repeat(15) {
            // A failed status request counts as one used attempt and does not end the loop.
            val status = runCatching { api.rewardStatus(nonce.nonce) }.getOrNull()
            if (status?.granted == true) return status.seconds
            // With 15 attempts and a 2 s pause after each, the backend has about 30 s to record
            // the grant before null is returned.
            delay(2_000)
        }
        return null
    }

    /** Retorna `true` se exibiu o anúncio premiado com sucesso; `false` se
     *  exibidor falhou ou foi user-dismissed antes de 'earn'; `null` quando
     *  o ad unit não está configurado ou o load falhou (caller pode tentar o
     *  Unity como backup nesse caso). */
    private suspend fun showAdMob(activity: Activity, userId: String, nonce: String): Boolean? {
        if (ADMOB_REWARDED_UNIT.isBlank()) return null
        // The load callback resumes with the ad or with null. A null ad exits with null so the
        // caller can try Unity.
        val ad = suspendCancellableCoroutine<RewardedAd?> { cont ->
            RewardedAd.load(
                activity, ADMOB_REWARDED_UNIT, AdRequest.Builder().build(),
                object : RewardedAdLoadCallback() {
                    override fun onAdLoaded(ad: RewardedAd) {
                        cont.resume(ad)
                    }

                    override fun onAdFailedToLoad(e: LoadAdError) {
                        cont.resume(null)
                    }
                },
            )
        } ?: return null

        // Set before show so the server-side verification callback carries userId and the nonce as
        // custom data.
        ad.setServerSideVerificationOptions(
            ServerSideVerificationOptions.Builder()
                .setUserId(userId)
                .setCustomData(nonce)
                .build(),
        )
        return suspendCancellableCoroutine { cont ->
            var earned = false
            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // earned is only set by the reward listener passed to show. Dismissing the ad
                    // before the reward therefore resumes with false.
                    if (cont.isActive) cont.resume(earned)
                }

                override fun onAdFailedToShowFullScreenContent(e: AdError) {
                    // The isActive check stops a second resume if both callbacks fire.
                    if (cont.isActive) cont.resume(false)
                }
            }
            ad.show(activity) { earned = true }
        }
    }

    private suspend fun showUnity(activity: Activity, userId: String, nonce: String): Boolean? {
        // Unity that is not configured or not initialized maps to null, which showRewarded treats
        // the same as false.
        if (UNITY_GAME_ID.isBlank() || !UnityAds.isInitialized()) return null
        val loaded = suspendCancellableCoroutine<Boolean> { cont ->
            UnityAds.load(
                unityPlacement,
                object : IUnityAdsLoadListener {
                    override fun onUnityAdsAdLoaded(placementId: String) {
                        if (cont.isActive) cont.resume(true)
                    }
                    override fun onUnityAdsFailedToLoad(placementId: String, e: UnityAds.UnityAdsLoadError, m: String) {
                        if (cont.isActive) cont.resume(false)
                    }
                },
            )
        }
        if (!loaded) return null

        // Unity não tem 'customData' nativo; userId:nonce vai no serverId do player metadata.
        PlayerMetaData(activity).apply {
            // userId and nonce are joined with a colon, so user 42 with nonce abc gives 42:abc.
            // commit applies the value before show.
            setServerId("$userId:$nonce")
            commit()
        }
        return suspendCancellableCoroutine<Boolean> { cont ->
            UnityAds.show(activity, unityPlacement, object : IUnityAdsShowListener {
                override fun onUnityAdsShowFailure(p: String, e: UnityAds.UnityAdsShowError, m: String) {
                    if (cont.isActive) cont.resume(false)
                }
                override fun onUnityAdsShowStart(p: String) {}
                override fun onUnityAdsShowClick(p: String) {}
                override fun onUnityAdsShowComplete(p: String, state: UnityAds.UnityAdsShowCompletionState) {
                    // Only COMPLETED counts as earned. A skipped ad resumes with false.
                    if (cont.isActive) cont.resume(state == UnityAds.UnityAdsShowCompletionState.COMPLETED)
                }
            })
        }
    }
}
