/*
 * Holds an immutable snapshot of the VPN phase, server, speeds, byte totals, timing and error,
 * defaulting to disconnected with zero counters.
 */
package world.osaimdev.vpn.vpn

data class VpnUi(
    val phase: Phase = Phase.DISCONNECTED,
    val serverName: String? = null,
    val serverId: Int? = null,
    val startedAt: Long? = null,
    val downBps: Long = 0,
    val upBps: Long = 0,
    val rxTotal: Long = 0,
    val txTotal: Long = 0,
    val remainingSeconds: Long? = null,
    val error: String? = null,
)
