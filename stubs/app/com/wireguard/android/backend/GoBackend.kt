/*
 * Stand-in for WireGuard's GoBackend, which drives the tunnel device through a native library built
 * for Android alone (the JVM can't load it); the rest of the served tunnel library is used as it is.
 * It keeps each tunnel's state and tells the tunnel of it; no packets pass, so the totals stay 0.
 */
package com.wireguard.android.backend

import android.content.Context
import com.wireguard.config.Config

class GoBackend(context: Context) {
    private val up = mutableSetOf<String>()

    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val now = if (state == Tunnel.State.TOGGLE) Tunnel.State.of(tunnel.name !in up) else state
        if (now == Tunnel.State.UP) {
            if (config == null) throw BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG)
            up += tunnel.name
        } else {
            up -= tunnel.name
        }
        tunnel.onStateChange(now)
        return now
    }

    fun getStatistics(tunnel: Tunnel) = Statistics()

    /** The service that the library's manifest entry names. */
    class VpnService : android.net.VpnService()
}
