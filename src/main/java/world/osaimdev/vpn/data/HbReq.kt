/*
 * Serializable request carrying a session id plus received and transmitted byte counts as Long
 * values.
 */
package world.osaimdev.vpn.data

import kotlinx.serialization.Serializable

@Serializable
data class HbReq(val sessionId: String, val rxBytes: Long, val txBytes: Long)
