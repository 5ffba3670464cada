/*
 * Serializable connection settings for one peer; decoding fails unless every field is present.
 */
package world.osaimdev.vpn.data

import kotlinx.serialization.Serializable

@Serializable
data class PeerCfg(
    val publicKey: String,
    val endpoint: String,
    val allowedIps: String,
    val persistentKeepalive: Int,
)
