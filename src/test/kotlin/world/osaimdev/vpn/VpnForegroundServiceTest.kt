/*
 * Robolectric tests that drive VpnForegroundService against TestBackend. Each test asks the
 * service to start or stop, then feeds the recorded intent to one service controller. It then
 * pumps the main looper until VpnState's UI reaches the expected phase. Assertions read the UI
 * state, the token store and the backend's request log, which is matched by a prefix of method,
 * path and body.
 */
package world.osaimdev.vpn

import android.os.Looper
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import world.osaimdev.vpn.TestBackend.Companion.DE
import world.osaimdev.vpn.vpn.Phase
import world.osaimdev.vpn.vpn.VpnForegroundService
import world.osaimdev.vpn.vpn.VpnState

@RunWith(RobolectricTestRunner::class)
class VpnForegroundServiceTest {
    @get:Rule val backend = TestBackend()
    private val app get() = backend.app
    private val ui get() = VpnState.ui.value
    /**
     * Created lazily once per test, so start and stop deliver their intents to the same service
     * instance.
     */
    private val service by lazy { Robolectric.buildService(VpnForegroundService::class.java).create() }

    /** Starts the app's session on Germany, run as the system runs a started service. */
    private fun start() {
        VpnForegroundService.start(app, kotlinx.serialization.json.Json.decodeFromString(DE))
        // Robolectric only records the started intent, so it is handed to onStartCommand here,
        // with start id 1.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)
    }

    private fun connect() = start().also { backend.waitFor { ui.phase == Phase.CONNECTED } }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(ms, MILLISECONDS)

    private fun called(prefix: String) = backend.calls.count { it.startsWith(prefix) }

    @Test fun connectEndsConnectedAndSavesTheServer() {
        connect()
        assertEquals("Germany" to 1, ui.serverName to ui.serverId)
        assertEquals(1, app.tokens.lastServerId)
        // The prefix ends before the value of clientPublicKey, so only the server id and the field
        // order are checked.
        assertEquals(1, called("""POST /v1/vpn/connect {"serverId":1,"clientPublicKey":"""))
        assertEquals(1, shadowOf(service.get()).lastForegroundNotificationId)
    }

    @Test fun refusedConnectReportsAndEndsDisconnected() {
        backend.on("POST /v1/vpn/connect", 403 to """{"error":"daily_limit"}""")
        start()
        backend.waitFor { ui.error != null }
        assertEquals(Phase.DISCONNECTED to "daily_limit", ui.phase to ui.error)
        assertEquals(1, called("""POST /v1/vpn/report-failure {"stage":"connect","message":"daily_limit","serverId":1}"""))
    }

    @Test fun heartbeatNotOkEndsTheSession() {
        backend.on("POST /v1/vpn/heartbeat", 200 to """{"ok":true,"remainingSeconds":100}""", 200 to """{"ok":false}""")
        connect()
        // The first tick consumes the ok answer with 100 seconds left; the second tick gets the
        // repeating ok false, which should end the session.
        idle(VpnForegroundService.HEARTBEAT_MS)
        backend.waitFor { ui.remainingSeconds == 100L }
        idle(VpnForegroundService.HEARTBEAT_MS)
        backend.waitFor { ui.phase == Phase.DISCONNECTED }
        assertEquals(app.getString(R.string.daily_limit), ui.error)
        assertEquals(2, called("""POST /v1/vpn/heartbeat {"sessionId":"s1","rxBytes":0,"txBytes":0}"""))
        assertEquals(1, called("POST /v1/vpn/disconnect"))
    }

    @Test fun stopDisconnects() {
        connect()
        VpnForegroundService.stop(app)
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        backend.waitFor { ui.phase == Phase.DISCONNECTED }
        assertEquals(1, called("POST /v1/vpn/disconnect"))
        assert(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test fun droppedSessionReconnectsWhenAutoReconnectIsOn() {
        // The single 500 answer repeats for every heartbeat, while connect keeps its default
        // answer, so the retry after RETRY_MS succeeds and the log holds two connects.
        backend.on("POST /v1/vpn/heartbeat", 500 to "{}")
        connect()
        idle(VpnForegroundService.HEARTBEAT_MS)
        backend.waitFor { ui.phase == Phase.RECONNECTING }
        idle(VpnForegroundService.RETRY_MS)
        backend.waitFor { ui.phase == Phase.CONNECTED }
        assertEquals(2, called("POST /v1/vpn/connect"))
    }
}
