/*
 * Serializable pairing of a nonce string with a user id.
 */
package world.osaimdev.vpn.data

import kotlinx.serialization.Serializable

@Serializable
data class Nonce(val nonce: String, val userId: String)
