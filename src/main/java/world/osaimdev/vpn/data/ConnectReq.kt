/*
 * Serializable request naming the target server id and the client's public key.
 */
package world.osaimdev.vpn.data

import kotlinx.serialization.Serializable

@Serializable
data class ConnectReq(val serverId: Int, val clientPublicKey: String)
