/*
 * Runs one VPN session at a time. Each start or stop request arrives as an intent in
 * onStartCommand, which cancels and awaits the previous job before acting. A session asks the API
 * for a peer config and brings the WireGuard tunnel up. It then loops heartbeats that report
 * traffic and refresh VpnState, and reconnects on failure when the stored setting allows it. Every
 * ending path goes through finish, which takes the tunnel down, tells the API, publishes a
 * disconnected state and stops the service.
 */
package world.osaimdev.vpn.vpn

import android.app.Service
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.config.Interface
import com.wireguard.config.Peer
import com.wireguard.crypto.KeyPair
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import world.osaimdev.vpn.OsaimApp
import world.osaimdev.vpn.R
import world.osaimdev.vpn.data.ApiException
import world.osaimdev.vpn.data.Server

/** Runs the WireGuard session in the foreground and publishes its progress through [VpnState]. */
class VpnForegroundService : Service() {

    /**
     * Both helpers use startService, so every request, including stop, is delivered through
     * onStartCommand.
     */
    companion object {
        /**
         * Also the divisor in the speed calculation in heartbeats.
         */
        const val HEARTBEAT_MS = 30_000L
        /**
         * Pause before each reconnect attempt.
         */
        const val RETRY_MS = 5_000L
        private const val ACTION_STOP = "stop"
        private const val EXTRA_ID = "server_id"
        private const val EXTRA_NAME = "server_name"

        fun start(context: Context, server: Server) {
            context.startService(
                Intent(context, VpnForegroundService::class.java)
                    .putExtra(EXTRA_ID, server.id).putExtra(EXTRA_NAME, server.name)
            )
        }

        /**
         * Carries no server id, so onStartCommand also reads -1 for it.
         */
        fun stop(context: Context) {
            context.startService(Intent(context, VpnForegroundService::class.java).setAction(ACTION_STOP))
        }
    }

    private val app get() = OsaimApp.instance
    /**
     * Main dispatcher, so VpnState writes and service calls run on the main thread. The
     * SupervisorJob keeps one failed job from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * The most recent command's job; the next command waits on it.
     */
    private var job: Job? = null
    /**
     * One Tunnel object is reused for every setState call, so DOWN targets the same tunnel that
     * was brought UP. State callbacks are ignored; progress goes out through VpnState.
     */
    private val tunnel = object : Tunnel {
        override fun getName() = "osaim"
        override fun onStateChange(newState: Tunnel.State) {}
    }

    /**
     * Start-only service; binding is not supported.
     */
    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val previous = job
        // A missing intent or extra gives -1, which is handled as a stop.
        val id = intent?.getIntExtra(EXTRA_ID, -1) ?: -1
        val name = intent?.getStringExtra(EXTRA_NAME).orEmpty()
        job = scope.launch {
            // One session at a time: the previous one ends before the next step starts.
            previous?.cancelAndJoin()
            if (intent?.action == ACTION_STOP || id < 0) finish(null) else session(id, name)
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service with
        // a null intent.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Cancels the running session. session rethrows CancellationException, so this does not
        // trigger a retry.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Loops only to reconnect. Every other path either returns after finish or propagates
     * cancellation.
     */
    private suspend fun session(id: Int, name: String) {
        var reconnecting = false
        while (true) {
            // Reset on each attempt. It names the failing step in reportFailure and decides
            // whether a retry is allowed.
            var stage = "connect"
            try {
                VpnState._ui.value = VpnUi(if (reconnecting) Phase.RECONNECTING else Phase.CONNECTING, name, id)
                // A new key pair on every attempt. Only the public key goes to the API; the
                // private key stays in the interface config.
                val keys = KeyPair()
                val resp = app.api.connect(id, keys.publicKey.toBase64())
                stage = "tunnel"
                app.backend.setState(tunnel, Tunnel.State.UP, Config.Builder()
                    .setInterface(Interface.Builder().setKeyPair(keys)
                        .parseAddresses(resp.`interface`.address).parseDnsServers(resp.`interface`.dns).build())
                    .addPeer(Peer.Builder().parsePublicKey(resp.peer.publicKey).parseEndpoint(resp.peer.endpoint)
                        .parseAllowedIPs(resp.peer.allowedIps).setPersistentKeepalive(resp.peer.persistentKeepalive).build())
                    .build())
                // startedAt is set on each successful connect, including reconnects, so the Home
                // timer restarts after a reconnect.
                VpnState._ui.value = VpnUi(
                    Phase.CONNECTED, name, id, System.currentTimeMillis(), remainingSeconds = resp.remainingSeconds,
                )
                app.tokens.lastServerId = id
                // Becomes a foreground service only once the tunnel is up.
                startForeground(1, NotificationCompat.Builder(this, OsaimApp.CHANNEL)
                    .setSmallIcon(R.drawable.ic_notif)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.notif_connected, name))
                    .setOngoing(true)
                    .build())
                stage = "heartbeat"
                // Cleared so a later heartbeat failure is treated as a fresh drop rather than as
                // part of a reconnect.
                reconnecting = false
                heartbeats(resp.sessionId)
                // A normal return from heartbeats means the API ended the session or no time is
                // left, and this is reported as the daily limit.
                finish(getString(R.string.daily_limit))
                return
            } catch (e: CancellationException) {
                // Rethrown so cancelAndJoin and scope.cancel end the loop instead of it being
                // counted as a failure.
                throw e
            } catch (e: Exception) {
                val message = (e as? ApiException)?.error ?: e.message ?: e.toString()
                app.api.reportFailure(stage, message, id)
                // A dropped session is tried again; while reconnecting, only a refusal by the API ends it.
                if (app.tokens.autoReconnect && (stage == "heartbeat" || reconnecting && e !is ApiException)) {
                    // Tears the tunnel down before the next attempt brings it up again; a failure
                    // here is ignored.
                    runCatching { app.backend.setState(tunnel, Tunnel.State.DOWN, null) }
                    reconnecting = true
                    VpnState._ui.value = VpnUi(Phase.RECONNECTING, name, id, error = message)
                    delay(RETRY_MS)
                    continue
                }
                finish(message)
                return
            }
        }
    }

    /** Returns when the API ends the session or no time is left; speeds are over the last interval. */
    private suspend fun heartbeats(sessionId: String) {
        while (true) {
            // Waits before the first report, so the first heartbeat comes HEARTBEAT_MS after
            // connecting.
            delay(HEARTBEAT_MS)
            val stats = app.backend.getStatistics(tunnel)
            val hb = app.api.heartbeat(sessionId, stats.totalRx(), stats.totalTx())
            val ui = VpnState._ui.value
            // Speed is the change in totals over one interval. For example, rx growing from
            // 1,000,000 to 4,000,000 bytes gives 3,000,000 × 1000 / 30,000 = 100,000 B/s.
            VpnState._ui.value = ui.copy(
                downBps = (stats.totalRx() - ui.rxTotal) * 1000 / HEARTBEAT_MS,
                upBps = (stats.totalTx() - ui.txTotal) * 1000 / HEARTBEAT_MS,
                rxTotal = stats.totalRx(),
                txTotal = stats.totalTx(),
                remainingSeconds = hb.remainingSeconds,
            )
            // A null remainingSeconds counts as 1 and keeps the loop going; 0 or less, or ok
            // false, returns.
            if (!hb.ok || (hb.remainingSeconds ?: 1) <= 0) return
        }
    }

    /** Tunnel down, the server told, DISCONNECTED (with [error], if any), the notification gone. */
    private suspend fun finish(error: String?) {
        // Each step is wrapped in runCatching, so a failing tunnel or API call still lets the
        // state reach disconnected and the service stop.
        runCatching { app.backend.setState(tunnel, Tunnel.State.DOWN, null) }
        runCatching { app.api.disconnect() }
        VpnState._ui.value = VpnUi(error = error)
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        stopSelf()
    }
}
