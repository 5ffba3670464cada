/*
 * Checks AdsManager.showRewarded against scripted API replies: a grant returns its seconds,
 * repeated non-grants end in null, and a failed nonce request throws ApiException.
 */
package world.osaimdev.vpn

import android.app.Activity
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import world.osaimdev.vpn.ads.AdsManager
import world.osaimdev.vpn.data.ApiException

@RunWith(RobolectricTestRunner::class)
class AdsManagerTest {
    @get:Rule val backend = TestBackend()
    private val activity = Robolectric.buildActivity(Activity::class.java).get()
    /**
     * A getter, so each use builds a new AdsManager.
     */
    private val ads get() = AdsManager(backend.app.api)

    @Test fun grantedRewardGivesItsSeconds() = runTest {
        backend.on("POST /v1/ads/reward-nonce", 200 to """{"nonce":"n1","userId":"7"}""")
        // The first poll answers not granted and the second answers granted, so polling must
        // continue past a refusal.
        backend.on("GET /v1/ads/reward-status/n1", 200 to """{"granted":false}""", 200 to """{"granted":true,"seconds":900}""")
        assertEquals(900, ads.showRewarded(activity))
    }

    @Test fun noGrantGivesNullAfterPolling() = runTest {
        backend.on("POST /v1/ads/reward-nonce", 200 to """{"nonce":"n1","userId":"7"}""")
        backend.on("GET /v1/ads/reward-status/n1", 200 to """{"granted":false}""")
        assertNull(ads.showRewarded(activity))
        // The status endpoint is expected to be polled exactly 15 times before giving up.
        assertEquals(15, backend.calls.count { it.startsWith("GET /v1/ads/reward-status/n1") })
    }

    @Test fun failingNonceRequestReachesTheCaller() = runTest {
        backend.on("POST /v1/ads/reward-nonce", 429 to """{"error":"reward_limit"}""")
        val e = runCatching { ads.showRewarded(activity) }.exceptionOrNull() as ApiException
        assertEquals("reward_limit", e.error)
    }
}
