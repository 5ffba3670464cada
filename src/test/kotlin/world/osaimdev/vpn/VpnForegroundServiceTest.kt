package world.osaimdev.vpn

import android.os.Looper
import java.util.concurrent.TimeUnit.MILLISECONDS
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import world.osaimdev.vpn.TestBackend.Companion.DE
import world.osaimdev.vpn.data.Server
import world.osaimdev.vpn.vpn.Phase
import world.osaimdev.vpn.vpn.VpnForegroundService
import world.osaimdev.vpn.vpn.VpnForegroundService.Companion.HEARTBEAT_MS
import world.osaimdev.vpn.vpn.VpnState

@RunWith(RobolectricTestRunner::class)
class VpnForegroundServiceTest {
    @get:Rule val backend = TestBackend()
    private val app get() = backend.app
    private val ui get() = VpnState.ui.value
    private val service by lazy { Robolectric.buildService(VpnForegroundService::class.java).create() }

    /** Runs the start (or stop) that the app asked for, as the system does. */
    private fun runStartedService() {
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)
    }

    private fun connect() {
        VpnForegroundService.start(app, Json.decodeFromString<Server>(DE))
        runStartedService()
        backend.waitFor { ui.phase == Phase.CONNECTED }
    }

    private fun heartbeat() = shadowOf(Looper.getMainLooper()).idleFor(HEARTBEAT_MS, MILLISECONDS)

    @Test fun connectEndsConnectedAndSavesTheServer() {
        connect()
        assertEquals("Germany" to 1, ui.serverName to ui.serverId)
        assertEquals(1, app.tokens.lastServerId)
        assert(backend.calls.single { it.startsWith("POST /v1/vpn/connect") }.contains(Regex(""""serverId":1,"clientPublicKey":"[A-Za-z0-9+/]{43}="""")))
        assertEquals(1, shadowOf(service.get()).lastForegroundNotificationId)
    }

    @Test fun refusedConnectReportsAndEndsDisconnected() {
        backend.on("POST /v1/vpn/connect", 403 to """{"error":"daily_limit"}""")
        VpnForegroundService.start(app, Json.decodeFromString<Server>(DE))
        runStartedService()
        backend.waitFor { ui.error != null }
        assertEquals(Phase.DISCONNECTED to "daily_limit", ui.phase to ui.error)
        assert(backend.calls.any { it == """POST /v1/vpn/report-failure {"stage":"connect","message":"daily_limit","serverId":1}""" })
    }

    @Test fun heartbeatNotOkEndsTheSession() {
        backend.on("POST /v1/vpn/heartbeat", 200 to """{"ok":true,"remainingSeconds":100}""", 200 to """{"ok":false,"remainingSeconds":0}""")
        connect()
        heartbeat()
        backend.waitFor { ui.remainingSeconds == 100L }
        heartbeat()
        backend.waitFor { ui.phase == Phase.DISCONNECTED }
        assertEquals(app.getString(R.string.daily_limit), ui.error)
        assert(backend.calls.any { it.startsWith("""POST /v1/vpn/heartbeat {"sessionId":"s1","rxBytes":0,"txBytes":0}""") })
        assert(backend.calls.any { it.startsWith("POST /v1/vpn/disconnect") })
    }

    @Test fun stopDisconnects() {
        connect()
        VpnForegroundService.stop(app)
        runStartedService()
        backend.waitFor { ui.phase == Phase.DISCONNECTED }
        assert(backend.calls.any { it.startsWith("POST /v1/vpn/disconnect") })
        assert(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test fun droppedSessionReconnectsWhenAutoReconnectIsOn() {
        app.tokens.autoReconnect = true
        backend.on("POST /v1/vpn/heartbeat", 500 to "{}")
        connect()
        heartbeat()
        backend.waitFor { ui.phase == Phase.RECONNECTING }
        shadowOf(Looper.getMainLooper()).idleFor(VpnForegroundService.RETRY_MS, MILLISECONDS)
        backend.waitFor { ui.phase == Phase.CONNECTED }
        assertEquals(2, backend.calls.count { it.startsWith("POST /v1/vpn/connect") })
    }
}
