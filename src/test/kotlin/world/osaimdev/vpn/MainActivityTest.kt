/*
 * Drives MainActivity through its screens with TestBackend replies: login, server choice, the VPN
 * consent round trip, a connected session, a rewarded ad, the billing message, and the settings
 * toggle and logout. Strings are resolved from resources so the checks follow the localized text.
 */
package world.osaimdev.vpn

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import world.osaimdev.vpn.vpn.Phase
import world.osaimdev.vpn.vpn.VpnForegroundService
import world.osaimdev.vpn.vpn.VpnState
import world.osaimdev.vpn.vpn.VpnUi

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class MainActivityTest {
    /**
     * Order 0 puts the backend in place before the activity launches, because onCreate already
     * calls into the API.
     */
    @get:Rule(order = 0) val backend = TestBackend()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val activity get() = compose.activity

    private fun s(id: Int, vararg args: Any) = activity.getString(id, *args)
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Waits up to 5 s for any node containing the text.
     */
    private fun shown(text: String) = compose.waitUntil(5000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun logIn(password: String = "pw") {
        compose.onNodeWithText(s(R.string.email)).performTextInput("a@b.co")
        compose.onNodeWithText(s(R.string.password)).performTextInput(password)
        tap(s(R.string.login))
    }

    @Test fun loginShowsTheMainScreenWithProfileAndServer() {
        logIn()
        // Expects TestBackend's default replies to give an hour of free time and a Germany server.
        listOf(s(R.string.free_left, "01:00:00"), "Germany", s(R.string.disconnected), s(R.string.this_month)).forEach(::shown)
    }

    @Test fun refusedLoginShowsTheServerError() {
        backend.on("POST /v1/auth/login", 401 to """{"error":"invalid_credentials"}""")
        logIn("wrong")
        shown("invalid_credentials")
    }

    @Test fun selectingAServerReturnsHome() {
        logIn()
        shown("Germany")
        tap(s(R.string.servers))
        shown(s(R.string.premium_only))
        tap("Japan")
        shown(s(R.string.connect))
        assertEquals("Japan", activity.vm.selected.value?.name)
    }

    @Test fun connectAsksForTheVpnPermission() {
        logIn()
        shown("Germany")
        tap(s(R.string.connect))
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        shown(s(R.string.vpn_permission_denied))
        tap(s(R.string.connect))
        ShadowVpnService.setPrepareResult(null) // as the system does once the user has allowed it
        shadowOf(activity).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, null) }
        // With consent granted, the next started service is VpnForegroundService.
        assertEquals(VpnForegroundService::class.java.name, shadowOf(activity.application).nextStartedService.component?.className)
    }

    @Test fun connectedHomeShowsTheSession() {
        logIn()
        shown("Germany")
        // 2048 B/s should appear as 2.0 KB/s, 3 shl 20 = 3,145,728 bytes as 3.0 MB, and 60 seconds
        // remaining as 00:01:00.
        VpnState._ui.value = VpnUi(Phase.CONNECTED, "Germany", 1, System.currentTimeMillis(), 2048, 0, 3 shl 20, 1024, 60)
        listOf(s(R.string.disconnect), "${s(R.string.download)}: 2.0 KB/s · 3.0 MB", s(R.string.free_left, "00:01:00")).forEach(::shown)
    }

    @Test fun rewardedAdGrantsMinutes() {
        backend.on("POST /v1/ads/reward-nonce", 200 to """{"nonce":"n1","userId":"7"}""")
        backend.on("GET /v1/ads/reward-status/n1", 200 to """{"granted":true,"seconds":900}""")
        logIn()
        // Expects the default profile to offer 15 minutes, with 1 of 3 rewards used today.
        tap(s(R.string.watch_ad, 15, 1, 3).also(::shown))
        // 900 seconds granted is shown as 15 minutes.
        shown(s(R.string.reward_granted, 15))
    }

    @Test fun premiumTabShowsTheBillingMessage() {
        logIn()
        tap(s(R.string.premium).also(::shown))
        shown(s(R.string.premium_title))
        // Billing cannot connect under Robolectric, so its message is shown.
        shown("Billing unavailable")
    }

    @Test fun settingsSwitchAutoReconnectAndLogOut() {
        logIn()
        tap(s(R.string.settings).also(::shown))
        // The setting starts on, so one click turns it off.
        compose.onNode(isToggleable()).performClick()
        assertFalse(backend.app.tokens.autoReconnect)
        tap(s(R.string.kill_switch))
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        tap(s(R.string.logout))
        shown(s(R.string.register))
        assertFalse(backend.app.tokens.loggedIn)
    }
}
