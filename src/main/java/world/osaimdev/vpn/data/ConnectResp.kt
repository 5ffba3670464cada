/*
 * Decoded connect reply; remainingSeconds is null when the field is absent from input.
 */
package world.osaimdev.vpn.data

import kotlinx.serialization.Serializable

@Serializable
data class ConnectResp(
    val sessionId: String,
    val `interface`: IfaceCfg,
    val peer: PeerCfg,
    val remainingSeconds: Long? = null,
)
