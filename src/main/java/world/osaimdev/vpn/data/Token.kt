/*
 * Wraps a single purchase token string so kotlinx.serialization can encode and decode it.
 */
package world.osaimdev.vpn.data

import kotlinx.serialization.Serializable

@Serializable
data class Token(val purchaseToken: String)
